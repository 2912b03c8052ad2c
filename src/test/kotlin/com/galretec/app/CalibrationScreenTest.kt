/*
 * Checks that the calibration screen follows live accuracy changes and that the done button
 * returns to the compass.
 */
package com.galretec.app

import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class CalibrationScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun wizardShowsLiveAccuracyAndReturnsOnDone() {
        Phone.addCompass()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Low accuracy with Phone.point's fixed 44.7 µT field, shown as 45.
            Phone.point(0.0, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
            rule.onNodeWithText("Калибровка").performClick()
            rule.onNodeWithText("Точность: низкая").assertExists()
            rule.onNodeWithText("Поле: 45 мкТл").assertExists()

            // Only accuracy changes; the label must update without reopening the screen.
            Phone.point(0.0, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
            rule.onNodeWithText("Точность: высокая").assertExists()

            rule.onNodeWithText("Готово").performClick()
            rule.onNodeWithText("Компас").assertExists()
            // The calibration field line being gone confirms that screen closed.
            rule.onNodeWithText("Поле: 45 мкТл").assertDoesNotExist()
        }
    }
}
