/*
 * When collected, it collects the upstream Settings flow and emits one provider, base URL and
 * profile triple per settings value.
 */
package com.jallevio.assistant

import com.jallevio.assistant.domain.AIProvider
import com.jallevio.assistant.domain.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsTripleFlow(private val upstream: Flow<Settings>) : Flow<Triple<AIProvider, String, String>> {
    override suspend fun collect(collector: FlowCollector<Triple<AIProvider, String, String>>) = upstream.collect(SettingsMapCollector(collector))
}
