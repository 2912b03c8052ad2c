/*
 * Checks a JSON manifest for a newer build, then downloads the APK and opens the system package
 * installer. check runs on the IO dispatcher, reads the manifest and compares its versionCode with
 * the caller's to produce an UpdateCheck. startDownload first checks the unknown-sources install
 * permission, then clears the previous APK and queues a DownloadManager job. It also registers a
 * one-shot receiver that, when that job completes, reads its status and launches the installer.
 * Progress is published through installState. downloadId and receiver are shared by startDownload,
 * the receiver callback and unregisterReceiver, so each new download replaces the earlier
 * receiver.
 */
package com.galretec.app.compass

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Проверка обновлений через version.json + загрузка/установка APK через DownloadManager.
 */
class Updater(private val context: Context) {

    /**
     * PAGE_URL is public and is also the last fallback for the APK URL when the manifest has
     * neither "url" nor "apk".
     */
    companion object {
        const val PAGE_URL = "https://updates.example/apps/kompas/"
        private const val MANIFEST_URL = "${PAGE_URL}/version.json"
        private const val UPDATE_APK_NAME = "kompas-update.apk"
        private const val APK_MIME = "application/vnd.android.package-archive"
    }

    /**
     * Starts at Idle and moves to NeedPermission, Downloading, ReadyToInstall or Failed; nothing
     * in this class sets it back to Idle.
     */
    private val _installState = MutableStateFlow<InstallState>(InstallState.Idle)
    val installState: StateFlow<InstallState> = _installState

    /**
     * Id returned by the latest enqueue, or -1 before any; the receiver ignores completion
     * broadcasts for every other id.
     */
    private var downloadId: Long = -1L
    /**
     * Currently registered completion receiver, or null when none is listening.
     */
    private var receiver: BroadcastReceiver? = null

    /** Загружает version.json с конечной точки с таймаутами соединения и чтения. */
    suspend fun check(currentVersionCode: Long): UpdateCheck = withContext(Dispatchers.IO) {
        try {
            // Each timeout is 9000 ms, and the connect and read limits apply separately.
            val conn = (URL(MANIFEST_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 9000
                readTimeout = 9000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
            }
            val text = try {
                val code = conn.responseCode
                // A non-2xx status throws into the outer catch, so it ends as Failed; the finally
                // block still disconnects.
                if (code !in 200..299) throw IllegalStateException("HTTP $code")
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally {
                conn.disconnect()
            }
            // Missing keys get defaults. A manifest without versionCode yields 0, which never
            // exceeds a positive current code, so it reports UpToDate. The APK URL tries "url",
            // then "apk", then PAGE_URL.
            val j = JSONObject(text)
            val remote = RemoteVersion(
                version = j.optString("version", "—"),
                versionCode = j.optLong("versionCode", 0L),
                apkUrl = j.optString("url", "").ifEmpty { j.optString("apk", PAGE_URL) },
                sizeBytes = j.optLong("size", 0L),
                notes = j.optString("notes", ""),
                updatedAt = j.optString("updatedAt", ""),
            )
            // The comparison is strictly greater: a remote 13 against a current 12 is Available,
            // while 12 against 12 is UpToDate.
            if (remote.versionCode > currentVersionCode) UpdateCheck.Available(remote)
            else UpdateCheck.UpToDate(remote)
        } catch (_: Exception) {
            // Network errors, HTTP status errors and malformed JSON all collapse into this one
            // message.
            UpdateCheck.Failed("Сервер обновлений не ответил. Проверь интернет.")
        }
    }

    /** Запускает скачивание APK. Возвращает true если процесс стартовал, false если требуется разрешение или загрузку начать не удалось. */
    fun startDownload(apkUrl: String): Boolean {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        // Without the permission, this opens the settings screen for this package. runCatching
        // ignores a failure to launch that screen, and the method reports NeedPermission so the
        // caller can retry after the user grants it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            _installState.update { InstallState.NeedPermission }
            return false
        }

        // Drops any receiver left from an earlier call so that only one listens. It also deletes a
        // leftover APK at the fixed destination name.
        unregisterReceiver()
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?.let { File(it, UPDATE_APK_NAME).delete() }

        val request = DownloadManager.Request(Uri.parse(apkUrl)).apply {
            setTitle("Компас")
            setDescription("Загрузка обновления…")
            setMimeType(APK_MIME)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, UPDATE_APK_NAME)
        }

        // The service was looked up earlier, but a null result is only reported here, after the
        // permission check.
        val mgr = manager ?: run {
            _installState.update { InstallState.Failed("Системный загрузчик недоступен.") }
            return false
        }
        // Any exception from enqueue becomes Failed and stops here before a receiver is
        // registered.
        downloadId = try {
            mgr.enqueue(request)
        } catch (_: Exception) {
            _installState.update {
                InstallState.Failed("Не удалось начать загрузку.")
            }
            return false
        }
        _installState.update { InstallState.Downloading }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        val rec = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // The broadcast covers every download in the system, so only the id stored by this
                // call is handled.
                if (id != downloadId) return
                // Unregistering first makes the receiver one-shot, even if the later steps fail.
                unregisterReceiver()
                val mgr = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: run {
                    _installState.update { InstallState.Failed("Системный загрузчик недоступен.") }
                    return
                }
                val q = DownloadManager.Query().setFilterById(id)
                var ok = false
                // A null cursor or an empty result leaves ok false, which is treated as a failed
                // download.
                mgr.query(q)?.use { c ->
                    if (c.moveToFirst()) {
                        val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        ok = status == DownloadManager.STATUS_SUCCESSFUL
                    }
                }
                if (!ok) {
                    _installState.update {
                        InstallState.Failed("Загрузка не удалась. Попробуй ещё раз.")
                    }
                    return
                }
                try {
                    // The content URI from DownloadManager is readable by the installer through
                    // FLAG_GRANT_READ_URI_PERMISSION.
                    val uri = mgr.getUriForDownloadedFile(id)
                    val install = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, APK_MIME)
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    ctx.startActivity(install)
                    // ReadyToInstall means the installer screen was opened, not that installation
                    // finished.
                    _installState.update { InstallState.ReadyToInstall }
                } catch (_: Exception) {
                    _installState.update { InstallState.Failed("Не удалось открыть установщик.") }
                }
            }
        }
        receiver = rec
        // API 33 and later require an explicit export flag for receivers registered at runtime;
        // exporting it lets the system's download broadcast reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(rec, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(rec, filter)
        }
        // true only means the download was queued; its outcome arrives later through installState.
        return true
    }

    /**
     * Safe to call repeatedly: runCatching ignores an already-unregistered receiver, and the field
     * is cleared either way.
     */
    fun unregisterReceiver() {
        receiver?.let {
            runCatching { context.unregisterReceiver(it) }
        }
        receiver = null
    }

}
