/*
 * Suspends until the controller's settings flow emits a value that matches the current settings
 * state, then returns that value.
 */
package com.jallevio.assistant.ui

import androidx.compose.runtime.State

import com.jallevio.assistant.StudyController
import com.jallevio.assistant.domain.Settings

import kotlinx.coroutines.flow.first

/**
 * The state is read again on each emission, so a match is judged against its value at that moment.
 * If the flow ends with no match, first throws NoSuchElementException.
 */
internal suspend fun awaitSettingsMatch(controller: StudyController, settingsState: State<Settings>): Settings =
    controller.settings.first { settingsUnchanged(it, settingsState) }
