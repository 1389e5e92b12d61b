/*
 * Tests the pure rule objects behind the AI features: reply validation, HTTP retry policy, Gemini
 * model and key choice, tutor prompt building, custom endpoint normalization and provider profile
 * editing. Each test checks a few accepted inputs by value, then passes a list of bad inputs to
 * fails. The tests share the two-option question q and need no Android runtime.
 */
package com.jallevio.assistant.ai

import com.jallevio.assistant.data.HttpPolicy
import com.jallevio.assistant.data.TutorPrompt
import com.jallevio.assistant.domain.*
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.*
import org.junit.Test

class AiRulesTest {
    /**
     * Shared question: parsed replies must match its id, text and the A/B option set.
     */
    private val q = Question(1, "2 + 2?", listOf(Option("A", "3"), Option("B", "4")))

    /**
     * Passes only when block throws IllegalArgumentException, and returns its message so exact
     * user-facing texts can be compared.
     */
    private fun fails(block: () -> Any?) = assertThrows(IllegalArgumentException::class.java) { block() }.message

    @Test
    fun responseValidator() {
        // Despite the code fence, the lead-in text and the padded option A, parsing still yields B
        // with trimmed options, so the JSON is found inside the surrounding text.
        val a = ResponseValidator.parse("```json\nSure: ${reply(options = """{"A":" 3 ","B":"4"}""")}\n```", q)
        assertEquals(listOf("B", "2 + 2?", mapOf("A" to "3", "B" to "4")), listOf(a.predictedAnswer, a.question, a.options))
        // A reply that drops option B is rejected as a changed option set.
        assertEquals("AI mengubah pilihan jawaban. Periksa OCR dan coba lagi.", fails { ResponseValidator.parse(reply(options = """{"A":"3"}"""), q) })
        // Not JSON, another question id, confidence above 1, unknown status, unknown label, an uncertain reply with an answer.
        listOf("no json", reply(id = 2), reply(confidence = 1.5), reply(status = "maybe"), reply(answer = "\"C\""), reply(status = "uncertain")).forEach { fails { ResponseValidator.parse(it, q) } }
        // An essay question answered with a label.
        fails { ResponseValidator.parse(reply(options = "{}"), q.copy(options = emptyList())) }
    }

    @Test
    fun httpPolicy() {
        // Retry-After is read as seconds, so 120 gives 120000 ms; -5 clamps to 0 and an unparsable
        // value gives null. A date 40 s after the epoch, with 10_000 as the second argument, gives
        // 40000 − 10000 = 30000.
        assertEquals(listOf(120_000L, 0L, null, 30_000L), listOf("120", "-5", "soon").map { HttpPolicy.retryDelay(it) } + HttpPolicy.retryDelay("Thu, 01 Jan 1970 00:00:40 GMT", 10_000))
        // Backoff starts at 1000 ms and doubles per attempt up to 32000: attempt 3 gives 8000, and
        // attempt 5 already reaches the cap.
        assertEquals(listOf(1_000L, 8_000L, 32_000L, 32_000L), listOf(0, 3, 5, 9).map(HttpPolicy::backoff))
        fun error(status: Int, body: String = "", retryAfter: String? = null) = HttpPolicy.error(status, body, retryAfter).run { Triple(message, retryable, retryAfterMs) }
        // A plain 429 is retryable and takes its delay from Retry-After. A 429 whose body says
        // insufficient_quota is a non-retryable quota error with no delay.
        assertEquals(listOf(Triple("Batas permintaan tercapai (429). Tunggu sebelum mencoba lagi.", true, 2_000L), Triple("Saldo atau kuota Custom Provider tidak mencukupi.", false, null)),
            listOf(error(429, retryAfter = "2"), error(429, "insufficient_quota")))
        assertEquals(listOf(true, false), listOf(error(503).second, error(401).second))
    }

    @Test
    fun geminiModelsAndKeys() {
        fun choose(vararg ids: String) = GeminiModels.choose(ids.map { AIModel(it) })
        // From this mix, only gemini-2.5-flash is chosen; pro, older, preview and image models
        // lose.
        assertEquals("gemini-2.5-flash", choose("gemini-2.5-pro", "gemini-2.0-flash", "gemini-2.5-flash", "gemini-3.0-flash-preview", "gemini-3.0-flash-image"))
        // Without 2.5-flash, flash-lite beats pro. An -exp model is passed over for a stable
        // 2.0-pro.
        assertEquals(listOf("gemini-2.5-flash-lite", "gemini-2.0-pro"), listOf(choose("gemini-2.5-pro", "gemini-2.5-flash-lite"), choose("gemini-2.0-pro", "gemini-2.5-flash-exp")))
        // Keys are trimmed, blank lines dropped and duplicates removed, keeping first order.
        assertEquals(listOf("a", "b"), GeminiKeys.parse(" a \n\nb\na"))
        // No model left, no key, 21 keys, a space inside a key.
        listOf({ choose("gemini-2.5-flash-tts", "text-bison") }, { GeminiKeys.parse(" \n") }, { GeminiKeys.parse((1..21).joinToString("\n")) }, { GeminiKeys.parse("a b") }).forEach { fails(it) }
    }

    @Test
    fun tutorPromptPayload() {
        val request = TutorPrompt.request(Question(3, "Say \"hi\"\nnow", listOf(Option("A", "x"))), Settings(model = "m", language = "en"))
        // Exactly two messages are expected, and their contents are plain JSON strings.
        val (system, user) = request.messages.map { (it.content as JsonPrimitive).content }
        assertEquals(listOf("m", "system", "user", true), listOf(request.model) + request.messages.map { it.role } + system.contains("in English"))
        // The quote and newline in the question are escaped in JSON, so the first raw newline ends
        // the header line. Everything after it must parse to the same tree.
        assertEquals(Json.parseToJsonElement("""{"question_id":3,"question":"Say \"hi\"\nnow","options":{"A":"x"}}"""), Json.parseToJsonElement(user.substringAfter("\n")))
        assertEquals("Gunakan teks OCR/LaTeX; dukungan gambar tidak diasumsikan.", fails { TutorPrompt.request(q, Settings(), "data:image/jpeg;base64,AA") })
    }

    @Test
    fun customEndpointNormalize() {
        // Normalizing trims, lowercases the host and adds a trailing slash.
        assertEquals(listOf("https://p.example/v1/", "https://p.example/"), listOf(" https://p.example/v1 ", "https://P.example").map(CustomEndpoint::normalize))
        // Rejected: no scheme, plain http, credentials in the URL, a query string.
        listOf("provider.example", "http://p.example/v1", "https://u:p@p.example/", "https://p.example/v1?x=1").forEach { fails { CustomEndpoint.normalize(it) } }
        assertEquals("Isi Base URL, bukan URL lengkap /chat/completions.", fails { CustomEndpoint.normalize("https://p.example/v1/chat/completions/") })
    }

    @Test
    fun providerProfiles() {
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        val created = ProviderProfiles.create(Settings(provider = AIProvider.GEMINI, geminiConsent = true), " Kerja ", id)
        // Creating from GEMINI settings keeps Utama, trims the new name, makes the new profile
        // active, and resets the provider to CUSTOM with consent off.
        assertEquals(listOf(setOf("Utama", "Kerja"), id, AIProvider.CUSTOM, false), created.run { listOf(providerProfiles.map { it.name }.toSet(), activeProfileId, provider, geminiConsent) })
        // Switching back to default restores its GEMINI provider and consent.
        assertEquals(AIProvider.GEMINI to true, ProviderProfiles.switch(created, "default").run { provider to geminiConsent })
        // Removing without an id drops the active profile, leaving only default.
        val removed = ProviderProfiles.remove(created)
        assertEquals(listOf("default"), removed.providerProfiles.map { it.id })
        // These profile ids replace the last two characters of id with 10 to 28.
        val full = Settings(providerProfiles = (10..28).map { ProviderProfile(id.dropLast(2) + it, "P$it") })
        // The last profile, a 21st profile, an unknown profile, a 61-character name, a malformed id.
        listOf({ ProviderProfiles.remove(removed) }, { ProviderProfiles.create(full, "Lain", id) }, { ProviderProfiles.switch(removed, id) },
            { ProviderProfiles.rename(created, "x".repeat(61)) }, { ProviderProfiles.create(created, "Lain", "1") }).forEach { fails(it) }
    }
}
