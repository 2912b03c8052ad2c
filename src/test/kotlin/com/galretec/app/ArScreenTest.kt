/*
 * Robolectric tests of the AR view opened from the Камера button. One fakes a back camera behind
 * CameraX and grants the permission. It then checks the overlay's heading and that the camera
 * opens, then closes again on leaving. The other checks the explanations shown without a
 * magnetometer or without camera permission.
 */
package com.galretec.app

import android.Manifest
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The fixed screen size in dp keeps the layout the same on every machine.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ArScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** The process-wide provider outlives the test. */
    @After fun shutDownCamera() {
        // Waits up to 10 s; a timeout throws and fails the test.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
    }

    /** A phone's back camera, played by Robolectric's camera shadows. */
    private fun addBackCamera() {
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        // Every format is offered in all three sizes, giving nine output configurations for
        // CameraX to choose from.
        for (format in listOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, 0x21 /* BLOB */)) {
            for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))) sizes.addOutputSize(format, size)
        }
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        // Registered as id 0, the only camera, which the single() call below relies on.
        shadowOf(Phone.app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
    }

    /** CameraX opens and closes the camera on its own thread and reports back through the main looper. */
    private fun cameraReaches(camera: CameraInfo, closed: Boolean): Boolean {
        // Polls at most 50 times, 100 ms apart, so about 5 s, idling the main looper each time so
        // posted state changes are delivered.
        repeat(50) {
            ShadowLooper.idleMainLooper()
            // For closed = false any type other than CLOSED passes, including OPENING or a state
            // not yet set.
            if ((camera.cameraState.value?.type == CameraState.Type.CLOSED) == closed) return true
            Thread.sleep(100)
        }
        return false
    }

    @Test fun withTheCameraTheOverlayRunsAndCloseReturns() {
        Phone.addCompass()
        addBackCamera()
        shadowOf(Phone.app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Pointing before opening the view means the overlay must show 45° from state already
            // published.
            Phone.point(45.0)
            rule.onNodeWithText("Камера").performClick()
            // CameraX starts on its own threads; binding runs on the main looper once it has.
            val provider = ProcessCameraProvider.getInstance(Phone.app).get(10, TimeUnit.SECONDS)
            ShadowLooper.idleMainLooper()
            rule.onNodeWithText("45°").assertExists()
            rule.onNodeWithText("Без камеры", substring = true).assertDoesNotExist()
            val camera = provider.availableCameraInfos.single()
            assertTrue(cameraReaches(camera, closed = false))
            rule.onNodeWithContentDescription("Назад").performClick()
            // The calibration entry reappearing shows the back button left the AR view.
            rule.onNodeWithText("Калибровка").assertExists()
            assertTrue(cameraReaches(camera, closed = true))
        }
    }

    /**
     * The first launch has no magnetometer, so even with the camera granted the missing-sensor
     * text is shown; the second adds one and denies the camera.
     */
    @Test fun withoutCameraOrMagnetometerTheForestExplains() {
        ActivityScenario.launch(MainActivity::class.java).use {
            shadowOf(Phone.app).grantPermissions(Manifest.permission.CAMERA)
            rule.onNodeWithText("Камера").performClick()
            rule.onNodeWithText("На устройстве нет магнитометра", substring = true).assertExists()
        }
        Phone.addCompass()
        shadowOf(Phone.app).denyPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Камера").performClick()
            rule.onNodeWithText("Без камеры AR-режим недоступен.", substring = true).assertExists()
            // Several nodes can carry this description, so the first is taken.
            rule.onAllNodesWithContentDescription("Назад").onFirst().performClick()
            rule.onNodeWithText("Калибровка").assertExists()
        }
    }
}
