/*
 * Checks the angle and geo helpers against hand-worked values, then the platform-bound parts under
 * Robolectric: the engine's sensor listener, the stored preferences and the location gate, with
 * Phone setting up sensors, permission and fixes.
 */
package com.galretec.app.compass

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galretec.app.Phone
import android.location.LocationManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {

    @Test fun anglesWrapAcrossNorthAndTheHalfTurn() {
        // Results land in [0, 360): -10 gives 350, 360 gives 0, and 725 − 720 = 5.
        assertEquals(350f, Angles.normalize(-10f), 0f)
        assertEquals(0f, Angles.normalize(360f), 0f)
        assertEquals(5f, Angles.normalize(725f), 0f)
        // The delta is signed and takes the short way past north: 350 to 10 is +20, not −340. An
        // exact half turn counts as +180, while 181 gives −179.
        assertEquals(20f, Angles.shortestDelta(350f, 10f), 1e-4f)
        assertEquals(-20f, Angles.shortestDelta(10f, 350f), 1e-4f)
        assertEquals(180f, Angles.shortestDelta(0f, 180f), 0f)
        assertEquals(-179f, Angles.shortestDelta(0f, 181f), 1e-4f)
        assertEquals("Север", Angles.rumbFull(359f))
        assertEquals("Северо-запад", Angles.rumbFull(300f))
        assertEquals("Юг", Angles.rumbFull(180f))
    }

    @Test fun geoMathOnKnownPoints() {
        val moscow = GeoPoint(55.7558, 37.6173)
        val petersburg = GeoPoint(59.9343, 30.3351)
        // One degree of latitude at 111,195 m fits a sphere of radius about 6,371 km (2π·6,371,000
        // / 360).
        assertEquals(634_000.0, GeoMath.distanceMeters(moscow, petersburg), 3_000.0)
        assertEquals(320.2f, GeoMath.bearingDeg(moscow, petersburg), 0.1f)
        // Bearings run clockwise from north: due north is 0 and due west is 270.
        assertEquals(0f, GeoMath.bearingDeg(GeoPoint(0.0, 0.0), GeoPoint(1.0, 0.0)), 1e-4f)
        assertEquals(270f, GeoMath.bearingDeg(GeoPoint(0.0, 0.0), GeoPoint(0.0, -1.0)), 1e-4f)
        assertEquals(111_195.0, GeoMath.distanceMeters(GeoPoint(0.0, 0.0), GeoPoint(1.0, 0.0)), 1.0)
        // Short distances print as whole metres (850.4 → 850), longer ones as kilometres to one
        // decimal (1,250.1 → 1.3).
        assertEquals("850 м", GeoMath.formatDistance(850.4))
        assertEquals("1.3 км", GeoMath.formatDistance(1_250.1))
    }

    @Test fun engineHeadingForKnownFieldsAndStopUnregisters() {
        Phone.addCompass()
        val engine = CompassEngine(Phone.app)
        engine.start()
        for (heading in listOf(0.0, 45.0, 180.0, 270.0, 359.0)) {
            Phone.point(heading)
            assertEquals(heading.toFloat(), engine.state.value.headingDeg, 0.01f)
        }
        // After stop the heading keeps its last value, 359, though the phone then points to 90.
        engine.stop()
        Phone.point(90.0)
        assertEquals(359f, engine.state.value.headingDeg, 0.01f)
    }

    @Test fun prefsKeepHomeAtFullPrecisionAndTellAnUnsetTargetFromNorth() {
        val prefs = Prefs(Phone.app)
        // A fresh Prefs reads the stored 0 back as 0, so north is told apart from the null of an
        // unset target.
        assertNull(prefs.targetBearing)
        prefs.targetBearing = 0f
        assertEquals(0f, Prefs(Phone.app).targetBearing)
        val home = GeoPoint(55.755826123456789, -37.617299987654321)
        prefs.homePoint = home
        assertEquals(home, Prefs(Phone.app).homePoint)
        prefs.homePoint = null
        assertNull(Prefs(Phone.app).homePoint)
    }

    @Test fun locationGateNeedsPermissionPrefersTheNewestFixAndFallsBack() = runBlocking {
        val gate = LocationGate(Phone.app)
        Phone.fix(10.0, 10.0)
        assertNull(gate.lastKnown())
        assertNull(gate.fresh())

        Phone.grantLocation()
        Phone.fix(20.0, 20.0, LocationManager.NETWORK_PROVIDER, time = 2_000)
        Phone.fix(30.0, 30.0, LocationManager.GPS_PROVIDER, time = 1_000)
        // The network fix wins by its later time, 2,000 against 1,000.
        assertEquals(GeoPoint(20.0, 20.0), gate.lastKnown())

        val providers = shadowOf(Phone.app.getSystemService(LocationManager::class.java))
        providers.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals(GeoPoint(20.0, 20.0), gate.fresh())

        // A GPS that gives no fresh fix within the 15 s falls back to the last one.
        providers.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Moves the Android system clock, which is separate from the coroutine clock made below.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val clock = TestCoroutineScheduler()
        // The async starts only when the test scheduler runs it, and advanceUntilIdle skips any
        // delay in virtual time. getCompleted then throws if fresh has not returned.
        val fix = CoroutineScope(StandardTestDispatcher(clock)).async { gate.fresh() }
        clock.advanceUntilIdle()
        assertEquals(GeoPoint(20.0, 20.0), fix.getCompleted())
    }
}
