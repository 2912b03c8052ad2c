/*
 * Launches MainActivity through ActivityScenario on a 411×891 dp Robolectric screen, so the empty
 * compose rule only finds its nodes, and native graphics mode lets the root be captured as a real
 * bitmap.
 */
package com.galretec.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start: MainActivity on a phone with a compass, its screen saved to target/kompas.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun opensTheCompassAndSavesItsPicture() {
        // Added before the launch so the compass is there when the activity starts.
        Phone.addCompass()
        ActivityScenario.launch(MainActivity::class.java).use {
            Phone.point(135.0)
            rule.onNodeWithText("Компас").assertExists()
            rule.onNodeWithText("135°").assertExists()
            // A relative path, so the picture lands under the working folder of the test run.
            val picture = File("target/kompas.png")
            picture.outputStream().use {
                rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            // This only proves bytes were written, not what the picture shows.
            assertTrue(picture.length() > 0)
        }
    }
}
