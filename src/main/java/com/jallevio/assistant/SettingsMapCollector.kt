/*
 * Turns each Settings emission into a provider, base URL and profile triple and forwards it
 * downstream.
 */
package com.jallevio.assistant

import com.jallevio.assistant.domain.AIProvider
import com.jallevio.assistant.domain.Settings

import kotlinx.coroutines.flow.FlowCollector

class SettingsMapCollector(private val downstream: FlowCollector<Triple<AIProvider, String, String>>) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) { downstream.emit(Triple(value.provider, value.customBaseUrl, value.activeProfileId)) }
}
