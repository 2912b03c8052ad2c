/*
 * Shows a full-screen, scrollable settings panel with an updates card and an about card. The
 * installed version is read once from the package manager. Pressing the check button sets a local
 * flag that a LaunchedEffect watches; the effect calls Updater.check with the installed build code
 * and stores the result. The Updater's install state is collected separately and shown as a status
 * line. When a check reports a newer version, the button switches to one that starts the download,
 * and leaving the screen unregisters the updater's receiver.
 */
package com.galretec.app.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galretec.app.compass.InstallState
import com.galretec.app.compass.UpdateCheck
import com.galretec.app.compass.Updater
import com.galretec.app.ui.theme.amber
import com.galretec.app.ui.theme.coral
import com.galretec.app.ui.theme.dangerRed
import com.galretec.app.ui.theme.goodGreen
import com.galretec.app.ui.theme.lightText
import com.galretec.app.ui.theme.mutedText
import com.galretec.app.ui.theme.nightBg
import com.galretec.app.ui.theme.nightSurface
import java.util.Locale

/**
 * Opened in an external viewer by the privacy link in the about card.
 */
private const val PRIVACY_URL = "https://northwind.example/apps/kompas/privacy.html"

/** Полноэкранные настройки: обновление, о приложении. */
@Composable
fun SettingsScreen(updater: Updater, onClose: () -> Unit) {
    val context = LocalContext.current
    // The remember block has no keys, so the lookup runs once while the screen stays in
    // composition. runCatching turns a failed lookup into null, which the next two lines show as
    // "—" and build 0.
    val versionInfo = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
    }
    val currentName = versionInfo?.versionName ?: "—"
    // When the lookup failed, this 0L is both shown as the build number and passed to check.
    val currentCode = versionInfo?.longVersionCode ?: 0L

    // This flag drives both the spinner and the key of the LaunchedEffect below, so setting it to
    // true is what starts a check.
    var checking by remember { mutableStateOf(false) }
    var checkResult by remember { mutableStateOf<UpdateCheck?>(null) }
    // Install state comes from the updater, not from checkResult, so its status line can appear
    // together with any check result.
    val install by updater.installState.collectAsStateWithLifecycle()

    // The effect restarts on every change of checking. When the flag is true it suspends in check,
    // stores the result and resets the flag. That reset restarts the effect once more, and the if
    // then skips it. If the screen leaves composition during a check, the coroutine is cancelled
    // with it.
    LaunchedEffect(checking) {
        if (checking) {
            checkResult = updater.check(currentCode)
            checking = false
        }
    }
    // Отписываем приёмник установщика, когда экран покидают.
    DisposableEffect(Unit) { onDispose { updater.unregisterReceiver() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(nightBg)
            .safeDrawingPadding()
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Настройки", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes the free width and pushes the close button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Закрыть") }
        }

        SectionTitle("Обновления")
        SettingCard {
            Text("Текущая версия: $currentName (сборка $currentCode)", color = mutedText, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))

            // During a check the spinner replaces the previous result text. checkResult itself
            // keeps its old value until check returns.
            if (checking) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = coral, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Проверяем…", color = mutedText, fontSize = 14.sp)
                }
            } else when (val result = checkResult) {
                // Before the first check there is nothing to report, so only the version line and
                // the button are shown.
                null -> Unit
                is UpdateCheck.UpToDate -> Text(
                    "У вас последняя версия (${result.remote.version}).",
                    color = goodGreen,
                    fontSize = 14.sp,
                )
                is UpdateCheck.Available -> {
                    // formatSize returns an empty string for an unknown size, so the line then
                    // ends right after the version.
                    Text(
                        "Доступна версия ${result.remote.version}${formatSize(result.remote.sizeBytes)}",
                        color = amber,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Release notes are shown only when they contain non-whitespace text.
                    if (result.remote.notes.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(result.remote.notes, color = mutedText, fontSize = 14.sp)
                    }
                }
                is UpdateCheck.Failed -> Text(result.message, color = dangerRed, fontSize = 14.sp)
            }

            // Состояние установки.
            when (val s = install) {
                // Every install state has a branch, and Idle draws nothing, so this line is
                // visible only while the updater is doing something or has failed.
                InstallState.Downloading -> Text(
                    "Загрузка идёт… Когда она закончится, подтверди установку.",
                    color = amber, fontSize = 14.sp,
                )
                // This text tells the user to press the update button again. That works because
                // the button stays in place while checkResult is still Available.
                InstallState.NeedPermission -> Text(
                    "Разреши Компасу установку приложений в настройках Android и нажми «Обновить» ещё раз.",
                    color = amber, fontSize = 14.sp,
                )
                InstallState.ReadyToInstall -> Text(
                    "Обновление скачано. Подтверди установку в окне Android.",
                    color = goodGreen, fontSize = 14.sp,
                )
                is InstallState.Failed -> Text(s.message, color = dangerRed, fontSize = 14.sp)
                InstallState.Idle -> Unit
            }

            Spacer(Modifier.height(12.dp))
            // The button depends only on checkResult. An Available result gives the update button,
            // which passes that release's APK URL to startDownload. Any other result, or none,
            // gives the check button, which is disabled while a check runs.
            when (val result = checkResult) {
                is UpdateCheck.Available -> Button(
                    onClick = { updater.startDownload(result.remote.apkUrl) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Обновить", modifier = Modifier.padding(vertical = 4.dp)) }
                else -> OutlinedButton(
                    onClick = { checking = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !checking,
                ) { Text("Проверить обновления", modifier = Modifier.padding(vertical = 4.dp)) }
            }
        }

        SectionTitle("О приложении")
        SettingCard {
            Text(
                "Компас — офлайновый навигационный инструмент Northwind: роза ветров, " +
                    "цель по азимуту, точка возврата, AR-режим и мастер калибровки.",
                color = lightText,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Приложение не содержит рекламы, аналитики и трекеров. Единственный сетевой " +
                    "запрос — проверка обновлений, и он выполняется только когда ты сам нажимаешь " +
                    "«Проверить обновления».",
                color = mutedText,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Страница приложения: northwind.example/apps/kompas",
                color = coral,
                fontSize = 13.sp,
                modifier = Modifier.clickable {
                    // runCatching drops any exception from startActivity, for example when no app
                    // can handle ACTION_VIEW. In that case the tap does nothing.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://northwind.example/apps/kompas/")),
                        )
                    }
                },
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Политика конфиденциальности",
                color = coral,
                fontSize = 13.sp,
                modifier = Modifier.clickable {
                    // This link has the same behaviour: a failed launch is silently ignored.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)))
                    }
                },
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Places a muted heading with 16 dp of space above it and 8 dp below. The caller's Column stacks
 * these three children.
 */
@Composable
private fun SectionTitle(title: String) {
    Spacer(Modifier.height(16.dp))
    Text(title, color = mutedText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
}

/**
 * Wraps the content in a full-width rounded surface. The inner Column stacks the content's
 * children vertically with 16 dp of inner padding.
 */
@Composable
private fun SettingCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(nightSurface, RoundedCornerShape(14.dp))
            .padding(16.dp),
    ) { content() }
}

/**
 * Converts bytes to mebibytes with one decimal, for example 5,242,880 / 1024 / 1024 = 5.0, which
 * gives " (5.0 МБ)". Locale.US keeps the decimal separator a dot on any device. A size of zero or
 * less gives an empty string.
 */
private fun formatSize(bytes: Long): String =
    if (bytes <= 0L) "" else " (%.1f МБ)".format(Locale.US, bytes / 1024.0 / 1024.0)
