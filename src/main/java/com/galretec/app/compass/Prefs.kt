/*
 * Stores the compass settings in a private SharedPreferences file. Each property reads or writes
 * the store directly, with no caching. Writes go through apply(), so they reach disk
 * asynchronously but later reads see them at once. A null optional value is stored as an absent
 * key.
 */
package com.galretec.app.compass

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the user's preferences: whether to use true north or magnetic north,
 * the home point and the target bearing.
 */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("kompas_prefs", Context.MODE_PRIVATE)

    /**
     * Defaults to false, meaning magnetic north, until it is set.
     */
    var trueNorth: Boolean
        get() = sp.getBoolean(KEY_TRUE_NORTH, false)
        set(value) = sp.edit().putBoolean(KEY_TRUE_NORTH, value).apply()

    var homePoint: GeoPoint?
        get() {
            if (!sp.contains(KEY_HOME_LAT)) return null
            // Coordinates are kept as raw long bits, so doubles round-trip exactly. Only the
            // latitude key is checked, because the setter always writes or removes both keys
            // together.
            val lat = java.lang.Double.longBitsToDouble(sp.getLong(KEY_HOME_LAT, 0L))
            val lon = java.lang.Double.longBitsToDouble(sp.getLong(KEY_HOME_LON, 0L))
            return GeoPoint(lat, lon)
        }
        set(value) {
            sp.edit().apply {
                if (value == null) {
                    remove(KEY_HOME_LAT)
                    remove(KEY_HOME_LON)
                } else {
                    putLong(KEY_HOME_LAT, java.lang.Double.doubleToRawLongBits(value.latitude))
                    putLong(KEY_HOME_LON, java.lang.Double.doubleToRawLongBits(value.longitude))
                }
            }.apply()
        }

    /**
     * An absent key reads as null, so the 0f default is never returned.
     */
    var targetBearing: Float?
        get() = if (sp.contains(KEY_TARGET)) sp.getFloat(KEY_TARGET, 0f) else null
        set(value) {
            sp.edit().apply {
                if (value == null) remove(KEY_TARGET) else putFloat(KEY_TARGET, value)
            }.apply()
        }

    private companion object {
        const val KEY_TRUE_NORTH = "true_north"
        const val KEY_HOME_LAT = "home_lat"
        const val KEY_HOME_LON = "home_lon"
        const val KEY_TARGET = "target_bearing"
    }
}
