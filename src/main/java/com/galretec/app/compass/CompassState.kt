package com.galretec.app.compass

import android.hardware.SensorManager

/**
 * One reading of the compass. The heading is the azimuth of the device's top from magnetic
 * north in [0, 360); sensorAccuracy is one of SensorManager.SENSOR_STATUS_*.
 */
data class CompassState(
    val headingDeg: Float = 0f,
    val magneticFieldMicroTesla: Float = 0f,
    val hasCompass: Boolean = true,
    val sensorAccuracy: Int = SensorManager.SENSOR_STATUS_UNRELIABLE
)
