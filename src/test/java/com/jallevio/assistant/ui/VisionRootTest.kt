/*
 * Drives MainActivity's Compose UI under Robolectric, and provides shared helpers that other tests
 * in the package use. launch pauses the choreographer, clears the cached view model factory and
 * brings the activity to resumed; each controller is remembered so that settle can destroy it and
 * let pending frames run. waitFor advances the main looper's clock in 50 ms steps and rereads the
 * texts of every semantics node until a condition holds. The tests check startup, page selection
 * by extra and by tab, launching another app from the windows page, and that closing cancels a
 * running analysis and stops both services.
 */
package com.jallevio.assistant.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.jallevio.assistant.StudyState
import com.jallevio.assistant.VisionApp
import com.jallevio.assistant.ai.change
import com.jallevio.assistant.ai.settleSettings
import com.jallevio.assistant.capture.CaptureService
import com.jallevio.assistant.domain.AIProvider
import com.jallevio.assistant.domain.Question
import com.jallevio.assistant.overlay.FloatingService
import com.jallevio.assistant.stubs.FakeAndroidKeyStore
import java.security.Security
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Every node of the merged semantics tree of the activity's Compose content. */
internal fun nodes(activity: Activity): List<SemanticsNode> {
    // The content view's first child is the ComposeView, and its first child is the Compose owner
    // view that implements ViewRootForTest; either cast fails if the layout differs.
    val root = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
    // Pre-order walk: each node comes before its children, so later entries sit deeper or further
    // along the tree.
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    return all(root.semanticsOwner.rootSemanticsNode)
}

/**
 * A node may carry several Text entries, and all of them are flattened into one list.
 */
internal fun texts(activity: Activity) = nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Runs the main looper (and the real-time delays the startup uses) until [done] holds. */
internal fun waitFor(activity: Activity, done: (List<String>) -> Boolean) {
    // A 30 s wall-clock limit applies; the paused clock only moves in the 50 ms steps below.
    val end = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done(texts(activity))) return
        // The sleep gives background threads real time to post their results.
        Thread.sleep(20)
    }
    // The failure message lists every text on screen at timeout.
    throw AssertionError("not shown; texts: ${texts(activity)}")
}

/**
 * Frames come only as the test advances the clock, so running animations can't keep the looper busy.
 * The view model factory keeps an earlier test's Application in a static field: dropped, so the
 * activity's StudyViewModel uses this test's VisionApp.
 */
internal fun launch(intent: Intent): MainActivity {
    ShadowChoreographer.setPaused(true)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    // Setting the component explicitly addresses MainActivity, and setup() runs create through
    // resume and makes the activity visible.
    return Robolectric.buildActivity(MainActivity::class.java, intent.setClassName("com.jallevio.assistant", MainActivity::class.java.name))
        .also(launched::add).setup().get()
}

/**
 * Every controller launched since the last settle, shared by all tests that call launch.
 */
private val launched = mutableListOf<ActivityController<MainActivity>>()

/**
 * Ends the activities and runs the last frames: Compose's UI dispatcher is shared by every test in
 * this JVM, and a frame still pending when a test ends would never run, stalling the next test.
 */
internal fun settle() {
    // Takes each activity down through pause, stop and destroy, then empties the list so the next
    // test starts clean.
    launched.onEach { it.pause().stop().destroy() }.clear()
    // Advancing the clock by 1 s lets frames and delays posted during teardown run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

internal fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

@RunWith(RobolectricTestRunner::class)
class VisionRootTest {
    // Each page is recognised by a text that appears only on it.
    private val marks = mapOf("home" to "Impor screenshot", "history" to "Ekspor JSON", "settings" to "Provider AI", "windows" to "Jendela aplikasi")

    // Picks the last node in pre-order that has the label, an OnClick action and is not disabled,
    // and invokes that action. It throws if no such node exists.
    private fun click(activity: Activity, label: String) = nodes(activity).last {
        label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } &&
            SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config
    }.config[SemanticsActions.OnClick].action!!.invoke()

    @Before fun keystore() = FakeAndroidKeyStore.install()
    @After fun end() { settle(); settleSettings(); Security.removeProvider("AndroidKeyStore") }

    @Test
    fun startShowsStartupThenHome() {
        val activity = launch(launcherIntent())
        // The startup line must appear first, then give way to home content.
        waitFor(activity) { "Ruang untuk lebih paham." in it }
        waitFor(activity) { "Impor screenshot" in it && "Ruang untuk lebih paham." !in it }
    }

    @Test
    fun pagesOpenFromExtraAndNavigation() {
        // Each page extra has to open its own page on a fresh launch.
        marks.forEach { (page, mark) -> waitFor(launch(launcherIntent().putExtra("page", page))) { mark in it } }
        val activity = launch(launcherIntent())
        waitFor(activity) { "Impor screenshot" in it }
        listOf("Riwayat" to "history", "Pengaturan" to "settings", "Jendela" to "windows", "Beranda" to "home").forEach { (tab, page) ->
            click(activity, tab)
            // After a tab click, only that page's mark may be visible.
            waitFor(activity) { marks.getValue(page) in it && marks.filterKeys { it != page }.values.none(it::contains) }
        }
    }

    @Test
    fun windowsPageListsAndLaunchesLauncherApp() {
        // A launcher entry is registered with the package manager so the windows page has an app
        // to list and start.
        val info = ResolveInfo().apply {
            nonLocalizedLabel = "Catatan Lain"
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.notes"; name = "org.example.notes.Main"; exported = true; enabled = true
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "org.example.notes" }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(launcherIntent(), info)
        val activity = launch(launcherIntent().putExtra("page", "windows"))
        waitFor(activity) { "Catatan Lain" in it }
        click(activity, "Catatan Lain")
        waitFor(activity) { "Aplikasi dibuka dalam mode biasa." in it }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName("org.example.notes", "org.example.notes.Main"), started.component)
        // The started intent must target exactly the registered component with ACTION_MAIN.
        assertEquals(Intent.ACTION_MAIN, started.action)
    }

    @Test
    fun closeCancelsAnalysisAndStopsServices() {
        // A provider that never answers keeps the analysis running until the close cancels it.
        MockWebServer().use { server ->
            val app = RuntimeEnvironment.getApplication() as VisionApp
            // Requests go to the mock server, while the settings keep the provider URL that
            // consent and the stored key refer to.
            app.customBaseUrlOverride = server.url("/v1/").toString()
            val c = app.controller
            val url = "https://provider.example/v1/"
            // Consent is granted and a key saved for the same provider and URL, so that
            // transmission is allowed.
            c.change { it.copy(customBaseUrl = url, model = "m1").withConsent(true) }
            app.credentials.save("sk-test", AIProvider.CUSTOM, url, "default")
            // One question is placed in state so that the analyze button has something to send.
            c.mutable.value = StudyState(questions = listOf(Question(1, "Berapa 2 + 2?", emptyList())))
            val activity = launch(launcherIntent())
            waitFor(activity) { "Analisis dengan Custom Provider" in it && c.settings.value.transmissionAllowed }
            click(activity, "Analisis dengan Custom Provider")
            waitFor(activity) { server.requestCount > 0 }
            // The analysis must still be busy while the server holds the chat completions request
            // unanswered.
            assertTrue(c.state.value.busy && server.takeRequest().path!!.endsWith("/chat/completions"))
            click(activity, "Keluar")
            waitFor(activity) { !c.state.value.busy }
            assertEquals("Analisis dibatalkan", c.state.value.status)
            // Two stopped services are popped in order, and CaptureService must be stopped before
            // FloatingService.
            val stopped = listOf(shadowOf(activity).nextStoppedService.component!!.className, shadowOf(activity).nextStoppedService.component!!.className)
            assertEquals(listOf(CaptureService::class.java.name, FloatingService::class.java.name), stopped)
            // Closing also finishes the activity.
            assertTrue(activity.isFinishing)
        }
    }
}
