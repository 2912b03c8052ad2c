/*
 * Test double for the phone: sensors, GPS and permissions, all through Robolectric shadows of the
 * application's services. Sensors must be added before MainActivity launches, since CompassEngine
 * looks them up when constructed. point then sends an accelerometer event before a magnetometer
 * event, so the engine holds both readings when the field arrives and computes a heading.
 */
package com.galretec.app

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

/** The phone's sensors, GPS and permission dialog, played by Robolectric's shadows. */
object Phone {
    /**
     * Getters, so each call reaches the current test's application and services.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val manager get() = app.getSystemService(SensorManager::class.java)!!
    private val sensors get() = shadowOf(manager)

    fun addCompass() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    /** Lying flat, screen up, its top turned [headingDeg] from magnetic north, in a 20/40 µT field. */
    fun point(headingDeg: Double, accuracy: Int = SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
        val a = Math.toRadians(headingDeg)
        // Gravity along +z only: lying flat, screen up.
        send(Sensor.TYPE_ACCELEROMETER, floatArrayOf(0f, 0f, 9.81f), accuracy)
        // The horizontal 20 µT points to magnetic north in device axes. At 90° it is (-20, 0),
        // north to the left, so the top faces east. The magnitude is sqrt(2000) ≈ 44.7 µT.
        send(Sensor.TYPE_MAGNETIC_FIELD, floatArrayOf((-20 * sin(a)).toFloat(), (20 * cos(a)).toFloat(), -40f), accuracy)
    }

    private fun send(type: Int, values: FloatArray, accuracy: Int) {
        // Fails at once when addCompass was not called.
        val sensor = manager.getDefaultSensor(type)!!
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setAccuracy(accuracy)
                .setTimestamp(System.nanoTime()).build()
        )
    }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** A GPS fix taken now; the newest fix is also what getCurrentLocation hands out. */
    fun fix(latitude: Double, longitude: Double, provider: String = LocationManager.GPS_PROVIDER, time: Long = System.currentTimeMillis()) {
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(provider, true)
        gps.simulateLocation(Location(provider).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.time = time
            // Both clocks are stamped so the fix reads as current by wall time and by elapsed
            // realtime.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }
}
