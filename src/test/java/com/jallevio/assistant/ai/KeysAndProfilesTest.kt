/*
 * Checks the custom provider's key, model list and connection test through the controller,
 * followed by endpoint changes, Gemini keys and provider profiles, and then CredentialStore on its
 * own. The controller does credential and settings work in the background, so each step waits on
 * credentialBusy, modelsLoading, testing or the settings flow before it asserts. Keys are looked
 * up by provider, base URL and profile id together. A change to any one of them therefore shows a
 * different key count, which the later assertions use to show what each switch keeps or drops.
 */
package com.jallevio.assistant.ai

import com.jallevio.assistant.data.CredentialStore
import com.jallevio.assistant.domain.AIProvider.CUSTOM
import com.jallevio.assistant.domain.AIProvider.GEMINI
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeysAndProfilesTest {
    private val server = MockWebServer()

    @After fun stop() { settleSettings(); server.shutdown() }

    @Test
    fun keysAndProfiles() {
        val app = startApp(server)
        val c = app.controller
        // Saves one or more newline-separated keys, replacing the stored set unless append is
        // true, and waits until the credential work ends.
        fun key(value: String, append: Boolean = false) { c.saveKey(value, append); waitFor { !c.credentialBusy.value } }
        // The URL ends in a slash here; the endpoint applied later has none and is stored with one
        // added.
        c.change { it.copy(customBaseUrl = "https://provider.example/v1/", model = "m-1").withConsent(true).copy(sendImages = true) }
        key("sk-secret")
        assertEquals("1 API key Custom Provider tersimpan secara terenkripsi.", c.connection.value)
        // The stored preference values must not contain the key in plain text.
        assertFalse(app.getSharedPreferences("credentials", 0).all.values.joinToString().contains("sk-secret"))
        // The listing holds "m-2", "m-1" and "bad id"; the assertion expects "m-1", "m-2": sorted,
        // and the id containing a space dropped.
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"m-2"},{"id":"m-1"},{"id":"bad id"}]}"""))
        c.refreshModels()
        waitFor { !c.modelsLoading.value }
        assertEquals(listOf("m-1", "m-2") to "Bearer sk-secret", c.models.value.map { it.id } to server.takeRequest().getHeader("Authorization"))
        server.enqueue(chat())
        c.test()
        waitFor { !c.testing.value }
        assertTrue(c.connection.value, c.connection.value.startsWith("Koneksi berhasil"))
        // A new Base URL drops the key, the model and both consents.
        c.applyCustomEndpoint("https://other.example/v1")
        waitFor { c.settings.value.customBaseUrl == "https://other.example/v1/" }
        // After the endpoint change: model "", consent false, sendImages false,
        // customConsentEndpoint "", no keys counted and none stored.
        assertEquals(listOf("", false, false, "", 0, false), c.settings.value.run { listOf(model, consent, sendImages, customConsentEndpoint) } + c.keyCount.value + app.credentials.hasKey())
        c.selectProvider(GEMINI)
        waitFor { c.settings.value.provider == GEMINI }
        key("g1\ng2")
        // "g1\ng2" plus the appended "g2\ng3" gives 3 keys, so the repeated "g2" is counted once.
        key("g2\ng3", append = true)
        assertEquals(3, c.keyCount.value)
        c.deleteKey()
        waitFor { !c.credentialBusy.value }
        assertEquals(0, c.keyCount.value)
        // Each profile keeps its own provider, URL and keys; a deleted one takes its keys along.
        c.createProfile("Kerja")
        waitFor { c.settings.value.activeProfileId != "default" }
        val work = c.settings.value.activeProfileId
        c.renameProfile("Kantor")
        c.change { it.copy(customBaseUrl = "https://work.example/v1/") }
        key("sk-work")
        c.selectProfile("default")
        waitFor { c.settings.value.activeProfileId == "default" }
        // The default profile still has Gemini and 0 keys, because its keys were deleted above.
        assertEquals(GEMINI to 0, c.settings.value.provider to c.keyCount.value)
        c.selectProfile(work)
        waitFor { c.settings.value.activeProfileId == work && c.keyCount.value == 1 }
        // The default profile is named "Utama", and the rename applied to the active profile.
        assertEquals(listOf("Utama", "Kantor", "https://work.example/v1/"), c.settings.value.run { providerProfiles.map { it.name } + customBaseUrl })
        // Deleting the active profile falls back to "default" and removes that profile's custom
        // key.
        c.deleteProfile()
        waitFor { c.settings.value.activeProfileId == "default" }
        assertFalse(app.credentials.hasKey(CUSTOM, "https://work.example/v1/", work))
        // Only "default" is left, so this deletion is refused with a message.
        c.deleteProfile()
        waitFor { c.state.value.message != null }
        assertEquals("Sisakan setidaknya satu profil.", c.state.value.message)
    }

    @Test
    fun credentialsAreBoundToProviderUrlAndProfile() {
        val store = CredentialStore(startApp())
        store.save("k", CUSTOM, "https://a.example/v1/", "default")
        store.save("g", GEMINI, "https://a.example/v1/", "default")
        // A custom key is found only when provider, URL and profile all match; the Gemini key
        // saved with a URL is still read with "", so a Gemini lookup ignores the URL.
        assertEquals(listOf("k", "", "", "g"), listOf(store.read(CUSTOM, "https://a.example/v1/", "default"),
            store.read(CUSTOM, "https://b.example/v1/", "default"), store.read(CUSTOM, "https://a.example/v1/", "p2"), store.read(GEMINI, "", "default")))
        // Clearing the custom keys of "default" leaves its Gemini key, which hasKey also finds
        // with a null URL.
        store.clear(CUSTOM, "default")
        assertEquals(false to true, store.hasKey(CUSTOM, "https://a.example/v1/", "default") to store.hasKey(GEMINI, null, "default"))
    }
}
