package com.jallevio.assistant.ui

import androidx.compose.runtime.State

import com.jallevio.assistant.domain.Settings

/**
 * Transmission permission comes from the candidate only; the other three fields must equal state.
 */
internal fun settingsUnchanged(it: Settings, settingsState: State<Settings>): Boolean =
    it.activeProfileId == settingsState.value.activeProfileId &&
        it.provider == settingsState.value.provider &&
        it.endpointLabel == settingsState.value.endpointLabel &&
        it.transmissionAllowed
