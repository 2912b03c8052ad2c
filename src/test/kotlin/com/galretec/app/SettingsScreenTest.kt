/*
 * Tests of the settings screen and Updater against a real local HTTP process. Each test gets a
 * fresh temp directory served by a helper Java program. publish writes version.json there, so a
 * check sees whatever was published last. Installs go through Robolectric's DownloadManager and
 * package-manager shadows, and finishDownload fakes the completion broadcast. After each test the
 * server process is stopped and its directory deleted.
 */
package com.galretec.app

import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galretec.app.compass.InstallState
import com.galretec.app.compass.UpdateCheck
import com.galretec.app.compass.Updater
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Property initialisers run per test instance, so each test gets its own directory.
     */
    private val site: File = Files.createTempDirectory("updates").toFile()
    private var server: Process? = null

    /** stubs/UpdateServer.java on [site], as https://updates.example/ (see stubs/hosts). */
    private fun startServer() {
        // The JVM running the tests launches the helper as a single-file source program.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // stderr is merged so a startup error shows up in the first line read below.
        val process = ProcessBuilder(java, "stubs/UpdateServer.java", site.path).redirectErrorStream(true).start()
        server = process
        // Blocks until the process prints; if it exits silently, the null line becomes empty and
        // the assertion fails with it in the message.
        val first = process.inputStream.bufferedReader().readLine()
        assertTrue("update server: $first", first.orEmpty().startsWith("Serving"))
    }

    private fun publish(json: String) {
        // Overwrites the file, so each publish replaces the previous answer.
        File(site, "apps/kompas").apply { mkdirs() }.resolve("version.json").writeText(json)
    }

    @After fun stopServer() {
        // waitFor ensures the process has exited before its directory is deleted.
        server?.apply { destroy(); waitFor() }
        site.deleteRecursively()
    }

    /**
     * Polls the semantics tree for up to 10 s, since the check answers asynchronously.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private val downloads get() = shadowOf(Phone.app.getSystemService(DownloadManager::class.java))

    /** Robolectric numbers a test's downloads from 0. */
    private fun finishDownload(id: Long, status: Int) {
        // The status must be set before the broadcast, and the looper idled so the registered
        // receiver runs.
        shadowOf(downloads.getRequest(id)).setStatus(status)
        Phone.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        ShadowLooper.idleMainLooper()
    }

    @Test fun checkShowsEachAnswerOfTheServer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithContentDescription("Настройки").performClick()
            rule.onNodeWithText("Текущая версия: 1.0 (сборка 1)").assertExists()

            rule.onNodeWithText("Проверить обновления").performClick()
            // No server is running yet, so the request cannot connect and the no-answer text
            // appears.
            waitForText("Сервер обновлений не ответил. Проверь интернет.")

            startServer()
            publish("""{"version": "1.0", "versionCode": 1}""")
            rule.onNodeWithText("Проверить обновления").performClick()
            // versionCode 1 equals the installed build 1, so no update is offered.
            waitForText("У вас последняя версия (1.0).")

            publish("""{"version": "1.1", "versionCode": 2, "size": 3145728, "notes": "Новая роза"}""")
            rule.onNodeWithText("Проверить обновления").performClick()
            // 3145728 bytes / 1048576 = 3.0 MB.
            waitForText("Доступна версия 1.1 (3.0 МБ)")
            rule.onNodeWithText("Новая роза").assertExists()
        }
    }

    @Test fun updateAsksForInstallPermissionThenDownloadsAndOpensTheInstaller() {
        startServer()
        publish("""{"version": "1.1", "versionCode": 2, "url": "https://updates.example/apps/kompas/kompas-1.1.apk"}""")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithContentDescription("Настройки").performClick()
            rule.onNodeWithText("Проверить обновления").performClick()
            waitForText("Доступна версия 1.1")

            rule.onNodeWithText("Обновить").performScrollTo().performClick()
            // Without install permission the first tap only sends the user to the unknown-sources
            // settings for this package.
            rule.onNodeWithText("Разреши Компасу установку", substring = true).assertExists()
            val settings = shadowOf(Phone.app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:com.galretec.app", settings.dataString)

            shadowOf(Phone.app.packageManager).setCanRequestPackageInstalls(true)
            rule.onNodeWithText("Обновить").performScrollTo().performClick()
            rule.onNodeWithText("Загрузка идёт…", substring = true).assertExists()
            // Exactly one request proves the first tap queued nothing.
            assertEquals(1, downloads.getRequestCount())
            val request = shadowOf(downloads.getRequest(0))
            assertEquals("https://updates.example/apps/kompas/kompas-1.1.apk", request.uri.toString())

            // Success opens the installer with the APK MIME type.
            finishDownload(0, DownloadManager.STATUS_SUCCESSFUL)
            val installer = shadowOf(Phone.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            rule.onNodeWithText("Обновление скачано", substring = true).assertExists()
        }
    }

    @Test fun aboutLinksOpenTheBrowser() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithContentDescription("Настройки").performClick()
            // performScrollTo because these rows can lie below the fold at this screen size.
            rule.onNodeWithText("Страница приложения", substring = true).performScrollTo().performClick()
            assertEquals("https://northwind.example/apps/kompas/", shadowOf(Phone.app).nextStartedActivity.dataString)
            rule.onNodeWithText("Политика конфиденциальности").performScrollTo().performClick()
            assertEquals("https://northwind.example/apps/kompas/privacy.html", shadowOf(Phone.app).nextStartedActivity.dataString)
        }
    }

    @Test fun checkFailsOnAnErrorAnswerAndFallsBackForTheApkAddress() = runBlocking {
        val updater = Updater(Phone.app)
        startServer()
        // The server runs but nothing is published, so the request gets an error answer.
        assertTrue(updater.check(1) is UpdateCheck.Failed)

        publish("""{"version": "1.1", "versionCode": 2, "apk": "https://updates.example/k.apk"}""")
        // With no url, the apk field supplies the address; an empty url falls back to it too; with
        // neither, PAGE_URL is used.
        assertEquals("https://updates.example/k.apk", (updater.check(1) as UpdateCheck.Available).remote.apkUrl)
        publish("""{"version": "1.1", "versionCode": 2, "url": "", "apk": "https://updates.example/k.apk"}""")
        assertEquals("https://updates.example/k.apk", (updater.check(1) as UpdateCheck.Available).remote.apkUrl)
        publish("""{"version": "1.1", "versionCode": 2}""")
        assertEquals(Updater.PAGE_URL, (updater.check(1) as UpdateCheck.Available).remote.apkUrl)
    }

    @Test fun downloadReceiverIgnoresOtherDownloadsAndReportsAFailure() {
        shadowOf(Phone.app.packageManager).setCanRequestPackageInstalls(true)
        val updater = Updater(Phone.app)
        // Returns true because install permission is granted; the request gets id 0.
        assertTrue(updater.startDownload("https://updates.example/k.apk"))
        Phone.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L))
        ShadowLooper.idleMainLooper()
        // A completion for another id, 99, leaves the state at Downloading.
        assertEquals(InstallState.Downloading, updater.installState.value)

        finishDownload(0, DownloadManager.STATUS_FAILED)
        // A failed status on the app's own download maps to the retry message.
        assertEquals(InstallState.Failed("Загрузка не удалась. Попробуй ещё раз."), updater.installState.value)
    }
}
