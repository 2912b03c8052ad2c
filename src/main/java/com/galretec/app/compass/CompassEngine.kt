/*
 * Fuses accelerometer and magnetometer events into one CompassState flow. Each callback stores a
 * copy of the latest reading of its kind. A magnetometer event also refreshes field strength and
 * accuracy at once. Whenever both readings exist, the pair yields a rotation matrix whose azimuth
 * becomes the heading. Callers collect state and bracket listening with start and stop.
 */
package com.galretec.app.compass

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.sqrt

/**
 * Turns the magnetometer and accelerometer into a heading from magnetic north.
 * Listens only between [start] and [stop].
 */
class CompassEngine(context: Context) : SensorEventListener {

    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val magnetometer: Sensor? = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val accelerometer: Sensor? = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /**
     * hasCompass is fixed here from whether a magnetometer exists; no later update changes it.
     */
    private val _state = MutableStateFlow(CompassState(hasCompass = magnetometer != null))
    val state: StateFlow<CompassState> = _state

    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    fun start() {
        magnetometer?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        accelerometer?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    fun stop() {
        // Removes both registrations but keeps the stored readings, so after a restart the first
        // new event pairs with the older reading of the other kind.
        sensors.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // Copied because the framework may reuse an event's values array.
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.copyOf()
            Sensor.TYPE_MAGNETIC_FIELD -> {
                val m = event.values.copyOf()
                geomagnetic = m
                // The strength is the vector length: (0, 20, -40) gives sqrt(2000) ≈ 44.7 µT.
                _state.update {
                    it.copy(
                        magneticFieldMicroTesla = sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]),
                        sensorAccuracy = event.accuracy,
                    )
                }
            }
            else -> return
        }
        val g = gravity ?: return
        val m = geomagnetic ?: return
        val rotation = FloatArray(9)
        // False when the device is in free fall or the field is too weak; the last heading stays.
        if (!SensorManager.getRotationMatrix(rotation, null, g, m)) return
        val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
        // Azimuth arrives in radians in [-π, π]; -90° folds to 270°.
        val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
        _state.update { it.copy(headingDeg = Angles.normalize(azimuth)) }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            _state.update { it.copy(sensorAccuracy = accuracy) }
        }
    }
}
