package com.jallevio.assistant.data

import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** The OpenAI-compatible endpoints under the Custom Provider's Base URL. */
interface CustomChatApi {
    @POST("chat/completions")
    suspend fun chat(@Body request: ChatRequest): Response<ChatResponse>

    @GET("models")
    suspend fun models(): Response<JsonObject>
}
