package com.jallevio.assistant.ui

import androidx.compose.runtime.State
import com.jallevio.assistant.StudyController
import com.jallevio.assistant.domain.Settings
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Grants consent when the stored profile, provider and endpoint still match the shown
 * [settings], then waits up to 3 s for the configuration before running [action].
 * Otherwise the user is asked to start the analysis again.
 */
suspend fun restartAnalysisIfSettingsChanged(
    controller: StudyController,
    action: (() -> Unit)?,
    settings: State<Settings>,
) {
    var grantedConsent = false
    // Consent is written only when profile, provider and endpoint label all match the shown
    // settings. Otherwise the stored value is returned unchanged and the flag stays false.
    controller.settingsStore.update { old ->
        if (old.activeProfileId == settings.value.activeProfileId &&
            old.provider == settings.value.provider && old.endpointLabel == settings.value.endpointLabel
        ) {
            grantedConsent = true
            old.withConsent(true)
        } else old
    }
    if (!grantedConsent) {
        controller.message("Konfigurasi AI berubah. Mulai analisis kembali.")
        return
    }
    // Wait briefly for the configuration; a timeout counts as a changed configuration.
    val ready = withTimeoutOrNull(3_000) {
        awaitSettingsMatch(controller, settings)
    }
    // A null result means the 3 s ran out first, so the action is skipped and the user is told to
    // start again.
    if (ready != null) {
        // A null action still leaves consent granted, but nothing runs.
        action?.invoke()
    } else {
        controller.message("Konfigurasi AI berubah. Mulai analisis kembali.")
    }
}
