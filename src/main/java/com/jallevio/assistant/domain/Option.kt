/*
 * Serializable label and text pair with an optional box, null by default.
 */
package com.jallevio.assistant.domain

import kotlinx.serialization.Serializable

@Serializable
data class Option(val label: String, val text: String, val box: Box? = null)
