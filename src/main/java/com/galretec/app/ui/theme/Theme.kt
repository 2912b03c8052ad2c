/*
 * Builds a dark Material 3 color scheme from a fixed set of named colors and applies it to any
 * composable content. The colors are public, so screens can use them directly.
 */
package com.galretec.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val coral = Color(0xFFFF6B57)
val cyan = Color(0xFF58C4DD)
val amber = Color(0xFFFFC46B)
val nightBg = Color(0xFF0B0F17)
val nightSurface = Color(0xFF131A26)
val mutedText = Color(0xFF8B97A8)
val goodGreen = Color(0xFF66D08E)
val dangerRed = Color(0xFFE5484D)
val lightText = Color(0xFFE8ECF2)

/**
 * Roles not listed keep the darkColorScheme defaults. secondaryContainer and surfaceVariant share
 * one value.
 */
private val KompasColors = darkColorScheme(
    primary = coral,
    onPrimary = Color.White,
    secondary = cyan,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF1B2433),
    onSecondaryContainer = lightText,
    tertiary = amber,
    background = nightBg,
    onBackground = lightText,
    surface = nightSurface,
    onSurface = lightText,
    surfaceVariant = Color(0xFF1B2433),
    onSurfaceVariant = mutedText,
    error = dangerRed
)

@Composable
fun KompasTheme(content: @Composable () -> Unit) {
    // Only the colors are overridden; typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(colorScheme = KompasColors, content = content)
}
