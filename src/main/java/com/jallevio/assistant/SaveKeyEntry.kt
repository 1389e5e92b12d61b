/*
 * Stores an API key for the provider, base URL and profile captured in snapshot. It then updates
 * the visible key state only if that selection is still the active one.
 */
package com.jallevio.assistant

import com.jallevio.assistant.domain.AIProvider
import com.jallevio.assistant.domain.Settings

fun StudyController.saveKeyEntry(append: Boolean, provider: AIProvider, snapshot: Settings, key: String) {
    try {
        // Gemini keys can be appended to the stored ones, one per line
        val secret = if (append && provider == AIProvider.GEMINI) {
            credentials.read(provider, snapshot.customBaseUrl, snapshot.activeProfileId) + "\n" + key
        } else key
        credentials.save(secret, provider, snapshot.customBaseUrl, snapshot.activeProfileId)
        // Settings can differ from snapshot by now, and refreshing for a different selection would
        // show the wrong key count.
        if (settings.value.activeProfileId == snapshot.activeProfileId && settings.value.provider == provider && settings.value.customBaseUrl == snapshot.customBaseUrl) {
            refreshKeyState(provider, snapshot.customBaseUrl, snapshot.activeProfileId)
            connection.value = "${keyCount.value} API key ${provider.label} tersimpan secara terenkripsi."
            models.value = emptyList(); modelsStatus.value = ""
        }
    } catch (invalid: IllegalArgumentException) {
        // An IllegalArgumentException's message is shown as is. Every path clears credentialBusy
        // afterwards.
        connection.value = invalid.message ?: "API key gagal disimpan."
    } catch (ignored: Exception) {
        connection.value = "API key gagal disimpan."
    } finally { credentialBusy.value = false }
}
