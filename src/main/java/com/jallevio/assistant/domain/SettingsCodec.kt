/*
 * Restores saved Settings from a JSON string, resetting provider-related fields for older or
 * flagged records before decoding. Null input or any parse or decode failure yields default
 * Settings instead of throwing.
 */
package com.jallevio.assistant.domain

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SettingsCodec {
    /** Decodes persisted settings, falling back to defaults when the value is missing or unreadable. */
    fun decode(value: String?): Settings {
        if (value == null) return Settings()
        return try {
            val obj = appJson.parseToJsonElement(value).jsonObject
            // Legacy settings keep only a Gemini provider; model, endpoints and consent flags are reset.
            val scrubbed = if (!obj.containsKey("customBaseUrl") || obj["provider"]?.jsonPrimitive?.contentOrNull == "HOWTOFIX") {
                // Every key outside the six reset ones is copied unchanged, and those six are
                // written afresh below.
                buildJsonObject { obj.forEach { (k,v)-> if (k !in setOf("provider","model","customBaseUrl","customConsentEndpoint","consent","sendImages")) put(k,v) }
                    // Provider stays GEMINI only when it was exactly GEMINI, so any other or
                    // missing value, including HOWTOFIX, becomes CUSTOM.
                    put("provider", obj["provider"]?.jsonPrimitive?.contentOrNull?.takeIf{it=="GEMINI"}?.let{JsonPrimitive(it)} ?: JsonPrimitive("CUSTOM")); put("model", JsonPrimitive("")); put("customBaseUrl", JsonPrimitive("")); put("customConsentEndpoint", JsonPrimitive(""))
                    put("consent", JsonPrimitive(false)); put("sendImages", JsonPrimitive(false)) }
            } else obj
            appJson.decodeFromJsonElement<Settings>(scrubbed)
        } catch (e: Exception) {
            Settings()
        }
    }
}
