package com.jallevio.assistant.data

import kotlinx.serialization.Serializable

/**
 * Serializable model description; being private, it can only be used inside this file.
 */
@Serializable
private data class ModelSpec(val name: String, val bytes: Long, val sha256: String, val url: String)
