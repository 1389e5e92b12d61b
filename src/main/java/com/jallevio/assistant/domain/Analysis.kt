/*
 * Holds one question's analysis decoded from JSON, where SerialName maps two snake_case keys.
 */
package com.jallevio.assistant.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing predicted_answer decodes as null, and a missing subject decodes as "Umum".
 */
@Serializable
data class Analysis(
    @SerialName("question_id") val questionId: Int,
    val question: String,
    val options: Map<String, String>,
    @SerialName("predicted_answer") val predictedAnswer: String? = null,
    val confidence: Double,
    val explanation: String,
    val status: String,
    val subject: String = "Umum",
)
