package com.galretec.app.ui.compass

import androidx.compose.runtime.MutableState
import com.galretec.app.compass.GeoPoint
import com.galretec.app.compass.LocationGate
import com.galretec.app.compass.Prefs

/**
 * Gets a fresh location fix through [LocationGate.fresh] and stores it as the
 * home point, both in the UI state and in [Prefs]. Does nothing if no fix is
 * available.
 */
internal suspend fun fetchHomePoint(
    gate: LocationGate,
    prefs: Prefs,
    home: MutableState<GeoPoint?>,
) {
    // A null fix returns early, leaving both the UI state and the stored home point unchanged.
    val point = gate.fresh() ?: return
    home.value = point
    prefs.homePoint = point
}
