/*
 * Degree arithmetic shared by the engine, geometry and screens: folding angles into one turn,
 * signed shortest turns and naming the nearest compass point.
 */
package com.galretec.app.compass

/** Bearing arithmetic in degrees, clockwise from north. */
object Angles {

    /** Clockwise from 0°, like the screens' RUMB_LABELS. */
    private val RUMB_NAMES = listOf(
        "Север", "Северо-восток", "Восток", "Юго-восток",
        "Юг", "Юго-запад", "Запад", "Северо-запад"
    )

    /** Folds any angle into [0, 360). */
    fun normalize(deg: Float): Float {
        // Kotlin's % keeps the dividend's sign, so -30 stays -30 here and becomes 330 below.
        val r = deg % 360f
        // A tiny negative remainder plus 360 can round to 360 itself.
        return if (r < 0f) (r + 360f) % 360f else r
    }

    /** Signed turn from one bearing to another in (-180, 180]; positive is clockwise. */
    fun shortestDelta(from: Float, to: Float): Float {
        val d = normalize(to - from)
        // Example: from 100 to 90 gives normalize(-10) = 350, which becomes -10, a left turn.
        return if (d > 180f) d - 360f else d
    }

    /** Full name of the nearest of the eight compass points. */
    fun rumbFull(deg: Float): String = RUMB_NAMES[Math.round(normalize(deg) / 45f) % 8]
}
