package com.jallevio.assistant.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Token usage counts for one call. */
@Serializable
data class Usage(
    @SerialName("prompt_tokens") val promptTokens: Int = 0,
    @SerialName("completion_tokens") val completionTokens: Int = 0,
    @SerialName("total_tokens") val totalTokens: Int = 0,
)
