package com.jallevio.assistant.ai

import android.os.Looper
import com.jallevio.assistant.StudyController
import com.jallevio.assistant.VisionApp
import com.jallevio.assistant.data.SettingsStore
import com.jallevio.assistant.domain.Settings
import com.jallevio.assistant.stubs.FakeAndroidKeyStore
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app with the stand-in keystore, default settings (DataStore outlives a test) and the provider hosts on [server]. */
internal fun startApp(server: MockWebServer? = null): VisionApp {
    FakeAndroidKeyStore.install()
    val app = RuntimeEnvironment.getApplication() as VisionApp
    server?.let { app.customBaseUrlOverride = it.url("/v1/").toString(); app.geminiBaseUrl = it.url("/v1beta/").toString() }
    app.settings.updateOnMain { Settings() }
    return app
}

internal fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    repeat(seconds * 20) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(50) }
    fail("condition not reached")
}

/** Stores a change from the main thread while pumping it (DataStore runs a change in its caller's context, so blocking there would stall a change already queued for it, the controller's own or an earlier test's) and returns the stored settings. */
internal fun SettingsStore.updateOnMain(block: (Settings) -> Settings): Settings {
    val stored = AtomicReference<Settings>()
    MainScope().launch { update(block); stored.set(flow.first()) }
    waitFor { stored.get() != null }
    return stored.get()
}

/** Runs to its end any settings change still queued for the main thread: the looper is cleared between tests, and the DataStore, shared by every test in this JVM, would wait on that change forever. */
internal fun settleSettings() { (RuntimeEnvironment.getApplication() as VisionApp).settings.updateOnMain { it } }

/** Stores a change and waits until the controller sees it. */
internal fun StudyController.change(block: (Settings) -> Settings) {
    val stored = settingsStore.updateOnMain(block)
    waitFor { settings.value == stored }
}

/** A tutor reply for question 1 ("A. 3", "B. 4"), and a /chat/completions response carrying it. */
internal fun reply(options: String = """{"A":"3","B":"4"}""", answer: String = "\"B\"", status: String = "answered", confidence: Double = .9, id: Int = 1) =
    """{"question_id":$id,"question":"Hitung 2 + 2","options":$options,"predicted_answer":$answer,"confidence":$confidence,"explanation":"2 + 2 = 4","status":"$status"}"""

internal fun chat(content: String = reply()) = MockResponse().setBody("""{"model":"m-1","choices":[{"message":{"content":${JsonPrimitive(content)}}}]}""")
