/*
 * Bundles an analysis with its model names, optional usage and box, and a provider that defaults
 * to CUSTOM.
 */
package com.jallevio.assistant.domain

data class AnalysisResult(
    val analysis: Analysis,
    val requestedModel: String,
    val returnedModel: String,
    val usage: Usage?,
    val optionBox: Box?,
    val provider: AIProvider = AIProvider.CUSTOM,
)
