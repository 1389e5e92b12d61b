/*
 * Implements the Gemini side of AIRepository: it lists models, builds generateContent bodies from
 * the shared tutor prompt, and turns candidates into an AnalysisResult. Every network call goes
 * through execute. execute parses the configured keys, builds a Retrofit service per key, rotates
 * keys on auth, quota, server or connection errors, and then retries on the last key.
 * preferredKeys is shared by all calls on one instance. It remembers, per profile, which key last
 * succeeded, so later calls start with that key. testConnection chains availableModels and analyze
 * on a fixed question to check the whole path.
 */
package com.jallevio.assistant.data

import com.jallevio.assistant.domain.AIConfig
import com.jallevio.assistant.domain.AIModel
import com.jallevio.assistant.domain.AIProvider
import com.jallevio.assistant.domain.AIRepository
import com.jallevio.assistant.domain.AnalysisResult
import com.jallevio.assistant.domain.GeminiKeys
import com.jallevio.assistant.domain.GeminiModels
import com.jallevio.assistant.domain.Option
import com.jallevio.assistant.domain.Question
import com.jallevio.assistant.domain.ResponseValidator
import com.jallevio.assistant.domain.Settings
import com.jallevio.assistant.domain.Usage
import com.jallevio.assistant.domain.appJson
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The key text comes from profileKey when it is set and returns non-null for the settings, and
 * otherwise from key(). In both cases it is read again on every execute call.
 */
class GeminiClient(
    private val key: () -> String,
    private val baseUrl: String = AIProvider.GEMINI.baseUrl,
    private val profileKey: ((Settings) -> String?)? = null
) : AIRepository {
    /**
     * Built once, on first use. Each api() call derives a client from it with newBuilder.
     * Connection-failure retries are off, so reconnects happen only through execute's own loop.
     */
    private val baseClient by lazy { OkHttpClient.Builder().retryOnConnectionFailure(false).build() }
    /**
     * Private header that holds a Retry-After value which was hidden from OkHttp.
     */
    private val originalRetryAfter = "X-Aster-Original-Retry-After"
    // Profile id -> SHA-256 fingerprint of the key that last succeeded for it
    private val preferredKeys = ConcurrentHashMap<String, String>()

    /**
     * Lowercase hex SHA-256 of the key: 32 bytes become 64 characters. Only this digest is kept in
     * preferredKeys.
     */
    private fun fingerprint(secret: String): String =
        MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Builds a fresh service for one key and the current settings. The timeout is clamped to
     * 15..180 seconds. For example, a timeout of 300 gives a 180 s read timeout and a 215 s call
     * timeout, and a timeout of 5 gives 15 s and 50 s.
     */
    private fun api(s: Settings, secret: String): GeminiApi {
        val client = baseClient.newBuilder()
            .connectTimeout(AIConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(s.timeout.coerceIn(15, 180).toLong(), TimeUnit.SECONDS)
            .callTimeout((s.timeout.coerceIn(15, 180) + 35).toLong(), TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            // A 503 with "Retry-After: 0" is moved to a private header so OkHttp does not retry it on its own
            .addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                val retryAfter = response.header("Retry-After")
                // Any copy of the private header sent by the server is dropped first, so the
                // header only ever carries a value set here.
                val adapted = response.newBuilder().removeHeader(originalRetryAfter)
                // Only a 503 whose trimmed value parses to exactly 0 is rewritten. "Retry-After:
                // 5" and non-numeric values pass through unchanged.
                if (response.code == 503 && retryAfter != null && retryAfter.trim().toLongOrNull() == 0L)
                    adapted.removeHeader("Retry-After").header(originalRetryAfter, retryAfter)
                adapted.build()
            }
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header("x-goog-api-key", secret)
                    .header("Content-Type", "application/json").build())
            }
            .build()
        return Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(appJson.asConverterFactory("application/json".toMediaType())).build()
            .create(GeminiApi::class.java)
    }

    /**
     * Key rotation comes before retries. Each rotatable failure moves to the next key with no
     * delay and no attempt counted. Once the last key is reached, retryable errors are retried on
     * that key.
     */
    private suspend fun execute(
        s: Settings,
        call: suspend (GeminiApi) -> retrofit2.Response<JsonObject>
    ): JsonObject {
        // A malformed key list is reported as a 401 so that it surfaces like an auth failure.
        val keys = try { GeminiKeys.parse(profileKey?.invoke(s) ?: key()) }
        catch (e: IllegalArgumentException) { throw ProviderException(401, e.message ?: "API key Gemini tidak valid.") }
        // Start with the key that last worked for this profile, then rotate through the rest
        val preferred = keys.indexOfFirst { fingerprint(it) == preferredKeys[s.activeProfileId] }.coerceAtLeast(0)
        val ordered = keys.drop(preferred) + keys.take(preferred)
        var keyIndex = 0
        var service = api(s, ordered[keyIndex])
        var attempt = 0
        while (true) {
            // Set only after an error response is read. So the ProviderException and
            // SerializationException catches, which fire before that point, always see false and
            // do not rotate.
            var rotate = false
            val outcome = try {
                val response = call(service)
                if (response.isSuccessful) {
                    val body = response.body() ?: throw ProviderException(0, "Respons Gemini kosong.")
                    // The fingerprint is recorded only after a non-empty successful body.
                    preferredKeys[s.activeProfileId] = fingerprint(ordered[keyIndex])
                    return body
                }
                val code = response.code()
                // The error body is read at most once, capped at 16000 characters, and closed by
                // use.
                val body = response.errorBody()?.use { it.string().take(16000) }.orEmpty()
                // A case-insensitive substring check that separates daily or billing quota
                // exhaustion from ordinary rate limiting.
                val daily = body.contains("perday", true) || body.contains("per_day", true)
                    || body.contains("billing", true)
                // A 400 only counts as a bad key when the body mentions API_KEY. Other 400s
                // neither rotate nor get this message.
                val invalidKey = code == 400 && body.contains("API_KEY", true)
                rotate = invalidKey || code in listOf(401, 403, 429) || code in 500..599
                val error = when {
                    invalidKey -> ProviderException(400, "API key Gemini tidak valid atau dibatasi. Periksa API key di Google AI Studio.")
                    code == 429 && daily -> ProviderException(429, "Kuota harian atau penagihan Gemini tidak mencukupi. Periksa akun di Google AI Studio.")
                    else -> HttpPolicy.error(code, body, response.headers()[originalRetryAfter] ?: response.headers()["Retry-After"], "Gemini")
                }
                error to rotate
            } catch (e: ProviderException) { e to rotate }
            catch (e: SerializationException) { ProviderException(0, "Respons Gemini bukan JSON yang valid.") to rotate }
            catch (e: SocketTimeoutException) { ProviderException(0, "Waktu tunggu Gemini habis. Permintaan mungkin sudah diproses; coba lagi secara manual.") to false }
            catch (e: IOException) { ProviderException(0, "Tidak dapat terhubung ke Gemini. Periksa jaringan dan coba lagi.") to true }
            // Example with three keys where each returns 429: the code moves to the second key,
            // then the third, and only then considers delays.
            if (outcome.second && keyIndex < ordered.lastIndex) {
                keyIndex++
                service = api(s, ordered[keyIndex])
                continue
            }
            // Retries are clamped to 0..4. attempt is never reset, so all keys share one retry
            // budget. The server's delay wins over backoff.
            if (outcome.first.retryable && attempt < s.retries.coerceIn(0, 4)) {
                delay(outcome.first.retryAfterMs ?: HttpPolicy.backoff(attempt))
                attempt++
                continue
            }
            // The status, retryable flag and delay are kept, and only the message gains the key
            // count.
            if (outcome.second && ordered.size > 1)
                throw ProviderException(outcome.first.status,
                    "Semua ${ordered.size} API key Gemini sudah dicoba. ${outcome.first.message}",
                    outcome.first.retryable, outcome.first.retryAfterMs)
            throw outcome.first
        }
    }

    /**
     * Reads at most 10 pages. The linked map drops duplicate names and keeps first-seen order. A
     * page token seen twice means the listing is looping, so it fails instead of cycling.
     */
    override suspend fun availableModels(settings: Settings): List<AIModel> {
        val found = linkedMapOf<String, AIModel>()
        val seenTokens = mutableSetOf<String>()
        var token: String? = null
        repeat(10) {
            val response = execute(settings) { it.models(pageToken = token) }
            response["models"]?.jsonArray.orEmpty().forEach { element ->
                val item = element.jsonObject
                // A missing name becomes an empty string, and that string still goes through the
                // eligibility check.
                val name = item["name"]?.jsonPrimitive?.contentOrNull.orEmpty().removePrefix("models/")
                val methods = item["supportedGenerationMethods"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
                // Only models that list generateContent and pass GeminiModels.eligible are kept.
                if ("generateContent" in methods && GeminiModels.eligible(name))
                    found[name] = AIModel(name, item["displayName"]?.jsonPrimitive?.contentOrNull ?: name)
            }
            token = response["nextPageToken"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            // No usable next token means the last page was read, so the collected models are
            // returned.
            val currentToken = token ?: return found.values.toList()
            if (!seenTokens.add(currentToken))
                throw IllegalArgumentException("Pagination daftar model Gemini berulang. Coba lagi nanti.")
        }
        // Reached only when the tenth page still had a next token.
        throw ProviderException(0, "Daftar model Gemini terlalu panjang. Pilih model manual atau coba lagi nanti.")
    }

    /**
     * The first two shared messages are used as system and user text. Their content must be JSON
     * primitives, or the casts throw. With repair set, a schema reminder is appended to the user
     * text.
     */
    fun request(q: Question, s: Settings, repair: Boolean = false): JsonObject {
        val shared = TutorPrompt.request(q, s)
        val systemText = (shared.messages[0].content as JsonPrimitive).content
        val userText = (shared.messages[1].content as JsonPrimitive).content +
            if (repair) "\nReturn the exact required JSON object with original options and question_id. The previous output failed schema validation." else ""
        return buildJsonObject {
            put("systemInstruction", requestContent(systemText))
            put("contents", buildJsonArray {
                // Reuses the parts array from requestContent, so the system and user content share
                // one shape.
                add(buildJsonObject { put("role", "user"); put("parts", requestContent(userText)["parts"]!!) })
            })
            put("generationConfig", buildJsonObject {
                put("responseMimeType", "application/json")
                // Together with the JSON mime type, this caps the reply at 8192 output tokens.
                put("maxOutputTokens", 8192)
            })
        }
    }
    private fun requestContent(text: String): JsonObject = buildJsonObject {
        put("parts", buildJsonArray { add(buildJsonObject { put("text", text) }) })
    }

    /**
     * Gives two chances to get output past ResponseValidator. Blocked, truncated, unfinished or
     * empty replies throw at once, because those checks sit outside the try.
     */
    override suspend fun analyze(question: Question, settings: Settings, imageDataUrl: String?): AnalysisResult {
        if (imageDataUrl != null)
            throw IllegalArgumentException("Gemini memakai teks OCR/LaTeX lokal pada versi ini; screenshot tidak dikirim.")
        val input = question.forAnalysis()
        // In auto mode the model list is fetched on each call before choosing.
        val model = if (settings.geminiAutoModel) GeminiModels.choose(availableModels(settings))
            else GeminiModels.normalize(settings.geminiModel)
        var repairError: IllegalArgumentException? = null
        // The second attempt asks the model to repair output that failed validation
        repeat(2) { attempt ->
            val response = execute(settings) {
                // The second pass, where attempt is 1, sends the repair instruction.
                it.generate(model, request(input, settings, attempt > 0))
            }
            val candidate = response["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
                ?: throw ProviderException(0, "Gemini tidak mengembalikan jawaban; permintaan mungkin diblokir. Periksa isi soal.")
            val finishReason = candidate["finishReason"]?.jsonPrimitive?.contentOrNull
            // A missing finishReason is treated like any other value that is not STOP.
            if (finishReason != "STOP")
                throw ProviderException(0, if (finishReason == "MAX_TOKENS")
                    "Jawaban Gemini terpotong oleh batas token. Ringkas soal atau pilih model lain."
                else "Gemini tidak menyelesaikan jawaban. Periksa isi soal atau pilih model lain.")
            val parts = candidate["content"]?.jsonObject?.get("parts")?.jsonArray.orEmpty()
            // Parts flagged as thought are skipped, and the remaining text parts are joined with
            // no separator.
            val text = parts.map { it.jsonObject }
                .filter { it["thought"]?.jsonPrimitive?.booleanOrNull != true }
                .mapNotNull { it["text"]?.jsonPrimitive?.contentOrNull }.joinToString("")
            if (text.isBlank()) throw ProviderException(0, "Gemini tidak mengembalikan teks jawaban.")
            try {
                val analysis = ResponseValidator.parse(text, input)
                // Usage is null when metadata is absent, and each missing count becomes 0.
                val usage = response["usageMetadata"]?.jsonObject?.let {
                    Usage(it["promptTokenCount"]?.jsonPrimitive?.intOrNull ?: 0,
                        it["candidatesTokenCount"]?.jsonPrimitive?.intOrNull ?: 0,
                        it["totalTokenCount"]?.jsonPrimitive?.intOrNull ?: 0)
                }
                // modelVersion falls back to the requested model. The box comes from the first
                // option whose label equals the predicted answer, or is null if none matches.
                return AnalysisResult(analysis, model, response["modelVersion"]?.jsonPrimitive?.contentOrNull ?: model,
                    usage, input.options.firstOrNull { it.label == analysis.predictedAnswer }?.box, AIProvider.GEMINI)
            } catch (e: IllegalArgumentException) { repairError = e }
        }
        // After two validation failures, the last validation error is rethrown.
        throw repairError ?: IllegalArgumentException("Jawaban Gemini tidak valid.")
    }

    /**
     * Listing models first checks authentication on its own. Passing the chosen model with auto
     * mode off keeps analyze from listing again.
     */
    override suspend fun testConnection(settings: Settings): String {
        val models = availableModels(settings)
        val model = if (settings.geminiAutoModel) GeminiModels.choose(models) else GeminiModels.normalize(settings.geminiModel)
        val result = analyze(Question(1, "2 + 2 = ?", listOf(Option("A", "3"), Option("B", "4"))), settings.copy(geminiAutoModel = false, geminiModel = model))
        // The fixed question succeeds only if it is answered and the answer is exactly B.
        if (result.analysis.status != "answered" || result.analysis.predictedAnswer != "B")
            throw IllegalArgumentException("Uji Gemini tidak menghasilkan jawaban/parsing yang valid.")
        // When no usage was reported, the token figure is replaced by fixed text.
        return "Koneksi Gemini berhasil: autentikasi, completion, dan parsing JSON terverifikasi. Model dipilih: $model; respons: ${result.returnedModel}. Token: ${result.usage?.totalTokens ?: "tidak dilaporkan"}."
    }
}
