/*
 * Tests settings persistence and the management of OCR language and model packs on a Robolectric
 * VisionApp. HTTPS traffic is sent through a MockWebServer acting as the proxy, so each download
 * meets a scripted response. The tests cover: settings written through the controller and read
 * back from SettingsStore; the lifecycle of a language pack through metered confirmation, cancel,
 * failure, corrupt detection and removal; the math model's reported state; verification of pack
 * files; and decoding of older settings records.
 */
package com.jallevio.assistant.settings

import android.os.Looper
import com.jallevio.assistant.VisionApp
import com.jallevio.assistant.ai.settleSettings
import com.jallevio.assistant.data.OcrModelAssets
import com.jallevio.assistant.data.SettingsStore
import com.jallevio.assistant.domain.AIProvider
import com.jallevio.assistant.domain.OcrProfile
import com.jallevio.assistant.domain.Settings
import com.jallevio.assistant.domain.SettingsCodec
import com.jallevio.assistant.domain.VisibilityMode
import com.jallevio.assistant.domain.appJson
import com.jallevio.assistant.stubs.FakeAndroidKeyStore
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsPacksTest {
    private lateinit var app: VisionApp
    // Stands in for the network: every HTTPS request goes through it as a proxy, never to a real host.
    private val network = MockWebServer()

    @Before fun setUp() {
        FakeAndroidKeyStore.install()
        app = RuntimeEnvironment.getApplication() as VisionApp
        // The JVM's default ProxySelector reads these properties, so every HTTPS connection opens
        // a CONNECT tunnel to the mock server.
        System.setProperty("https.proxyHost", network.hostName)
        System.setProperty("https.proxyPort", network.port.toString())
    }

    @After fun tearDown() {
        settleSettings()
        // Cleared so that tests later in this JVM connect without the proxy.
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        network.shutdown()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 300 rounds of draining the main looper and sleeping 50 ms, about 15 s, before the
        // test fails.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test fun appSettingsAreStoredAndReadBack() {
        val c = app.controller
        val change: (Settings) -> Settings = {
            it.copy(bubbleSize = 72, opacity = .5f, snap = false, animations = false, visibility = VisibilityMode.HIDDEN,
                answerAnimation = false, answerSeconds = 9, darkMode = false, language = "en", notifications = false,
                ocrProfile = OcrProfile.JAPANESE, enhanceOcr = false, autoFormulas = false)
        }
        c.updateSettings(change)
        // The update is asynchronous; language is used as the signal that the whole change has
        // landed.
        waitFor { c.settings.value.language == "en" }
        val stored = runBlocking { SettingsStore(app).flow.first() }
        // Applying the change to the stored value must leave it unchanged, which holds only if
        // every changed field was persisted.
        assertEquals(change(stored), stored)
        assertEquals(c.settings.value, stored)
    }

    @Test fun languagePacksListUseDownloadCancelAndRemove() {
        val c = app.controller
        // 123 OCR languages are expected in the list.
        assertEquals(123, c.ocrLanguages.size)
        assertTrue(c.languageInstalled("ind")!!.ready && c.languageInstalled("eng")!!.ready)
        // Removing eng is refused, so it stays installed.
        assertFalse(c.removeLanguage("eng"))
        c.selectLanguage(c.ocrLanguages.first { it.code == "eng" })
        waitFor { c.settings.value.ocrProfile == OcrProfile.TESSERACT && c.settings.value.ocrLanguage == "eng" }

        // Robolectric's active network is mobile (metered): the plain download waits for confirmation.
        val jpn = c.ocrLanguages.first { it.code == "jpn" }
        c.downloadLanguage(jpn)
        // Without allowMetered, no download starts and the pack only asks for confirmation.
        assertNull(c.languageDownload.value)
        assertTrue(c.languageInstalled("jpn")!!.needsUnmeteredConfirmation)

        // NO_RESPONSE leaves the tunnel open with no reply, so the download stays in flight until
        // it is cancelled.
        network.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        c.downloadLanguage(jpn, allowMetered = true)
        assertEquals("jpn", c.languageDownload.value)
        // The first request seen is the proxy CONNECT to port 443, which shows the download really
        // used the network.
        assertTrue(network.takeRequest(10, TimeUnit.SECONDS)!!.requestLine.startsWith("CONNECT raw.githubusercontent.com:443"))
        c.cancelLanguageDownload()
        waitFor { c.languageDownload.value == null }
        assertEquals("Unduhan dibatalkan.", c.languageStatus.value)

        // A 503 reply makes the download end with the network failure status.
        network.enqueue(MockResponse().setResponseCode(503))
        c.downloadLanguage(jpn, allowMetered = true)
        waitFor { c.languageDownload.value == null }
        assertEquals("Unduhan bahasa gagal. Periksa jaringan.", c.languageStatus.value)

        // A download that fails verification is corrupt, removable, and gone once removed.
        val file = File(app.filesDir, "ocr/tesseract/tessdata/jpn.traineddata").apply { parentFile!!.mkdirs(); writeText("partial") }
        assertTrue(c.languageInstalled("jpn")!!.let { it.corrupt && it.removable && !it.ready })
        assertTrue(c.removeLanguage("jpn"))
        assertFalse(file.exists())
        // After removal the pack is offered for download again and is neither corrupt nor
        // removable.
        assertTrue(c.languageInstalled("jpn")!!.let { it.downloadable && !it.corrupt && !it.removable })
    }

    @Test fun mathPackReportsItsRealState() {
        val c = app.controller
        val revision = c.modelRevision.value
        network.enqueue(MockResponse().setResponseCode(503))
        // The outcome depends on whether the math model ends up available: the status text
        // differs, and the revision rises by one only when it is ready.
        c.installModel("math")
        waitFor { c.modelDownload.value == null }
        val ready = c.mathAvailable()
        assertEquals(if (ready) "Model siap digunakan offline." else "Model belum siap. Periksa jaringan, ruang penyimpanan dan Google Play services, lalu coba lagi.", c.modelStatus.value)
        assertEquals(if (ready) revision + 1 else revision, c.modelRevision.value)
    }

    @Test fun verifyChecksGitBlobSha1AndSize() {
        val assets = OcrModelAssets(app)
        val pack = assets.languages.first { it.code == "eng" }
        val file = assets.languagePath("eng")
        assertTrue(assets.verify(file, pack))
        // Flipping the lowest bit of the byte at offset 1000 must fail verification.
        RandomAccessFile(file, "rw").use { it.seek(1000); val b = it.read(); it.seek(1000); it.write(b xor 1) }
        assertFalse(assets.verify(file, pack))
        // Truncating by one byte must also fail, since the size no longer matches pack.bytes.
        RandomAccessFile(file, "rw").use { it.setLength(pack.bytes - 1) }
        assertFalse(assets.verify(file, pack))
    }

    @Test fun codecScrubsLegacyRecordsAndKeepsCurrentOnes() {
        assertEquals(Settings(provider = AIProvider.GEMINI, bubbleSize = 70),
            SettingsCodec.decode("""{"provider":"GEMINI","model":"g","consent":true,"sendImages":true,"bubbleSize":70,"old":1}"""))
        // A record carrying customConsentEndpoint decodes to full defaults, provider included.
        assertEquals(Settings(), SettingsCodec.decode("""{"provider":"OPENAI","customConsentEndpoint":"https://h/"}"""))
        // encodeDefaults writes customBaseUrl even when blank, so a current record is not scrubbed.
        val current = Settings(model = "m", consent = true)
        assertEquals(current, SettingsCodec.decode(appJson.encodeToString(Settings.serializer(), current)))
        // Input that cannot be parsed decodes to default Settings instead of throwing.
        assertEquals(Settings(), SettingsCodec.decode("not json"))
    }
}
