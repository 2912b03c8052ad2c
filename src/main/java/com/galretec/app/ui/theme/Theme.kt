package com.galretec.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * ARGB hex; the leading FF keeps each color fully opaque.
 */
val Coral = Color(0xFFFF6B57)
val Cyan = Color(0xFF58C4DD)
val Amber = Color(0xFFFFC46B)
val NightBg = Color(0xFF0B0F17)
val NightSurface = Color(0xFF131A26)
val MutedText = Color(0xFF8B97A8)
val GoodGreen = Color(0xFF66D08E)
val DangerRed = Color(0xFFE5484D)
val LightText = Color(0xFFE8ECF2)

/**
 * Roles not passed here keep darkColorScheme's defaults, so a new role must be set explicitly to
 * match this palette.
 */
private val KompasColors = darkColorScheme(
    primary = Coral,
    onPrimary = Color.White,
    secondary = Cyan,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF1B2433),
    onSecondaryContainer = LightText,
    tertiary = Amber,
    background = NightBg,
    onBackground = LightText,
    surface = NightSurface,
    onSurface = LightText,
    surfaceVariant = Color(0xFF1B2433),
    onSurfaceVariant = MutedText,
    error = DangerRed
)

@Composable
fun KompasTheme(content: @Composable () -> Unit) {
    // Always the dark scheme, whatever the system setting; typography and shapes stay Material
    // defaults.
    MaterialTheme(colorScheme = KompasColors, content = content)
}
