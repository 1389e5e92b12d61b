/*
 * Holds one AI provider setup as an immutable serializable value; every field except id and name
 * has a default.
 */
package com.jallevio.assistant.domain

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take these defaults, such as timeout 90 and retries 2.
 */
@Serializable
data class ProviderProfile(
    val id: String,
    val name: String,
    val provider: AIProvider = AIProvider.CUSTOM,
    val baseUrl: String = "",
    val model: String = "",
    val consent: Boolean = false,
    val consentEndpoint: String = "",
    val geminiModel: String = "",
    val geminiAuto: Boolean = true,
    val geminiConsent: Boolean = false,
    val timeout: Int = 90,
    val retries: Int = 2,
)
