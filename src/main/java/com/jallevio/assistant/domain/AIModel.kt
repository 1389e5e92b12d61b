/*
 * Pairs a model id with a display label that defaults to the id.
 */
package com.jallevio.assistant.domain

data class AIModel(val id: String, val label: String = id)
