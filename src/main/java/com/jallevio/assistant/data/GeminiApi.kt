package com.jallevio.assistant.data

import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Gemini API v1beta: generateContent and the model list. */
interface GeminiApi {
    @POST("models/{model}:generateContent")
    suspend fun generate(@Path("model") model: String, @Body body: JsonObject): Response<JsonObject>

    @GET("models")
    suspend fun models(@Query("pageToken") pageToken: String? = null): Response<JsonObject>
}
