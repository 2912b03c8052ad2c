/*
 * Wraps LocationManager to give one-shot GeoPoint fixes and the magnetic declination at a point.
 * Both location methods return null unless fine or coarse permission is granted. fresh() asks for
 * a current fix only on API 30 and later. It falls back to lastKnown() when no provider is
 * enabled, on older releases, on timeout, on error or on a null fix.
 */
package com.galretec.app.compass

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Provides one-shot location fixes and computes magnetic declination.
 * Returns no location without runtime location permission.
 */
class LocationGate(private val context: Context) {

    /**
     * Either grant is enough, so with coarse permission alone the fixes may be approximate.
     */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Best-effort last known location without any request. */
    @Suppress("MissingPermission")
    fun lastKnown(): GeoPoint? {
        if (!hasPermission()) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val candidates = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        // Picks the newest fix by timestamp, not the most accurate. Providers that throw or hold
        // no fix are skipped, and if none remain the result is null.
        val best = candidates.asSequence()
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        return best?.let { GeoPoint(it.latitude, it.longitude, it.altitude) }
    }

    /**
     * Request a fresh, accurate fix. Uses [LocationManager.getCurrentLocation] where
     * available (API 30+), falling back to the last known fix otherwise or on timeout.
     */
    @Suppress("MissingPermission")
    suspend fun fresh(): GeoPoint? {
        if (!hasPermission()) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS wins over network when both are enabled.
        val provider = when {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return lastKnown()
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return lastKnown()

        val timeoutMs = 15_000L
        val result = runCatching {
            // The 15 s timeout only stops the waiting, because no cancellation signal is passed to
            // the request. A null location in the callback resumes with null, which the final
            // elvis turns into lastKnown().
            withTimeoutOrNull<GeoPoint?>(timeoutMs) {
                suspendCancellableCoroutine { cont ->
                    lm.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(context)) { loc ->
                        cont.resume(loc?.let { GeoPoint(it.latitude, it.longitude, it.altitude) })
                    }
                }
            }
        }.getOrNull()
        return result ?: lastKnown()
    }

    /** Magnetic declination in degrees (add to magnetic bearing to get true bearing). */
    fun declinationDeg(point: GeoPoint): Float {
        // The current device time is used as the model date.
        val field = GeomagneticField(
            point.latitude.toFloat(),
            point.longitude.toFloat(),
            point.altitude.toFloat(),
            System.currentTimeMillis()
        )
        // Positive means east. For example, a magnetic bearing of 90 with a declination of 3.5
        // gives a true bearing of 93.5.
        return field.declination
    }
}
