/*
 * Turns pasted text into a list of trimmed, distinct, non-blank keys, allowing 1 to 20 keys made
 * only of printable ASCII without spaces.
 */
package com.jallevio.assistant.domain

/** Parses a one-key-per-line list without exposing keys in error messages. */
object GeminiKeys {
    const val MAX_KEYS = 20

    fun parse(value: String): List<String> {
        val keys = value.lineSequence().map(String::trim).filter(String::isNotEmpty).distinct().toList()
        require(keys.isNotEmpty()) { "Masukkan minimal satu API key Gemini." }
        require(keys.size <= MAX_KEYS) { "Maksimal $MAX_KEYS API key Gemini per profil." }
        // Codes 33–126 exclude spaces and control characters, and the message names no key.
        require(keys.all { it.all { char -> char.code in 33..126 } }) {
            "Format API key tidak valid. Gunakan satu key per baris tanpa spasi di dalam key."
        }
        return keys
    }
}
