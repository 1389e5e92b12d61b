package com.jallevio.assistant

import android.app.Application
import com.jallevio.assistant.data.CredentialStore
import com.jallevio.assistant.data.CustomClient
import com.jallevio.assistant.data.GeminiClient
import com.jallevio.assistant.data.HistoryDatabase
import com.jallevio.assistant.data.HistoryRepository
import com.jallevio.assistant.data.OcrEngine
import com.jallevio.assistant.data.ProviderRouter
import com.jallevio.assistant.data.SettingsStore
import com.jallevio.assistant.domain.AIProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class VisionApp : Application() {
    /**
     * SupervisorJob stops one failed child from cancelling the others; Main.immediate runs work at
     * once when already on the main thread.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val settings by lazy { SettingsStore(this) }
    val credentials by lazy { CredentialStore(this) }
    val database by lazy { HistoryDatabase.create(this) }
    val history by lazy { HistoryRepository(this, database.history()) }
    /**
     * Where the provider clients send requests: null keeps the Custom Provider's Base URL, and
     * Gemini's own host by default. Runs and tests on this machine point them at a local server
     * before the controller is first used.
     */
    var customBaseUrlOverride: String? = null
    var geminiBaseUrl: String = AIProvider.GEMINI.baseUrl
    /**
     * First access also builds settings, credentials and history; each client reads credentials on
     * every call from the settings it is given, so profile changes need no rebuild.
     */
    val controller by lazy {
        StudyController(this, appScope, settings, credentials, history, ProviderRouter(
            CustomClient({ "" }, customBaseUrlOverride, profileKey = { s -> credentials.read(s.provider, s.customBaseUrl, s.activeProfileId) }),
            GeminiClient({ "" }, geminiBaseUrl, profileKey = { s -> credentials.read(s.provider, s.customBaseUrl, s.activeProfileId) }),
        ), OcrEngine(this))
    }
}
