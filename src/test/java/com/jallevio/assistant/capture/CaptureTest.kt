/*
 * Tests screen capture under Robolectric, with the display and screen reader shadowed and a fake
 * projection binder. CaptureEntry.launch starts an entry activity, and the entry helper builds it
 * from that intent, answers its permission request and checks that it finishes. On a grant, a
 * CaptureService start is queued. The test builds the service from that intent, sets
 * FakeScreen.frame for each frame and watches the controller's capture flows and state. A refusal
 * leaves a message and a floating menu instead of a session.
 */
package com.jallevio.assistant.capture

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import com.jallevio.assistant.VisionApp
import com.jallevio.assistant.domain.PermissionPolicy
import com.jallevio.assistant.overlay.FloatingService
import com.jallevio.assistant.stubs.FakeAndroidKeyStore
import com.jallevio.assistant.stubs.FakeProjectionBinder
import com.jallevio.assistant.stubs.FakeScreen
import com.jallevio.assistant.stubs.ShadowScreenDisplay
import com.jallevio.assistant.stubs.ShadowScreenReader
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowScreenDisplay::class, ShadowScreenReader::class])
class CaptureTest {
    private lateinit var app: VisionApp

    /**
     * The fake keystore is installed before the application's controller is used.
     */
    @Before fun setUp() { FakeAndroidKeyStore.install(); app = RuntimeEnvironment.getApplication() as VisionApp }

    /**
     * Advances the main looper's clock 50 ms on each round, so delayed posts also run; 200 rounds
     * allow about ten seconds.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); if (cond()) return; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    /** Runs CaptureEntry to its permission result; returns the activity. */
    private fun entry(resultCode: Int, data: Intent?): Activity {
        // Builds CaptureEntry from the intent that launch started; the permission stays pending
        // until the result arrives.
        val activity = Robolectric.buildActivity(CaptureEntry::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(app.controller.capturePermissionPending.value)
        // Answers the activity's own request for a result with the given code and data.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test fun grantedPermissionCapturesFramesUntilStopped() {
        val c = app.controller
        CaptureEntry.launch(app, analyze = false)
        // An OK result whose extras carry a fake projection binder under EXTRA_MEDIA_PROJECTION.
        entry(Activity.RESULT_OK, Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, FakeProjectionBinder()) }))
        // The first frame is white with one line of text, so it yields readable content.
        FakeScreen.frame = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE); Canvas(this).drawText("1. 2 + 2 = ?", 20f, 60f, Paint().apply { textSize = 30f })
        }
        // Start id 1; later commands on the same service use ids 2 and 3.
        val service = Robolectric.buildService(CaptureService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor { c.captureSessionActive.value && c.state.value.source == "Tangkapan layar" }
        assertNotNull(c.state.value.bitmap)
        assertFalse(c.capturePermissionPending.value)
        // The first frame's work must finish before the next one is requested.
        waitFor { !c.state.value.busy && !c.captureInProgress.value }

        // An all-black frame is expected to produce the "empty or protected" message.
        FakeScreen.frame = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        CaptureEntry.launch(app, analyze = true) // the session is active: a frame is requested from the service
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { c.state.value.message?.startsWith("Konten kosong atau dilindungi.") == true }

        // The STOP action makes the service stop itself, and destroying it ends the session flag.
        service.withIntent(Intent(app, CaptureService::class.java).setAction(CaptureService.STOP)).startCommand(0, 3)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(c.captureSessionActive.value)
    }

    @Test fun refusedPermissionLeavesNoSession() {
        // Capture needs both an OK result and data; either one missing refuses it.
        assertTrue(PermissionPolicy.mayCapture(resultOk = true, hasData = true))
        assertFalse(PermissionPolicy.mayCapture(resultOk = false, hasData = true))
        assertFalse(PermissionPolicy.mayCapture(resultOk = true, hasData = false))
        // openPanel asks for the floating panel once the permission flow ends.
        CaptureEntry.launch(app, analyze = false, openPanel = true)
        entry(Activity.RESULT_CANCELED, null)
        assertEquals("Izin tangkapan layar ditolak. Impor screenshot tetap tersedia.", app.controller.state.value.message)
        assertFalse(app.controller.capturePermissionPending.value)
        // After a refusal, the only service started is FloatingService with action "menu"; a
        // second poll finds nothing.
        val menu = shadowOf(app).nextStartedService
        assertEquals(FloatingService::class.java.name to "menu", menu.component?.className to menu.action)
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
