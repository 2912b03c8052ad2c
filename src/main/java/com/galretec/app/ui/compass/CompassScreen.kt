/*
 * Builds the main compass screen from the engine's state flow. It adds declination to the heading
 * when true north is on, then draws the rose with an optional target bearing and a bearing toward
 * a saved return point. Local state is seeded from prefs, and each user change to north mode,
 * target or return point is written back to prefs at once. Location comes only after permission is
 * granted: the permission flag keys an effect that starts refreshLocation, which fills in the
 * current point and its declination. Until then the current point is null and declination is 0, so
 * true and magnetic readings match and the return-point bearing, distance and coordinate row stay
 * hidden.
 */
package com.galretec.app.ui.compass

import android.Manifest
import android.content.Intent
import android.hardware.SensorManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.TipsAndUpdates
import androidx.compose.material.icons.rounded.WhereToVote
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.galretec.app.R
import com.galretec.app.compass.Angles
import com.galretec.app.compass.CompassEngine
import com.galretec.app.compass.CompassState
import com.galretec.app.compass.GeoMath
import com.galretec.app.compass.GeoPoint
import com.galretec.app.compass.LocationGate
import com.galretec.app.compass.Prefs
import com.galretec.app.ui.theme.amber
import com.galretec.app.ui.theme.coral
import com.galretec.app.ui.theme.cyan
import com.galretec.app.ui.theme.dangerRed
import com.galretec.app.ui.theme.goodGreen
import com.galretec.app.ui.theme.lightText
import com.galretec.app.ui.theme.mutedText
import com.galretec.app.ui.theme.nightBg
import com.galretec.app.ui.theme.nightSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.absoluteValue

@Composable
fun CompassScreen(
    engine: CompassEngine,
    location: LocationGate,
    prefs: Prefs,
    onOpenAr: () -> Unit,
    onOpenCalibration: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Every new CompassState from the engine recomposes the screen, and collection pauses while
    // the lifecycle is below STARTED.
    val state by engine.state.collectAsStateWithLifecycle()
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Loaded here because painterResource must run during composition, while the drawBehind block
    // below is plain drawing code.
    val background = painterResource(R.drawable.forest_bg)

    // remember reads prefs only on first composition, so a later prefs change made elsewhere is
    // not seen while this screen stays composed.
    var trueNorth by remember { mutableStateOf(prefs.trueNorth) }
    var targetBearing by remember { mutableStateOf(prefs.targetBearing) }
    // Held as a MutableState object so it can be passed to fetchHomePoint below, while home reads
    // and writes the same state by delegation.
    val homeState = remember { mutableStateOf(prefs.homePoint) }
    var home by homeState
    // Stays null until refreshLocation gets a fix, and declination stays 0 until then.
    var here by remember { mutableStateOf<GeoPoint?>(null) }
    var declination by remember { mutableFloatStateOf(0f) }
    var showTargetSheet by remember { mutableStateOf(false) }
    // Read once on first composition and updated only by the permission launcher result.
    var hasLocationPermission by remember { mutableStateOf(location.hasPermission()) }

    // The result counts as granted if any one permission was granted, so coarse location alone is
    // enough.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        hasLocationPermission = result.values.any { it }
    }

    // Runs again whenever the flag changes. The work goes into the remembered screen scope, not
    // this effect's scope, so a change of key does not cancel a location request already running.
    LaunchedEffect(hasLocationPermission) {
        if (hasLocationPermission) {
            refreshLocation(scope, location, { here = it }, { declination = it })
        }
    }

    // With true north on, the declination is added first, and the sum can pass 360 (for example
    // 350 + 12 = 362) before Angles.normalize is applied.
    val heading = Angles.normalize(
        state.headingDeg + if (trueNorth) declination else 0f
    )

    // Лёгкая обратная связь по пересечению секторов N/NE/E…
    var lastSector by remember { mutableIntStateOf(-1) }
    // The -1 start value skips the first reading, so haptics fire only on a real crossing. Each
    // sector is 45° wide: 44.9 gives sector 0 and 45.0 gives sector 1. The % 8 folds a heading of
    // exactly 360 back to sector 0.
    LaunchedEffect(heading) {
        val sector = (heading / 45f).toInt() % 8
        if (lastSector != -1 && sector != lastSector) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        lastSector = sector
    }

    // Null unless both a saved return point and a current fix exist; the cyan marker and the
    // distance row depend on this.
    val homeBearing = run {
        val h = home; val c = here
        if (h == null || c == null) null
        else {
            // The rose turns by the heading shown, so the true bearing goes magnetic unless true
            // north is on.
            val bearing = GeoMath.bearingDeg(c, h)
            if (trueNorth) bearing else Angles.normalize(bearing - declination)
        }
    }
    // Null under the same conditions as homeBearing, which hides the return-point row.
    val distanceToHome = run {
        val h = home; val c = here
        if (h == null || c == null) null else GeoMath.distanceMeters(c, h)
    }
    // Null when no target is set. The text below treats a positive delta as a right turn and a
    // negative one as a left turn.
    val targetRelative = targetBearing?.let { Angles.shortestDelta(heading, it) }

    // The solid background is painted first, then the forest picture at 0.55 alpha. A 0.45-alpha
    // night overlay on top dims it so the text stays readable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(nightBg)
            .drawBehind {
                // приглушённый лесной фон
                with(background) { draw(size, alpha = 0.55f) }
                drawRect(nightBg.copy(alpha = 0.45f))
            }
            .safeDrawingPadding()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))
        // Верх: название, настройки, переключатель севера
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Компас", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Icon(
                Icons.Rounded.Settings,
                contentDescription = "Настройки",
                modifier = Modifier.clickable(onClick = onOpenSettings),
                tint = mutedText,
            )
            Spacer(Modifier.width(8.dp))
            // Tapping flips the north mode and saves it at once. Switching to true north without
            // permission also opens the permission request. The label turns amber only once a fix
            // exists, because before that the declination is still 0.
            Text(
                if (trueNorth) "Север: истинный" else "Север: магнитный",
                modifier = Modifier.clickable {
                    trueNorth = !trueNorth
                    prefs.trueNorth = trueNorth
                    if (trueNorth && !hasLocationPermission) {
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            )
                        )
                    }
                },
                color = if (trueNorth && here != null) amber else mutedText,
                fontSize = 13.sp,
            )
        }

        Spacer(Modifier.height(8.dp))
        // Баннер калибровки + сила поля
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AccuracyChip(state, onClick = onOpenCalibration, modifier = Modifier.weight(1f))
            // A reading under 0.5 µT is shown as a missing magnetometer. Otherwise the value is
            // rounded with Locale.US, so 47.6 shows "48 мкТл".
            val fieldText = if (state.magneticFieldMicroTesla < 0.5f)
                "Магнитометр: нет" else "%.0f мкТл".format(Locale.US, state.magneticFieldMicroTesla)
            val fieldColor = when {
                // Readings from 25 to 65 µT inclusive are green and anything outside is amber. For
                // example, 48 is green and 70 is amber.
                state.magneticFieldMicroTesla in 25f..65f -> goodGreen
                else -> amber
            }
            Chip(fieldText, fieldColor, modifier = Modifier.weight(1f))
        }

        Spacer(Modifier.height(12.dp))

        // Without a compass sensor, a fixed-height message replaces the rose and the center
        // display. The chips, hints and buttons still render.
        if (!state.hasCompass) {
            // Нет магнитометра
            Box(
                modifier = Modifier.fillMaxWidth().height(340.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "На этом устройстве нет магнитометра,\nкомпас недоступен",
                    color = mutedText, fontSize = 16.sp, textAlign = TextAlign.Center,
                )
            }
        } else {
            // Роза и центр: румб и градусы
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Both bearings may be null, in which case the rose gets no amber or cyan marker.
                RoseCanvas(
                    heading = heading,
                    amberBearing = targetBearing,
                    cyanBearing = homeBearing,
                    modifier = Modifier.aspectRatio(1f),
                )
                // центр — электронный дисплей
                Column(
                    modifier = Modifier
                        .background(nightBg.copy(alpha = 0.94f), CircleShape)
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(Angles.rumbFull(heading), color = mutedText, fontSize = 13.sp)
                    // Rounding can reach 360: a heading of 359.6 rounds to 360, and % 360 shows it
                    // as 0°.
                    Text(
                        "${Math.round(heading) % 360}°",
                        color = lightText,
                        fontSize = 46.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }

        // Подсказки цели/точки
        if (targetRelative != null) {
            Spacer(Modifier.height(12.dp))
            val text = when {
                // Within ±3° the target counts as reached. For example, 2.4 shows "on target",
                // and -3.0 asks for a 3° turn left.
                targetRelative.absoluteValue < 3f -> "Вы на цели"
                // %.0f rounds the shown angle, so a delta of 3.4 asks for a 3° right turn.
                targetRelative > 0 -> "Поверните на %.0f° вправо".format(Locale.US, targetRelative)
                else -> "Поверните на %.0f° влево".format(Locale.US, -targetRelative)
            }
            Text(text, color = amber, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        if (distanceToHome != null) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Точка возврата: ${GeoMath.formatDistance(distanceToHome)}",
                    color = cyan, fontSize = 14.sp,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "убрать", color = mutedText, fontSize = 13.sp,
                    modifier = Modifier.clickable {
                        // Clears both the screen state and prefs, so the point stays gone after a
                        // restart.
                        home = null; prefs.homePoint = null
                    },
                )
            }
        }
        // Shown only after a location fix, with coordinates to five decimals.
        here?.let { p ->
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "%.5f, %.5f".format(Locale.US, p.latitude, p.longitude),
                    color = mutedText, fontSize = 13.sp,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "поделиться",
                    color = coral, fontSize = 13.sp,
                    modifier = Modifier.clickable {
                        // Locale.US keeps a dot as the decimal separator. Under a Russian locale,
                        // commas in the numbers would clash with the comma between latitude and
                        // longitude.
                        val text = "%.5f, %.5f".format(Locale.US, p.latitude, p.longitude)
                        // startActivity throws when no app can handle the intent, and runCatching
                        // drops that failure so the tap simply does nothing.
                        runCatching {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            context.startActivity(Intent.createChooser(send, "Координаты"))
                        }
                    },
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    "карта",
                    color = coral, fontSize = 13.sp,
                    modifier = Modifier.clickable {
                        runCatching {
                            // The geo URI uses the raw Double text of the coordinates plus a zoom
                            // level. It is also wrapped in runCatching for devices with no map
                            // app.
                            val uri = Uri.parse("geo:${p.latitude},${p.longitude}?z=16")
                            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                    },
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Нижние кнопки действий
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ActionButton(
                modifier = Modifier.weight(1f),
                icon = { Icon(Icons.Rounded.WhereToVote, contentDescription = null) },
                label = "Цель",
                onClick = { showTargetSheet = true },
            )
            // Without permission, the first tap only asks for it and returns from the click
            // lambda. The user must tap again after granting before fetchHomePoint runs with
            // homeState.
            ActionButton(
                modifier = Modifier.weight(1f),
                icon = { Icon(Icons.Rounded.Flag, contentDescription = null) },
                label = "Точка",
                onClick = {
                    if (!hasLocationPermission) {
                        // Requests the same permission pair as the north toggle, so either grant
                        // path feeds the same hasLocationPermission flag and location refresh.
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            )
                        )
                        return@ActionButton
                    }
                    scope.launch { fetchHomePoint(location, prefs, homeState) }
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ActionButton(
                modifier = Modifier.weight(1f),
                icon = { Icon(Icons.Rounded.PhotoCamera, contentDescription = null) },
                label = "Камера",
                onClick = onOpenAr,
            )
            ActionButton(
                modifier = Modifier.weight(1f),
                icon = { Icon(Icons.Rounded.TipsAndUpdates, contentDescription = null) },
                label = "Калибровка",
                onClick = onOpenCalibration,
            )
        }

        Spacer(Modifier.height(16.dp))
    }

    // The sheet content is composed only while the flag is true. Its local slider state is
    // therefore dropped on close and rebuilt from the current target on the next open.
    if (showTargetSheet) {
        ModalBottomSheet(onDismissRequest = { showTargetSheet = false }) {
            TargetSheetContent(
                currentHeading = heading,
                initialTarget = targetBearing,
                onApply = { deg ->
                    targetBearing = deg; prefs.targetBearing = deg; showTargetSheet = false
                },
                onClear = {
                    targetBearing = null; prefs.targetBearing = null; showTargetSheet = false
                },
            )
        }
    }
}

/**
 * Starts a coroutine and returns at once. If fresh() gives null, neither callback runs and the
 * previous point and declination are kept.
 */
private fun refreshLocation(
    scope: CoroutineScope,
    location: LocationGate,
    onHere: (GeoPoint) -> Unit,
    onDecl: (Float) -> Unit,
) {
    scope.launch {
        val p = location.fresh() ?: return@launch
        onHere(p)
        // Declination is computed for the same point just reported, so bearing and heading
        // corrections refer to one position.
        onDecl(location.declinationDeg(p))
    }
}

@Composable
private fun AccuracyChip(
    state: CompassState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // High is green and medium is amber. Low and any other status, such as unreliable, are red,
    // and only that last group asks for calibration.
    val (label, color) = when (state.sensorAccuracy) {
        SensorManager.SENSOR_STATUS_ACCURACY_HIGH ->
            "Точность: высокая" to goodGreen
        SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ->
            "Точность: средняя" to amber
        SensorManager.SENSOR_STATUS_ACCURACY_LOW ->
            "Точность: низкая" to dangerRed
        else ->
            "Нужна калибровка" to dangerRed
    }
    // The whole chip is clickable and opens calibration, whatever the accuracy level.
    Chip(label, color, modifier = modifier.clickable(onClick = onClick))
}

@Composable
private fun Chip(text: String, color: Color, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a weight or click handler applies to the full rounded
    // box including padding.
    Box(
        modifier = modifier
            .background(nightSurface, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = color, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun ActionButton(
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
    label: String,
    onClick: () -> Unit,
) {
    // The icon goes before the label, with a fixed 6 dp gap between them.
    FilledTonalButton(onClick = onClick, modifier = modifier) {
        icon()
        Spacer(Modifier.width(6.dp))
        Text(label, fontSize = 14.sp)
    }
}

/**
 * Edits a draft bearing locally and reports it only through onApply or onClear. Closing the sheet
 * any other way changes nothing.
 */
@Composable
private fun TargetSheetContent(
    currentHeading: Float,
    initialTarget: Float?,
    onApply: (Float) -> Unit,
    onClear: () -> Unit,
) {
    // Starts from the saved target, or from the heading at open time when there is none. Later
    // heading changes do not move the draft.
    var deg by remember { mutableFloatStateOf(initialTarget ?: currentHeading) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Цель", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The slider stops at 359.99, and rounding shows that value as 0°, the same as north.
        Text("${Math.round(deg) % 360}°", color = amber, fontSize = 15.sp)
        // The upper bound stays below 360, so 0 and 360 cannot both be picked for the same
        // direction.
        Slider(
            value = deg,
            onValueChange = { deg = it },
            valueRange = 0f..359.99f,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each preset sets the draft to a cardinal bearing: north 0, east 90, south 180 and
            // west 270.
            for (p in listOf("С" to 0f, "В" to 90f, "Ю" to 180f, "З" to 270f)) {
                OutlinedButton(onClick = { deg = p.second }) { Text("${p.first} ${p.second.toInt()}°") }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Reads currentHeading at tap time from the latest recomposition, not the value captured
        // when the sheet opened.
        OutlinedButton(onClick = { deg = currentHeading }) { Text("Взять текущий курс") }
        Spacer(Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(onClick = { onApply(deg) }, modifier = Modifier.weight(1f)) {
                Text("Идти на цель")
            }
            // The reset button appears only if a target existed when the sheet opened, since there
            // is nothing to clear otherwise.
            if (initialTarget != null) {
                OutlinedButton(onClick = onClear, modifier = Modifier.weight(1f)) {
                    Text("Сбросить")
                }
            }
        }
    }
}
