package com.jallevio.assistant.data

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Metadata for one downloadable language pack, decoded from the catalog.
 */
@Serializable
data class LanguagePack(
    val code: String,
    val gitSha1: String,
    val bytes: Long,
) {
    /** Every catalog pack is a tessdata_fast file at the catalog revision (bundled ones too); the rest download from GitHub. */
    val source: String get() = "GitHub tessdata_fast"
    val sizeBytes: Long get() = bytes
    /** The catalog records no changes against upstream packs. */
    val changes: Int get() = 0

    /** Human label; curated for common codes, locale-derived otherwise. */
    val label: String
        get() = common[code] ?: run {
            // Underscores become hyphens so the code parses as a language tag, and the name is
            // rendered in Indonesian to match the curated labels.
            val derived = Locale.forLanguageTag(code.replace('_', '-')).getDisplayName(Locale.forLanguageTag("id"))
            // When the lookup only echoes the code back, ignoring case, the raw code is shown.
            derived.takeIf { !it.equals(code, ignoreCase = true) } ?: code
        }

    companion object {
        /**
         * These curated Indonesian labels take precedence over locale-derived names.
         */
        private val common = mapOf(
            "eng" to "Inggris", "ind" to "Indonesia", "jpn" to "Jepang", "jpn_vert" to "Jepang vertikal",
            "ara" to "Arab", "hin" to "Hindi", "rus" to "Rusia", "chi_sim" to "Mandarin sederhana",
            "chi_tra" to "Mandarin tradisional", "kor" to "Korea", "tha" to "Thai", "deu" to "Jerman",
            "fra" to "Prancis", "spa" to "Spanyol", "lat" to "Latin", "jav" to "Jawa", "sun" to "Sunda",
            "heb" to "Ibrani",
        )
    }
}
