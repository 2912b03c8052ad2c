/*
 * Calibration screen driven entirely by the engine's state flow. Each emission recomposes the
 * accuracy label, its colour and the field strength, while the instructions stay fixed. Both the
 * close icon and the done button call the same onBack, so leaving needs no state of its own. The
 * screen reads the engine but never starts or stops it.
 */
package com.galretec.app.ui.calibration

import android.hardware.SensorManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galretec.app.compass.CompassEngine
import com.galretec.app.ui.theme.amber
import com.galretec.app.ui.theme.dangerRed
import com.galretec.app.ui.theme.goodGreen
import com.galretec.app.ui.theme.lightText
import com.galretec.app.ui.theme.mutedText
import com.galretec.app.ui.theme.nightBg
import java.util.Locale

/** Мастер калибровки: восьмёрка в воздухе и живая точность магнитометра. */
@Composable
fun CalibrationScreen(engine: CompassEngine, onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, so the screen keeps the last value
    // it received until it resumes.
    val state by engine.state.collectAsStateWithLifecycle()
    // Anything other than the three graded statuses, including the default UNRELIABLE of a fresh
    // CompassState, shows the unreliable label in red.
    val (accuracy, color) = when (state.sensorAccuracy) {
        SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "высокая" to goodGreen
        SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "средняя" to amber
        SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "низкая" to dangerRed
        else -> "ненадёжная" to dangerRed
    }

    // safeDrawingPadding keeps the header and button clear of system bars and cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(nightBg)
            .safeDrawingPadding()
            .padding(horizontal = 20.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Калибровка", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer pushes the close icon to the row's end.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onBack, content = ComposableSingletons.closeIcon)
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "Отойди от металла и электроники. Держи телефон в руке и несколько раз медленно " +
                "опиши им в воздухе восьмёрку, поворачивая его во все стороны.",
            color = lightText,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(24.dp))
        Text("Точность: $accuracy", color = color, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Locale.US fixes the number format regardless of device locale; 44.7 shows as 45.
        Text(
            "Поле: %.0f мкТл".format(Locale.US, state.magneticFieldMicroTesla),
            color = mutedText,
            fontSize = 14.sp,
        )
        // Takes the leftover height so the done button sits at the bottom.
        Spacer(Modifier.weight(1f))
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.doneLabel)
        Spacer(Modifier.height(16.dp))
    }
}
