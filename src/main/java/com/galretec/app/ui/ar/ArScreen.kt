/*
 * Renders the AR compass screen as a full-screen box that stacks three layers: a live back-camera
 * preview (or, when the camera permission or the magnetometer is missing, a dimmed forest image
 * with a message), then a canvas overlay, then a top bar with a close button and the current
 * heading. ArScreen collects the engine's state, asks for the camera permission once on entry, and
 * picks the layers from that permission flag and state.hasCompass. CameraPreview binds CameraX to
 * the screen's lifecycle owner and unbinds it when its view is released. ArOverlay turns each
 * bearing's signed delta from the heading into a horizontal offset at 96° across the width,
 * drawing the eight rumb marks and, when a target is set, a beacon or an edge arrow.
 */
package com.galretec.app.ui.ar

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galretec.app.R
import com.galretec.app.compass.Angles
import com.galretec.app.compass.CompassEngine
import com.galretec.app.compass.Prefs
import com.galretec.app.ui.theme.amber
import com.galretec.app.ui.theme.coral
import com.galretec.app.ui.theme.lightText
import kotlin.math.abs

/**
 * Index i holds the label for bearing i·45°, so index 0 is 0° and index 2 is 90°; ArOverlay relies
 * on this order when it looks up labels.
 */
private val RUMB_LABELS = listOf("С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ")

/**
 * Экран AR: фон — камера устройства или лес, если камеры нет,
 * поверх — полоса азимутов, смещение = (shortestDelta / 48°) · (ширина / 2).
 *
 * Камера: CAMERA permission + CameraX.
 */
@Composable
fun ArScreen(
    engine: CompassEngine,
    prefs: Prefs,
    onClose: () -> Unit
) {
    // Collected with lifecycle awareness, so heading updates stop while the screen is not at least
    // started; only hasCompass and headingDeg are read here.
    val state by engine.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val forestBg = painterResource(R.drawable.forest_bg)

    // Seeded from the current grant so an already-permitted user sees the camera on the first
    // frame, without waiting for the launcher round trip.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The callback writes the result back into state, which recomposes the screen and swaps the
    // fallback for the camera and overlay when granted is true.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasCameraPermission = granted }

    // The Unit key makes this run once while the screen stays in composition, so a denial is not
    // re-asked on every recomposition; the fallback then stays until the screen is re-entered.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) {
            permLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // A null value means no target is set, and ArOverlay then skips both the beacon and the edge
    // arrow.
    val target = prefs.targetBearing

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // ── Слой А: камера или фон с лесом ───────────────────────────────────
        if (hasCameraPermission && state.hasCompass) {
            CameraPreview(modifier = Modifier.fillMaxSize())
        } else {
            // Запасной вариант: лес с лёгким затемнением
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // The painter is drawn at the full column size, stretched to fill it, and
                        // at 65% opacity; the black rect that follows darkens it further so the
                        // light text stays legible.
                        with(forestBg) {
                            draw(size, alpha = 0.65f)
                        }
                        drawRect(
                            color = Color.Black.copy(alpha = 0.35f),
                            size = size
                        )
                    }
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A missing magnetometer wins over a missing camera, because without a compass
                // even the granted camera would show nothing useful.
                Text(
                    if (!state.hasCompass) {
                        "На устройстве нет магнитометра —\nнаправление определить нельзя"
                    } else {
                        "Без камеры AR-режим недоступен.\nКомпас продолжает работать."
                    },
                    color = lightText,
                    fontSize = 16.sp,
                    lineHeight = 24.sp
                )
                Spacer(Modifier.size(16.dp))
                IconButton(onClick = onClose, content = ComposableSingletons.fallbackCloseIcon)
            }
        }

        // ── Слой Б: AR-оверлей (только если камера активна) ──────────────────
        if (hasCameraPermission && state.hasCompass) {
            ArOverlay(
                modifier = Modifier.fillMaxSize(),
                heading = state.headingDeg,
                targetBearing = target
            )
        }

        // ── Закрыть + большой азимут (поверх) ────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .safeDrawingPadding()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = onClose, content = ComposableSingletons.topCloseIcon)
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    Angles.rumbFull(state.headingDeg),
                    color = lightText,
                    fontSize = 13.sp
                )
                // Math.round returns an Int and % 360 folds a rounded 360 back to 0, so a heading
                // of 359.6 shows as 0° rather than 360°.
                Text(
                    "${Math.round(state.headingDeg) % 360}°",
                    color = lightText,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Black
                )
            }
            Spacer(Modifier.weight(1f))
            // Balances the 48 dp close button on the left, so the two weighted spacers center the
            // heading column across the full row.
            Spacer(Modifier.size(48.dp))
        }
    }
}

/** Камера через CameraX (PreviewView внутри AndroidView). */
@Composable
private fun CameraPreview(modifier: Modifier = Modifier) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The factory runs once per view, so lifecycleOwner is captured at creation and the camera
    // stays bound to it until the view is released.
    AndroidView(
        factory = { ctx ->
            val previewView = PreviewView(ctx)
            val future = ProcessCameraProvider.getInstance(ctx)
            future.addListener({
                // The listener only runs once the future has completed, so get() returns at once
                // here instead of blocking the main thread.
                val provider = future.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // Clears every use case bound through the process-wide provider before binding, so
                // only this preview is attached to the back camera.
                provider.unbindAll()
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview
                )
            }, ContextCompat.getMainExecutor(ctx))
            previewView
        },
        modifier = modifier,
        // Closing this screen leaves the activity alive, so the camera is let go here.
        onRelease = { view ->
            val future = ProcessCameraProvider.getInstance(view.context)
            future.addListener({ future.get().unbindAll() }, ContextCompat.getMainExecutor(view.context))
        }
    )
}

/** Полоса с азимутами + центр прицела + (опц.) маяк к цели. */
@Composable
private fun ArOverlay(
    modifier: Modifier = Modifier,
    heading: Float,
    targetBearing: Float?
) {
    // Remembered across recompositions; each label is still measured again on every draw.
    val textMeasurer = rememberTextMeasurer()

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Horizon sits at 34% of the height; ticks rise above it and labels hang below it.
        val horizon = h * 0.34f          // горизонтальная ось полос
        // 96° spans the full width, so each side covers 48°. For a 1080 px width that is 11.25 px
        // per degree, and a mark 30° to the right lands at 540 + 337.5 = 877.5 px.
        val pxPerDeg = w / 96f             // FOV 96°
        val centerX = w / 2f

        // Линия горизонта
        drawLine(
            color = Color(0x55FFFFFF),
            start = Offset(0f, horizon),
            end = Offset(w, horizon),
            strokeWidth = 1.dp.toPx()
        )

        // Проекция 8 ориентиров “на местность”. Формула:
        // slideOffset = (shortestDelta / (FOV/2)) * (width/2)
        // (FOV хранится как полный угол, поэтому FOV/2 = 48°.)
        for (i in 0..7) {
            // Bearings 0, 45, …, 315 line up with the order of RUMB_LABELS.
            val bearing = i * 45f
            val d = Angles.shortestDelta(heading, bearing)
            // The cutoff is 52° rather than 48°, so marks a little past the edge are still drawn;
            // at 50° and 1080 px, x = 1102.5 lies just off-screen, so marks slide in instead of
            // appearing abruptly at the border.
            if (abs(d) > 52f) continue
            val x = centerX + d * pxPerDeg
            // Even indexes are the four cardinal bearings, which get longer, thicker ticks and
            // larger labels.
            val isMajor = i % 2 == 0
            val len = if (isMajor) 22.dp else 12.dp

            drawLine(
                color = if (isMajor) lightText else Color(0x88FFFFFF),
                start = Offset(x, horizon - len.toPx()),
                end = Offset(x, horizon),
                strokeWidth = if (isMajor) 2.5f.dp.toPx() else 1.5f.dp.toPx(),
                cap = StrokeCap.Round
            )
            val label = RUMB_LABELS[i]
            val tl = textMeasurer.measure(
                text = label,
                style = TextStyle(
                    color = if (i == 0) coral else lightText,
                    fontSize = if (isMajor) 18.sp else 13.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            drawText(
                textLayoutResult = tl,
                topLeft = Offset(x - tl.size.width / 2f, horizon + 8.dp.toPx())
            )
        }

        // Центр прицела
        drawCircle(
            color = Color.White.copy(alpha = 0.8f),
            radius = 3.dp.toPx(),
            center = Offset(centerX, h / 2f)
        )

        // Маяк к цели
        if (targetBearing != null) {
            val td = Angles.shortestDelta(heading, targetBearing)
            // Uses the same 52° window as the rumb marks, so the beacon and the marks enter and
            // leave view together.
            if (abs(td) <= 52f) {
                val tx = centerX + td * pxPerDeg
                // The beam starts 18% of the height above the horizon and ends 26 dp below it.
                // With a 2000 px height the horizon is at 680 and beamTop at 320, and the label
                // sits 24 dp above that.
                val beamTop = horizon - h * 0.18f
                drawLine(
                    color = amber,
                    start = Offset(tx, beamTop),
                    end = Offset(tx, horizon + 26.dp.toPx()),
                    strokeWidth = 3f.dp.toPx(),
                    cap = StrokeCap.Round
                )
                val tl = textMeasurer.measure(
                    text = "ЦЕЛЬ",
                    style = TextStyle(
                        color = amber,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black
                    )
                )
                drawText(
                    textLayoutResult = tl,
                    topLeft = Offset(tx - tl.size.width / 2f, beamTop - 24.dp.toPx())
                )
            } else {
                // Стрелка “цель вне поля зрения” у края
                val toRight = td > 0
                val arrowX = if (toRight) w - 22.dp.toPx() else 22.dp.toPx()
                val dir = if (toRight) 1f else -1f
                val path = Path().apply {
                    // The tip sits 16 dp from the base in the direction of the target. On the
                    // right side the base is 22 dp from the edge, so the tip ends 6 dp from it,
                    // and the triangle is 24 dp tall, centered vertically.
                    moveTo(arrowX + dir * 16.dp.toPx(), h / 2f)
                    lineTo(arrowX, h / 2f - 12.dp.toPx())
                    lineTo(arrowX, h / 2f + 12.dp.toPx())
                    close()
                }
                drawPath(path, amber)
            }
        }
    }
}
