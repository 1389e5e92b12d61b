/*
 * Decides whether a settings value agrees with the current state on profile id, provider and
 * endpoint label, and also allows transmission.
 */
package com.jallevio.assistant.ui

import androidx.compose.runtime.State

import com.jallevio.assistant.domain.Settings

/**
 * Other fields are not compared. A candidate that equals the state on all three fields but has
 * transmissionAllowed false still returns false.
 */
internal fun settingsUnchanged(candidate: Settings, settingsState: State<Settings>): Boolean =
    candidate.activeProfileId == settingsState.value.activeProfileId &&
        candidate.provider == settingsState.value.provider &&
        candidate.endpointLabel == settingsState.value.endpointLabel &&
        candidate.transmissionAllowed
