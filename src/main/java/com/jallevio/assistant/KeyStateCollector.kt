/*
 * For each provider, base URL and profile triple, it refreshes the key state for that selection
 * and clears the connection message, model list and model status.
 */
package com.jallevio.assistant

import com.jallevio.assistant.domain.AIProvider

import kotlinx.coroutines.flow.FlowCollector

class KeyStateCollector(private val controller: StudyController) : FlowCollector<Triple<AIProvider, String, String>> {
    override suspend fun emit(value: Triple<AIProvider, String, String>) {
        val (provider, baseUrl, profileId) = value
        controller.refreshKeyState(provider, baseUrl, profileId)
        controller.connection.value = ""
        controller.models.value = emptyList()
        controller.modelsStatus.value = ""
    }
}
