/*
 * Tests the floating overlay service under Robolectric by starting it with an action intent and
 * then working on the windows it adds. Each test reads the root views that the shadow window
 * manager tracks and clicks them by content description or text. It then checks the controller's
 * state and the services and activities recorded as started or stopped. Every test begins from
 * default settings with a fake keystore and overlay permission granted, and ends by settling
 * settings and removing the keystore provider.
 */
package com.jallevio.assistant.overlay

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.jallevio.assistant.Notifications
import com.jallevio.assistant.StudyState
import com.jallevio.assistant.VisionApp
import com.jallevio.assistant.ai.settleSettings
import com.jallevio.assistant.ai.updateOnMain
import com.jallevio.assistant.domain.Analysis
import com.jallevio.assistant.domain.AnalysisResult
import com.jallevio.assistant.domain.Settings
import com.jallevio.assistant.stubs.FakeAndroidKeyStore
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingServiceTest {
    private val app get() = RuntimeEnvironment.getApplication() as VisionApp

    @Before fun setUp() {
        FakeAndroidKeyStore.install()
        // Overlay permission is reported as granted for every test in this class.
        ShadowSettings.setCanDrawOverlays(true)
        // The DataStore outlives a test in this JVM: start each from default settings.
        app.settings.updateOnMain { Settings() }
    }
    /**
     * Removes the provider registered under the name AndroidKeyStore, so the next test's
     * FakeAndroidKeyStore.install() begins without it.
     */
    @After fun tearDown() { settleSettings(); Security.removeProvider("AndroidKeyStore") }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and startId 1 for the given action, and
     * returns the live service instance.
     */
    private fun start(action: String) = Robolectric.buildService(FloatingService::class.java, Intent().setAction(action)).create().startCommand(0, 1).get()
    /**
     * Lists the root views currently added to the WindowManager, in the order the shadow keeps
     * them; each overlay window is one entry.
     */
    private fun views() = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
    private fun idle(until: () -> Boolean = { true }) {
        // Each round drains the main looper and returns as soon as until holds, otherwise sleeps
        // 20 ms so work from other threads can post. After 100 rounds (about 2 s) it returns
        // without failing, and the assertion that follows reports the failure. The default
        // condition returns after the first drain.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(20) }
    }
    private fun find(view: View, label: String): View? = when {
        // A view matches if its content description or its TextView text equals label exactly,
        // with no partial match.
        view.contentDescription?.toString() == label || (view as? TextView)?.text?.toString() == label -> view
        // Depth-first search in child order; the first match found wins.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), label) }
        else -> null
    }
    private fun has(label: String) = views().any { find(it, label) != null }
    /**
     * firstNotNullOf throws if no window holds a view with this label, so pressing a missing
     * button fails the test at once.
     */
    private fun press(label: String) { views().firstNotNullOf { find(it, label) }.performClick(); idle() }

    @Test fun restoreShowsBubbleThatTogglesMenuDragsSnapsAndStops() {
        // The restore action must put the service in the foreground with the assistant
        // notification id and mark the assistant active.
        val service = start("restore")
        assertEquals(Notifications.ASSISTANT_ID, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(app.controller.assistantActive.value)
        idle()
        val bubble = views().single()
        // Tapping the bubble adds the menu as a second window, and tapping again removes it,
        // leaving the same bubble view.
        bubble.performClick()
        idle { views().size == 2 }
        assertTrue(has("Riwayat"))
        bubble.performClick()
        idle { views().size == 1 }
        assertEquals(listOf(bubble), views())
        // Dropped at x 40, left of the middle: snaps to the left edge, stored as xFraction 0.
        val x = (bubble.layoutParams as WindowManager.LayoutParams).x.toFloat()
        // The down event is at the bubble's current x and the move and up events are at 40, so the
        // gesture reads as a leftward drag and drop at y 100.
        listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 40f).forEach { (action, at) ->
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, 100f, 0))
        }
        // The snapped position reaches the controller's settings asynchronously, hence the wait
        // before the assertion.
        idle { app.controller.settings.value.xFraction == 0f }
        assertEquals(0f, app.controller.settings.value.xFraction)
        // The stop action removes every overlay window before returning, so no idle is needed
        // before the check.
        service.onStartCommand(Intent("stop"), 0, 2)
        assertTrue(views().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        // onDestroy is invoked by hand here; the assistant flag is checked only after it.
        service.onDestroy()
        assertFalse(app.controller.assistantActive.value)
    }

    @Test fun menuButtonsDoTheirActions() {
        val service = start("menu")
        idle()
        val shadowApp = shadowOf(app)
        // Reopens the menu through the menu action and waits for its history entry. If label is
        // given, it presses label and waits for the menu to close; the wait is skipped for the
        // cancel label.
        fun menu(label: String? = null) {
            service.onStartCommand(Intent("menu"), 0, 2)
            idle { has("Riwayat") }
            label?.let { press(it); idle { !has("Riwayat") || it == "Batalkan" } }
        }
        // Both capture buttons are exercised with a capture session marked active.
        app.controller.captureSessionActive.value = true
        mapOf("Bantu jawab" to true, "Tangkap layar" to false).forEach { (label, analyze) ->
            menu(label)
            val frame = shadowApp.nextStartedService
            assertEquals("take_frame", frame.action)
            // The default is the opposite of the expected value, so a missing analyze extra fails
            // the check.
            assertEquals(analyze, frame.getBooleanExtra("analyze", !analyze))
        }
        mapOf("Penjelasan" to "home", "Riwayat" to "history", "Jendela aplikasi" to "windows", "Pengaturan" to "settings").forEach { (label, page) ->
            menu(label)
            val started = shadowApp.nextStartedActivity
            assertEquals("com.jallevio.assistant.ui.MainActivity", started.component?.className)
            assertEquals(page, started.getStringExtra("page"))
            // Each page is opened on MainActivity from the service, which needs
            // FLAG_ACTIVITY_NEW_TASK since there is no calling activity task.
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        menu("Akhiri sesi")
        // Ending the session is expected to stop CaptureService.
        assertEquals("com.jallevio.assistant.capture.CaptureService", shadowApp.nextStoppedService.component?.className)
        // Cancel is offered only while busy.
        menu()
        assertEquals(View.GONE, views().firstNotNullOf { find(it, "Batalkan") }.visibility)
        // Setting busy on the shared state flips the cancel button from GONE to VISIBLE after one
        // idle.
        app.controller.mutable.value = StudyState(busy = true)
        idle()
        assertEquals(View.VISIBLE, views().firstNotNullOf { find(it, "Batalkan") }.visibility)
        press("Batalkan")
        // State goes back to idle before the remaining menu buttons are tested.
        app.controller.mutable.value = StudyState()
        press("Pengaturan AI")
        // The AI settings panel is a window whose first child is a FloatingAISettingsView, and the
        // back label returns to the menu.
        assertTrue(views().any { (it as? ViewGroup)?.getChildAt(0) is FloatingAISettingsView })
        press("Kembali")
        assertTrue(has("Riwayat"))
        menu("Mini game")
        assertEquals(1, views().count { it is FloatingMiniGameView })
        // After the player's mark in cell 1, exactly one O must appear somewhere on the nine
        // cells.
        press("Kotak 1: kosong")
        assertTrue(has("Kotak 1: X"))
        assertEquals(1, (1..9).count { has("Kotak $it: O") })
        press("Tutup mini game")
        assertTrue(views().none { it is FloatingMiniGameView })
        menu("Tutup menu")
        assertEquals(1, views().size)
        // Hiding removes every window, bubble included, and a later restore action brings back
        // only the bubble.
        menu("Sembunyikan")
        idle { views().isEmpty() }
        assertTrue(views().isEmpty())
        service.onStartCommand(Intent("restore"), 0, 3)
        idle { views().size == 1 }
        assertEquals(1, views().size)
        // The stop menu entry removes all windows and stops the service itself.
        menu("Hentikan")
        assertTrue(views().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun newResultShowsAnswerBannerThatOpensExplanation() {
        start("restore")
        idle()
        val analysis = Analysis(1, "2 + 2 = ?", mapOf("A" to "3", "B" to "4"), "B", .9, "2 + 2 = 4", "answered")
        // Publishing a result on the controller's state is all it takes for the service to show an
        // answer banner window.
        app.controller.mutable.value = StudyState(result = AnalysisResult(analysis, "m", "m", null, null))
        idle()
        val banner = views().filterIsInstance<AnswerBannerView>().single()
        assertNotNull(find(banner, "JAWABAN B"))
        // Tapping the banner opens the home page and removes the banner window.
        press("JAWABAN B. Ketuk untuk penjelasan")
        assertEquals("home", shadowOf(app).nextStartedActivity.getStringExtra("page"))
        assertNull(views().firstOrNull { it is AnswerBannerView })
    }
}
