/*
 * Robolectric tests of the main compass screen, driven through Phone's fake sensors, GPS and
 * permissions. They cover the heading, sector name, field and accuracy readouts, with a haptic
 * tick on a sector change. They also cover the missing-magnetometer case and the magnetic or true
 * north switch with its stored preference. Further tests steer to a target bearing, save a home
 * point with its distance and on-screen marker, and share or map the current position. Preferences
 * written in one launch are read back in the next to prove they persist.
 */
package com.galretec.app

import android.Manifest
import android.content.Intent
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galretec.app.compass.GeoPoint
import com.galretec.app.compass.LocationGate
import com.galretec.app.compass.Prefs
import com.galretec.app.ui.theme.cyan
import kotlin.math.atan2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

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
            // At the first reading no sector has changed yet, so no long-press tick may have
            // fired.
            assertNotEquals(HapticFeedbackConstants.LONG_PRESS, host.lastHapticFeedbackPerformed())

            Phone.point(93.0)
            rule.onNodeWithText("93°").assertExists()
            rule.onNodeWithText("Восток").assertExists()
            // 10° rounds to sector 0 and 93° to sector 2, since 93 / 45 ≈ 2.07, so the name
            // changed and the tick fired.
            assertEquals(HapticFeedbackConstants.LONG_PRESS, host.lastHapticFeedbackPerformed())
        }
    }

    /**
     * Without addCompass the engine finds no magnetometer, so hasCompass is false from the start.
     */
    @Test fun withoutMagnetometerTheCompassIsUnavailable() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("На этом устройстве нет магнитометра", substring = true).assertExists()
            rule.onNodeWithText("Магнитометр: нет").assertExists()
        }
    }

    private fun requestedPermissions(scenario: ActivityScenario<MainActivity>): List<String> {
        var asked = emptyList<String>()
        // Empty when no permission request was made.
        scenario.onActivity { asked = shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList().orEmpty() }
        return asked
    }

    /**
     * Toggling writes the preference and requests fine location; the second launch must come up in
     * true-north mode from the stored value.
     */
    @Test fun trueNorthIsSavedAndAsksForLocation() {
        Phone.addCompass()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Север: магнитный").performClick()
            rule.onNodeWithText("Север: истинный").assertExists()
            assertTrue(Prefs(Phone.app).trueNorth)
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in requestedPermissions(scenario))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Север: истинный").assertExists()
        }
    }

    @Test fun trueNorthWithAFixAddsTheDeclination() {
        Phone.addCompass()
        Phone.grantLocation()
        Phone.fix(55.7558, 37.6173)
        // Set before launch so the screen starts in true-north mode.
        Prefs(Phone.app).trueNorth = true
        // Computed for the same point as the fix, so the assertion needs no fixed value.
        val declination = LocationGate(Phone.app).declinationDeg(GeoPoint(55.7558, 37.6173))
        ActivityScenario.launch(MainActivity::class.java).use {
            Phone.point(100.0)
            rule.onNodeWithText("${Math.round(100 + declination)}°").assertExists()
        }
    }

    @Test fun targetBearingIsSetSteeredToAndReset() {
        Phone.addCompass()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Heading 100 with target 90 is 10° counter-clockwise, hence left; heading 75 is 15°
            // clockwise, hence right.
            Phone.point(100.0)
            rule.onNodeWithText("Цель").performClick()
            rule.onNodeWithText("В 90°").performClick()
            rule.onNodeWithText("Идти на цель").performClick()
            assertEquals(90f, Prefs(Phone.app).targetBearing)
            rule.onNodeWithText("Поверните на 10° влево").assertExists()
            Phone.point(75.0)
            rule.onNodeWithText("Поверните на 15° вправо").assertExists()

            rule.onNodeWithText("Цель").performClick()
            // Takes the current heading, 75°, as the target, so the remaining turn is 0.
            rule.onNodeWithText("Взять текущий курс").performClick()
            rule.onNodeWithText("Идти на цель").performClick()
            rule.onNodeWithText("Вы на цели").assertExists()

            rule.onNodeWithText("Цель").performClick()
            // Reset clears the stored target to null and removes the steering line.
            rule.onNodeWithText("Сбросить").performClick()
            assertNull(Prefs(Phone.app).targetBearing)
            rule.onNodeWithText("Вы на цели").assertDoesNotExist()
        }
    }

    @Test fun homePointIsSavedShownAndCleared() {
        Phone.addCompass()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Точка").performClick()
            // Without location permission the tap asks for it and stores no point.
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in requestedPermissions(scenario))
            assertNull(Prefs(Phone.app).homePoint)
        }
        // A new launch with permission and a fix saves that fix, at distance 0 m.
        Phone.grantLocation()
        Phone.fix(55.7558, 37.6173)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Точка").performClick()
            rule.onNodeWithText("Точка возврата: 0 м").assertExists()
        }
        // Checked after the scenario closed: the stored point is the fix exactly, with altitude 0.
        assertEquals(GeoPoint(55.7558, 37.6173), Prefs(Phone.app).homePoint)
        // Moving 0.01° north is about 1112 m, shown as 1.1 km.
        Phone.fix(55.7658, 37.6173)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Точка возврата: 1.1 км").assertExists()
            rule.onNodeWithText("убрать").performClick()
            rule.onNodeWithText("Точка возврата", substring = true).assertDoesNotExist()
            assertNull(Prefs(Phone.app).homePoint)
        }
    }

    /** The home marker's bearing on the rose, read off the screen: its cyan pixels around the rose's centre. */
    private fun homeMarkerDeg(): Double {
        // The heading text's centre stands in for the rose's centre.
        val centre = rule.onNodeWithText("°", substring = true).fetchSemanticsNode().boundsInRoot.center
        val image = rule.onRoot().captureToImage().asAndroidBitmap()
        var x = 0.0; var y = 0.0; var n = 0
        // Only rows above the centre are scanned, and the cyan pixels there are averaged into one
        // centroid.
        for (py in 0 until centre.y.toInt()) for (px in 0 until image.width) {
            if (image.getPixel(px, py) == cyan.toArgb()) { x += px; y += py; n++ }
        }
        // Screen y grows downward, so atan2(dx, -dy) measures clockwise from straight up: a
        // centroid directly right gives 90. With no cyan pixel, n is 0 and the result is NaN,
        // which fails the comparison.
        return Math.toDegrees(atan2(x / n - centre.x, centre.y - y / n))
    }

    /**
     * Native graphics mode makes captureToImage render real pixels.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun homeMarkerStandsAtItsBearingInEitherNorth() {
        Phone.addCompass()
        Phone.grantLocation()
        Phone.fix(55.7558, 37.6173)
        // One degree due north on the same meridian, so the true bearing to it is 0.
        Prefs(Phone.app).homePoint = GeoPoint(56.7558, 37.6173)
        val declination = LocationGate(Phone.app).declinationDeg(GeoPoint(55.7558, 37.6173))
        ActivityScenario.launch(MainActivity::class.java).use {
            // Due north of here, while the phone's top points to magnetic north.
            Phone.point(0.0)
            // With the top at magnetic north, true north lies declination degrees away, so the
            // marker must stand at -declination.
            assertEquals(-declination.toDouble(), homeMarkerDeg(), 1.0)
            rule.onNodeWithText("Север: магнитный").performClick()
            // Switching the north mode must not move the marker.
            assertEquals(-declination.toDouble(), homeMarkerDeg(), 1.0)
        }
    }

    /**
     * No compass is added; position sharing works from the fix alone.
     */
    @Test fun positionIsSharedAndMapped() {
        Phone.grantLocation()
        Phone.fix(55.7558, 37.6173)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("55.75580, 37.61730").assertExists()
            rule.onNodeWithText("поделиться").performClick()
            val chooser = shadowOf(Phone.app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // getParcelableExtra without a class argument is deprecated on newer APIs.
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("55.75580, 37.61730", send.getStringExtra(Intent.EXTRA_TEXT))

            rule.onNodeWithText("карта").performClick()
            val map = shadowOf(Phone.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, map.action)
            // The map intent carries a geo URI of the fix with zoom 16.
            assertEquals("geo:55.7558,37.6173?z=16", map.dataString)
        }
    }
}
