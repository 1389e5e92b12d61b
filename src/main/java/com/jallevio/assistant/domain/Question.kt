/*
 * Holds one recognised question and its options and prepares it for analysis.
 */
package com.jallevio.assistant.domain

import kotlinx.serialization.Serializable

@Serializable data class Question(val id: Int, val text: String, val options: List<Option>, val box: Box? = null) {
    val canAnalyze get() = text.isNotBlank()
    /**
     * Needs at least two options, no blank option text and unique labels.
     */
    val complete get() = text.isNotBlank() && options.size >= 2 && options.all { it.text.isNotBlank() } && options.map { it.label }.distinct().size == options.size
    fun forAnalysis(): Question {
        require(canAnalyze) { "Teks soal belum terbaca. Coba screenshot yang lebih jelas atau masukkan teks soal." }
        // Options that are present but incomplete are folded into the text as "label. text" lines
        // and then cleared.
        return if (complete || options.isEmpty()) this else copy(
            text = "$text\n\nPilihan yang terbaca (label atau isi mungkin belum utuh):\n${options.joinToString("\n") { "${it.label}. ${it.text}" }}",
            options = emptyList()
        )
    }
}
