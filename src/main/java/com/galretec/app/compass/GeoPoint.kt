package com.galretec.app.compass

/** A position in degrees; altitude in metres above the WGS84 ellipsoid, 0 when unknown. */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double = 0.0
)
