/*
 * Sends questions to a user-configured, OpenAI-style chat endpoint and turns the replies into
 * validated analysis results. A Retrofit service is built for each call from the current settings,
 * and an interceptor adds the bearer key to every request. All HTTP calls go through execute,
 * which maps failures to ProviderException and retries only the failures marked retryable. analyze
 * adds a second pass when the answer fails schema validation. availableModels and testConnection
 * build on the same service and on analyze.
 */
package com.jallevio.assistant.data

import com.jallevio.assistant.domain.AIConfig
import com.jallevio.assistant.domain.AIModel
import com.jallevio.assistant.domain.AIRepository
import com.jallevio.assistant.domain.AnalysisResult
import com.jallevio.assistant.domain.CustomEndpoint
import com.jallevio.assistant.domain.Option
import com.jallevio.assistant.domain.Question
import com.jallevio.assistant.domain.ResponseValidator
import com.jallevio.assistant.domain.Settings
import com.jallevio.assistant.domain.appJson
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * key looks up the API key by normalized base URL; a non-null profileKey result takes precedence,
 * and baseUrlOverride replaces only the Retrofit base URL, not the one passed to key.
 */
class CustomClient(
    private val key: (String) -> String,
    private val baseUrlOverride: String? = null,
    private val profileKey: ((Settings) -> String?)? = null
) : AIRepository {
    /**
     * Built once; each api call derives a client from it with newBuilder, so they share OkHttp's
     * connection pool and dispatcher.
     */
    private val baseClient by lazy { OkHttpClient.Builder().retryOnConnectionFailure(false).build() }
    /**
     * Timeouts come from settings: timeout 60 gives read 60 s and call 95 s, while timeout 300
     * gives read 180 s and call 335 s. The key is read and checked on every request, so a blank
     * key or one with spaces or non-ASCII characters (codes outside 33..126) fails with 401 before
     * any network call.
     */
    private fun api(settings: Settings): CustomChatApi { val base = CustomEndpoint.normalize(settings.customBaseUrl); val client = baseClient.newBuilder().connectTimeout(AIConfig.CONNECT_TIMEOUT_SECONDS, java.util.concurrent.TimeUnit.SECONDS).readTimeout(settings.timeout.coerceIn(15, 180).toLong(), java.util.concurrent.TimeUnit.SECONDS).callTimeout((settings.timeout + 35).toLong(), java.util.concurrent.TimeUnit.SECONDS).retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).addInterceptor { chain -> val raw = (profileKey?.invoke(settings) ?: key(base)).trim(); if (raw.isEmpty()) throw ProviderException(401, "Masukkan API key di Pengaturan terlebih dahulu."); if (!raw.all { it.code in 33..126 }) throw ProviderException(401, "Format API key tidak valid. Tempel key saja tanpa spasi atau karakter tambahan."); chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $raw").header("Content-Type", "application/json").header("User-Agent", "Aster/1.0 (Android)").build()) }.build(); return Retrofit.Builder().baseUrl(baseUrlOverride ?: base).client(client).addConverterFactory(appJson.asConverterFactory("application/json".toMediaType())).build().create(CustomChatApi::class.java) }
    /**
     * Only ProviderException from a non-2xx reply or empty body reaches the retry check; bad JSON,
     * timeouts and other IO errors are rethrown at once. SocketTimeoutException must be caught
     * before its parent IOException. With retries 2, a retryable failure allows up to three calls,
     * waiting Retry-After or backoff(attempt) between them.
     */
    private suspend fun <T> execute(settings: Settings, block: suspend () -> retrofit2.Response<T>): T { var attempt = 0; while (true) { val failure = try { val response = block(); if (response.isSuccessful) return response.body() ?: throw ProviderException(response.code(), "Respons Custom Provider kosong."); val message = response.errorBody()?.use { it.string().take(16000) }.orEmpty(); throw HttpPolicy.error(response.code(), message, response.headers()["Retry-After"]) } catch (cause: ProviderException) { cause } catch (cause: SerializationException) { throw ProviderException(0, "Respons API bukan JSON yang valid. Periksa endpoint atau coba lagi nanti.") } catch (cause: SocketTimeoutException) { throw ProviderException(0, "Waktu tunggu API habis. Permintaan mungkin telah diproses; coba lagi secara manual.") } catch (cause: IOException) { throw ProviderException(0, "Tidak dapat terhubung ke Custom Provider. Periksa Base URL dan jaringan.") }; if (!failure.retryable || attempt >= settings.retries.coerceIn(0, 4)) throw failure; delay(failure.retryAfterMs ?: HttpPolicy.backoff(attempt)); attempt++ } }
    fun request(q: Question, settings: Settings, imageDataUrl: String? = null): ChatRequest = TutorPrompt.request(q, settings, imageDataUrl)
    /**
     * At most two completions are sent; after a schema failure, a user message asking for
     * corrected JSON is appended and the next round goes through execute with its own HTTP
     * retries. Content must be a JSON string. CustomEndpoint.model runs first so that a rejected
     * model name stops the call before any request.
     */
    override suspend fun analyze(question: Question, settings: Settings, imageDataUrl: String?): AnalysisResult { require(imageDataUrl == null) { "Custom Provider menerima teks OCR/LaTeX; dukungan gambar belum diverifikasi." }; CustomEndpoint.model(settings.model); val safeQuestion = question.forAnalysis(); val service = api(settings); var req = request(safeQuestion, settings, imageDataUrl); var error: IllegalArgumentException? = null; repeat(2) { val raw = execute(settings) { service.chat(req) }; val content = (raw.choices.firstOrNull()?.message?.content as? JsonPrimitive)?.contentOrNull ?: throw ProviderException(0, "Respons AI tidak memiliki teks jawaban."); try { val analysis = ResponseValidator.parse(content, safeQuestion); return AnalysisResult(analysis, settings.model, raw.model.ifBlank { settings.model }, raw.usage, safeQuestion.options.find { it.label == analysis.predictedAnswer }?.box) } catch (cause: IllegalArgumentException) { error = cause; req = req.copy(messages = req.messages + ChatMessage("user", JsonPrimitive("Your response failed schema validation. Return the required JSON with original options and correct question_id; no markdown. If unsure use status insufficient_information, predicted_answer null."))) } }; throw error ?: IllegalArgumentException("Respons AI tidak valid.") }

    override suspend fun availableModels(settings: Settings): List<AIModel> {
        val service = api(settings)
        val response = execute(settings) { service.models() }
        // Some providers report errors in a 2xx body, so the error field is checked after execute
        // succeeds.
        if (response["error"] != null) {
            throw ProviderException(0, "Daftar model ditolak penyedia. Model tetap dapat diisi manual.")
        }
        // Entries with no string id, or whose id CustomEndpoint.model rejects, are dropped;
        // duplicates are then removed and the ids sorted.
        return response["data"]?.jsonArray
            .orEmpty()
            .mapNotNull { item ->
                val id = (item as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                runCatching { AIModel(CustomEndpoint.model(id)) }.getOrNull()
            }
            .distinctBy { it.id }
            .sortedBy { it.id }
    }

    /**
     * Runs one full analysis on a question whose only correct option is B, which checks the key,
     * the completion and the JSON parsing together.
     */
    override suspend fun testConnection(settings: Settings): String {
        val question = Question(
            1,
            "2 + 2 = ?",
            listOf(
                Option("A", "3"),
                Option("B", "4")
            )
        )
        val result = analyze(question, settings)
        require(result.analysis.status == "answered" && result.analysis.predictedAnswer == "B") {
            "Uji completion tidak menghasilkan jawaban yang valid."
        }
        return "Koneksi berhasil: autentikasi, completion, dan parsing JSON terverifikasi. " +
            "Model diminta: ${settings.model}; model respons: ${result.returnedModel}. " +
            "Token: ${result.usage?.totalTokens ?: "tidak dilaporkan"}."
    }
}
