/*
 * Holds the assistant's user settings as one immutable serializable value, with derived properties
 * that pick labels and decide whether requests may be sent, depending on whether the provider is
 * CUSTOM or another provider.
 */
package com.jallevio.assistant.domain

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization fills any field missing from stored data
 * with that default.
 */
@Serializable
data class Settings(
    val model: String = "",
    val timeout: Int = 90,
    val retries: Int = 2,
    val bubbleSize: Int = 56,
    val opacity: Float = .92f,
    val xFraction: Float = 1f,
    val yFraction: Float = .3f,
    val snap: Boolean = true,
    val animations: Boolean = true,
    val visibility: VisibilityMode = VisibilityMode.COLLAPSED,
    val answerAnimation: Boolean = true,
    val answerSeconds: Int = 6,
    val darkMode: Boolean = true,
    val language: String = "id",
    val notifications: Boolean = true,
    val consent: Boolean = false,
    val sendImages: Boolean = false,
    val ocrProfile: OcrProfile = OcrProfile.AUTO,
    val enhanceOcr: Boolean = true,
    val ocrLanguage: String = "ind",
    val autoFormulas: Boolean = true,
    val provider: AIProvider = AIProvider.CUSTOM,
    val geminiAutoModel: Boolean = true,
    val geminiModel: String = "",
    val geminiConsent: Boolean = false,
    val customBaseUrl: String = "",
    val customConsentEndpoint: String = "",
    val activeProfileId: String = "default",
    val providerProfiles: List<ProviderProfile> = emptyList(),
) {
    val selectedModelLabel: String
        get() = if (provider == AIProvider.CUSTOM) model.ifBlank { "Model belum diatur" } else if (geminiAutoModel) "Otomatis · Gemini Flash stabil" else geminiModel
    val endpointLabel: String
        get() = if (provider == AIProvider.CUSTOM) customBaseUrl.ifBlank { "URL belum diatur" } else provider.baseUrl
    /**
     * Configured only when CustomEndpoint.isValid accepts the base URL and CustomEndpoint.model
     * does not throw for the model.
     */
    val customConfigured: Boolean
        get() = CustomEndpoint.isValid(customBaseUrl) && runCatching { CustomEndpoint.model(model) }.isSuccess
    /**
     * Custom consent binds to the URL recorded at consent time, so editing customBaseUrl
     * afterwards blocks transmission until consent is given again.
     */
    val transmissionAllowed: Boolean
        get() = if (provider == AIProvider.CUSTOM) consent && CustomEndpoint.isValid(customBaseUrl) && customConsentEndpoint == CustomEndpoint.normalize(customBaseUrl) else geminiConsent
    val imageTransmissionAllowed: Boolean get() = false
    /**
     * Granting consent records the normalized current URL, and revoking it clears that URL; for
     * other providers, only geminiConsent changes.
     */
    fun withConsent(value: Boolean): Settings =
        if (provider == AIProvider.CUSTOM) copy(consent = value, sendImages = false, customConsentEndpoint = if (value) CustomEndpoint.normalize(customBaseUrl) else "")
        else copy(geminiConsent = value)
}
