package com.jallevio.assistant.data

import com.jallevio.assistant.domain.AIProvider
import kotlinx.serialization.Serializable

/**
 * Fields with defaults (id, screenshotReference, provider) may be missing when decoding; provider
 * then falls back to the CUSTOM label.
 */
@Serializable
data class HistoryEntry(
    val id: Long = 0,
    val question: String,
    val options: String,
    val predictedAnswer: String?,
    val explanation: String,
    val subject: String,
    val timestamp: Long,
    val model: String,
    val returnedModel: String,
    val confidence: Double,
    val status: String,
    val screenshotReference: String? = null,
    val provider: String = AIProvider.CUSTOM.label
)
