/*
 * Spherical-Earth helpers: the initial bearing to a point relative to true north, haversine
 * distance, and a short metre or kilometre label.
 */
package com.galretec.app.compass

import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle geometry on a spherical Earth. */
object GeoMath {

    /**
     * Distances scale linearly with this radius.
     */
    private const val EARTH_RADIUS_M = 6_371_008.8

    /** Initial bearing from [from] to [to], degrees from true north in [0, 360). */
    fun bearingDeg(from: GeoPoint, to: GeoPoint): Float {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLon = Math.toRadians(to.longitude - from.longitude)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 yields (-180, 180]; a bearing due west, -90, folds to 270.
        return Angles.normalize(Math.toDegrees(atan2(y, x)).toFloat())
    }

    /** Haversine distance in metres. */
    fun distanceMeters(from: GeoPoint, to: GeoPoint): Double {
        val dLat = Math.toRadians(to.latitude - from.latitude)
        val dLon = Math.toRadians(to.longitude - from.longitude)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(from.latitude)) * cos(Math.toRadians(to.latitude)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Rounding can push a just past 1, where asin would return NaN. Example: 0.01° of latitude
        // gives 6,371,008.8 × 0.0001745 ≈ 1112 m, which formats as 1.1 км.
        return 2 * EARTH_RADIUS_M * asin(sqrt(a.coerceAtMost(1.0)))
    }

    /** Whole metres below a kilometre, kilometres with one decimal from there on. */
    fun formatDistance(meters: Double): String =
        if (meters < 1000.0) "%.0f м".format(Locale.US, meters)
        else "%.1f км".format(Locale.US, meters / 1000.0)
}
