package com.jallevio.assistant.data

import com.jallevio.assistant.domain.Usage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** OpenAI-compatible /chat/completions request. */
@Serializable
data class ChatRequest(val model: String, val messages: List<ChatMessage>)

/** content stays a JsonElement: a string here, and null or parts in some replies. */
@Serializable
data class ChatMessage(val role: String = "assistant", val content: JsonElement = JsonNull)

@Serializable
data class ChatChoice(val message: ChatMessage? = null)

/** The fields of a /chat/completions reply that CustomClient reads. */
@Serializable
data class ChatResponse(val choices: List<ChatChoice> = emptyList(), val model: String = "", val usage: Usage? = null)
