/*
 * Serializable list of selectable providers, each with a display label and a base URL; CUSTOM's
 * base URL is empty.
 */
package com.jallevio.assistant.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AIProvider(val label: String, val baseUrl: String) {
    CUSTOM("Custom Provider", ""),
    GEMINI("Gemini", "https://generativelanguage.googleapis.com/v1beta/")
}
