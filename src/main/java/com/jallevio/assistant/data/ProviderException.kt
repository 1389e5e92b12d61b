/*
 * An IOException carrying a numeric status, an optional retry flag and a retry delay.
 */
package com.jallevio.assistant.data

import java.io.IOException

class ProviderException(
    val status: Int,
    override val message: String,
    val retryable: Boolean = false,
    val retryAfterMs: Long? = null
) : IOException(message)
