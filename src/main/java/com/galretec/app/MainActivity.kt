/*
 * Builds the compass engine, location gate, preferences and updater on each onCreate and passes
 * them into the Compose root inside the app theme, so every screen shares these instances.
 */
package com.galretec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galretec.app.compass.CompassEngine
import com.galretec.app.compass.LocationGate
import com.galretec.app.compass.Prefs
import com.galretec.app.compass.Updater
import com.galretec.app.ui.AppRoot
import com.galretec.app.ui.theme.KompasTheme

/** The launcher: one engine, location gate, prefs and updater for the activity's life. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Constructing the engine only looks up sensors; nothing listens until start is called.
        val engine = CompassEngine(this)
        val location = LocationGate(this)
        val prefs = Prefs(this)
        val updater = Updater(this)
        setContent {
            KompasTheme {
                AppRoot(engine = engine, location = location, prefs = prefs, updater = updater)
            }
        }
    }
}
