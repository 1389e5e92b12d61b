/*
 * Routes each AIRepository call to one of two backends, chosen per call from settings.provider. No
 * state is kept between calls, so a change to the provider setting takes effect on the next call.
 */
package com.jallevio.assistant.data

import com.jallevio.assistant.domain.AIModel
import com.jallevio.assistant.domain.AIProvider
import com.jallevio.assistant.domain.AIRepository
import com.jallevio.assistant.domain.AnalysisResult
import com.jallevio.assistant.domain.Question
import com.jallevio.assistant.domain.Settings

class ProviderRouter(
    private val custom: AIRepository,
    private val gemini: AIRepository
) : AIRepository {
    /**
     * Any provider other than GEMINI falls through to the custom repository.
     */
    private fun selected(settings: Settings) = if (settings.provider == AIProvider.GEMINI) gemini else custom
    override suspend fun analyze(question: Question, settings: Settings, imageDataUrl: String?): AnalysisResult =
        selected(settings).analyze(question, settings, imageDataUrl)

    @Throws(ProviderException::class)
    override suspend fun testConnection(settings: Settings): String =
        selected(settings).testConnection(settings)

    @Throws(ProviderException::class)
    override suspend fun availableModels(settings: Settings): List<AIModel> =
        selected(settings).availableModels(settings)
}
