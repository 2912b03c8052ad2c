package com.galretec.app

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class CompassScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun headingRumbAndFieldFollowTheSensorsWithATickPerSector() {
        Phone.addCompass()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Compose performs its haptics on the window's top view.
            lateinit var top: View
            scenario.onActivity { top = (it.window.decorView as ViewGroup).getChildAt(0) }
            val host = shadowOf(top)

            Phone.point(10.0)
            rule.onNodeWithText("10°").assertExists()
            rule.onNodeWithText("Север").assertExists()
            rule.onNodeWithText("45 мкТл").assertExists()
            rule.onNodeWithText("Точность: высокая").assertExists()
            assertNotEquals(HapticFeedbackConstants.LONG_PRESS, host.lastHapticFeedbackPerformed())

            Phone.point(93.0)
            rule.onNodeWithText("93°").assertExists()
            rule.onNodeWithText("Восток").assertExists()
            assertEquals(HapticFeedbackConstants.LONG_PRESS, host.lastHapticFeedbackPerformed())
        }
    }

    @Test fun withoutMagnetometerTheCompassIsUnavailable() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("На этом устройстве нет магнитометра", substring = true).assertExists()
            rule.onNodeWithText("Магнитометр: нет").assertExists()
        }
    }
}
