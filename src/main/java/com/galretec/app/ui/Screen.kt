/*
 * The sealed set of destinations lets AppRoot's when cover every screen.
 */
package com.galretec.app.ui

sealed interface Screen {
    data object Compass : Screen
    data object Ar : Screen
    data object Calibration : Screen
    data object Settings : Screen
}
