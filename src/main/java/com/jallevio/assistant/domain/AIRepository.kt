/*
 * Contract for question analysis, model listing and connection testing; availableModels returns an
 * empty list unless an implementation overrides it.
 */
package com.jallevio.assistant.domain

import com.jallevio.assistant.data.ProviderException

interface AIRepository {
    suspend fun analyze(question: Question, settings: Settings, imageDataUrl: String? = null): AnalysisResult

    @Throws(ProviderException::class)
    suspend fun availableModels(settings: Settings): List<AIModel> = emptyList()

    @Throws(ProviderException::class)
    suspend fun testConnection(settings: Settings): String
}
