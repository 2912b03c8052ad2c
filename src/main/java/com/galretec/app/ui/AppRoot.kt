/*
 * Renders one of four screens inside a full-size night-coloured surface, and each screen changes
 * the view through callbacks that overwrite one remembered screen value. The engine, location
 * gate, prefs and updater are passed down unchanged, and the engine runs while AppRoot is in
 * composition.
 */
package com.galretec.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.galretec.app.compass.CompassEngine
import com.galretec.app.compass.LocationGate
import com.galretec.app.compass.Prefs
import com.galretec.app.compass.Updater
import com.galretec.app.ui.ar.ArScreen
import com.galretec.app.ui.calibration.CalibrationScreen
import com.galretec.app.ui.compass.CompassScreen
import com.galretec.app.ui.settings.SettingsScreen
import com.galretec.app.ui.theme.nightBg

/**
 * Holds the tiny navigation state (screen) and ties the single [CompassEngine]
 * start/stop to this composition via a disposable effect.
 */
@Composable
fun AppRoot(engine: CompassEngine, location: LocationGate, prefs: Prefs, updater: Updater) {
    // Uses remember, not rememberSaveable, so the screen falls back to Compass whenever the
    // composition is rebuilt, such as on a configuration change.
    var screen by remember { mutableStateOf<Screen>(Screen.Compass) }

    // The Unit key starts the engine once per entry into composition, so screen switches never
    // restart it.
    DisposableEffect(Unit) {
        engine.start()
        onDispose { engine.stop() }
    }

    Surface(Modifier.fillMaxSize(), color = nightBg) {
        when (screen) {
            Screen.Compass -> CompassScreen(
                engine = engine,
                location = location,
                prefs = prefs,
                onOpenAr = { screen = Screen.Ar },
                onOpenCalibration = { screen = Screen.Calibration },
                onOpenSettings = { screen = Screen.Settings },
            )
            // Only the Compass screen navigates forward, and every other screen's callback returns
            // to it.
            Screen.Ar -> ArScreen(engine = engine, prefs = prefs, onClose = { screen = Screen.Compass })
            Screen.Calibration -> CalibrationScreen(engine = engine, onBack = { screen = Screen.Compass })
            Screen.Settings -> SettingsScreen(updater = updater, onClose = { screen = Screen.Compass })
        }
    }
}
