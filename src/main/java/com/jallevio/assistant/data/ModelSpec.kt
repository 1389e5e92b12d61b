package com.jallevio.assistant.data

import kotlinx.serialization.Serializable

/**
 * Serializable model description of one formula model file in ocr/math-manifest.json.
 */
@Serializable
internal data class ModelSpec(val name: String, val bytes: Long, val sha256: String, val url: String)
