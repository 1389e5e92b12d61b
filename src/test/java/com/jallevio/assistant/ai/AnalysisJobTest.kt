/*
 * Runs the AI analysis path end to end under Robolectric, with a MockWebServer standing in for
 * both the custom provider and the Gemini host. Each test builds the app with startApp, sets
 * settings and keys through the controller, and enters one question's text. It then calls analyze
 * and pumps the main looper with waitFor until the state is no longer busy or holds a result.
 * Finally it checks the state's message, status or result against the requests the server
 * recorded. The server lives for one test instance and is shut down only after any queued settings
 * change has run.
 */
package com.jallevio.assistant.ai

import androidx.compose.runtime.mutableStateOf
import com.jallevio.assistant.domain.AIProvider
import com.jallevio.assistant.ui.restartAnalysisIfSettingsChanged
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalysisJobTest {
    /**
     * Each request in a test is counted by this server, so the requestCount values asserted below
     * build up across the calls within one test.
     */
    private val server = MockWebServer()

    @After fun stop() { settleSettings(); server.shutdown() }

    /**
     * Sets retries to 1, saves a single key and waits until it is counted before entering a
     * one-question text with options "A. 3" and "B. 4". The requests still reach the mock server,
     * because startApp pointed the custom base URL override at it; the "/v1/chat/completions" path
     * asserted later shows this.
     */
    private fun custom(consent: Boolean) = startApp(server).also {
        it.controller.change { s -> s.copy(customBaseUrl = "https://provider.example/v1", model = "m-1", retries = 1).withConsent(consent) }
        it.controller.saveKey("sk-test")
        waitFor { it.controller.keyCount.value == 1 }
        it.controller.edit("1. Hitung 2 + 2\nA. 3\nB. 4")
    }

    @Test
    fun customProviderAnswersAfterConsent() {
        val app = custom(consent = false)
        val c = app.controller
        c.analyze()
        waitFor { !c.state.value.busy }
        // Without consent, analyze ends with the consent message and sends nothing, so
        // requestCount is still 0.
        assertEquals("Setujui pengiriman konten ke Custom Provider sebelum analisis." to 0, c.state.value.message to server.requestCount)
        server.enqueue(chat())
        // The consent dialog's path: grant consent, then run the analysis.
        app.appScope.launch { restartAnalysisIfSettingsChanged(c, c::analyze, mutableStateOf(c.settings.value)) }
        waitFor { c.state.value.result != null }
        // chat() carries the default reply, which answers "B" with explanation "2 + 2 = 4" and
        // returns model "m-1".
        assertEquals(listOf("B", "2 + 2 = 4", "m-1"), c.state.value.result!!.run { listOf(analysis.predictedAnswer, analysis.explanation, returnedModel) })
        val sent = server.takeRequest()
        assertEquals("/v1/chat/completions" to "Bearer sk-test", sent.path to sent.getHeader("Authorization"))
    }

    @Test
    fun customProviderFailuresReachTheUser() {
        val c = custom(consent = true).controller
        fun analyzed(): String? { c.analyze(); waitFor { !c.state.value.busy }; return c.state.value.message }
        // Changed options: one repair request, then ResponseValidator's message.
        repeat(2) { server.enqueue(chat(reply("""{"A":"3","B":"5"}"""))) }
        assertEquals("AI mengubah pilihan jawaban. Periksa OCR dan coba lagi." to 2, analyzed() to server.requestCount)
        // A 429 with "Retry-After: 0", followed by a good reply: with retries = 1 the retry
        // succeeds, no message is left and the count goes from 2 to 4.
        server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "0"))
        server.enqueue(chat())
        assertEquals(null to 4, analyzed() to server.requestCount)
        // work() shows its own message for every ProviderException.
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals("Analisis gagal. Periksa penyedia, API key, atau jaringan.", analyzed())
        // The sixth request never gets an answer; the test waits until the server has received it,
        // then cancels, which must leave the cancelled status and no result.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        c.analyze()
        waitFor { server.requestCount == 6 }
        c.cancel()
        waitFor { !c.state.value.busy }
        assertEquals("Analisis dibatalkan" to null, c.state.value.status to c.state.value.result)
    }

    @Test
    fun geminiRotatesKeysAndChoosesTheModel() {
        var hang = false
        // Every key except "good" gets a 401; a GET lists three models; a POST answers with a
        // Gemini candidate, or hangs once hang is set.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.getHeader("x-goog-api-key") != "good" -> MockResponse().setResponseCode(401)
                request.method == "GET" -> MockResponse().setBody("""{"models":[""" + listOf("gemini-2.5-pro", "gemini-2.5-flash", "gemini-2.5-flash-image")
                    .joinToString(",") { """{"name":"models/$it","supportedGenerationMethods":["generateContent"]}""" } + "]}")
                hang -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                else -> MockResponse().setBody("""{"candidates":[{"finishReason":"STOP","content":{"parts":[{"text":${JsonPrimitive(reply())}}]}}]}""")
            }
        }
        val c = startApp(server).controller
        c.change { it.copy(provider = AIProvider.GEMINI).withConsent(true) }
        // Two keys, one per line, so keyCount becomes 2 and "bad" is tried first.
        c.saveKey("bad\ngood")
        waitFor { c.keyCount.value == 2 }
        c.edit("1. Hitung 2 + 2\nA. 3\nB. 4")
        c.analyze()
        waitFor { c.state.value.result != null }
        assertEquals("gemini-2.5-flash" to AIProvider.GEMINI, c.state.value.result!!.run { requestedModel to provider })
        // The first GET with "bad" gets a 401 and is retried with "good"; the POST then goes out
        // once, already with "good".
        assertEquals(listOf("GET", "GET", "POST"), List(3) { server.takeRequest().method })
        // A read timeout is not resent with the other key: the generation may already have run.
        c.change { it.copy(timeout = 15) }
        hang = true
        c.analyze()
        waitFor(30) { !c.state.value.busy }
        // Only the requests after the first three are checked: exactly one POST, carrying "good".
        assertEquals(listOf("good"), List(server.requestCount - 3) { server.takeRequest() }.filter { it.method == "POST" }.map { it.getHeader("x-goog-api-key") })
    }
}
