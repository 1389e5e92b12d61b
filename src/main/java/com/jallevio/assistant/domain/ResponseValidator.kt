/*
 * Turns raw AI reply text into an Analysis only after checking it against the question it answers.
 * The reply is stripped of code fences and cut to its outermost braces. It is then decoded and
 * checked for a matching id, confidence range, known status and unchanged options. Any failure
 * throws IllegalArgumentException with a user-facing message.
 */
package com.jallevio.assistant.domain

import kotlinx.serialization.decodeFromString

object ResponseValidator {
    fun parse(content: String, q: Question): Analysis {
        val trimmed = content.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim(); val start = trimmed.indexOf('{'); val end = trimmed.lastIndexOf('}')
        if (start < 0 || end <= start) throw IllegalArgumentException("Respons AI bukan JSON. Coba lagi."); val a = try { appJson.decodeFromString<Analysis>(trimmed.substring(start, end+1)) } catch (e: Exception) { throw IllegalArgumentException("Struktur respons AI tidak valid. Coba lagi.") }
        require(a.questionId == q.id && a.question.isNotBlank() && a.explanation.isNotBlank()) { "Respons AI tidak cocok dengan soal." }; require(a.confidence.isFinite() && a.confidence in 0.0..1.0) { "Nilai keyakinan AI tidak valid." }; require(a.status in setOf("answered", "insufficient_information", "uncertain")) { "Status respons AI tidak valid." }
        // Option texts are compared after trimming, so whitespace differences pass, but an added,
        // dropped or reworded option rejects the reply.
        val trustedOptions = q.options.associate { it.label to it.text }; require(a.options.keys == trustedOptions.keys && a.options.all { (k, v) -> v.trim() == trustedOptions[k]?.trim() }) { "AI mengubah pilihan jawaban. Periksa OCR dan coba lagi." }
        // An answered question with options must name an existing label, while every other case
        // must leave the answer null or blank.
        if (a.status == "answered" && trustedOptions.isNotEmpty()) require(a.predictedAnswer in trustedOptions) { "Pilihan jawaban AI tidak ditemukan." } else if (a.status == "answered") require(a.predictedAnswer.isNullOrBlank()) { "Jawaban uraian tidak boleh mengarang label pilihan." } else require(a.predictedAnswer.isNullOrBlank()) { "Jawaban tidak pasti harus kosong." }
        // The question text and options returned come from the question, not from the AI reply.
        return a.copy(question = q.text, options = trustedOptions)
    }
}
