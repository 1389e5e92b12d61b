/*
 * Checks Gemini model IDs and picks one default from a model list, preferring stable flash models
 * with the highest version.
 */
package com.jallevio.assistant.domain

/** Validates Gemini model IDs and picks a default text model from a model list. */
object GeminiModels {

    /** Strips an optional `models/` prefix and checks the Gemini API ID format. */
    fun normalize(value: String): String {
        val identifier = value.trim().removePrefix("models/")
        require(identifier.startsWith("gemini-") && identifier.matches(Regex("[A-Za-z0-9._-]{1,120}"))) {
            "Nama model Gemini tidak valid. Gunakan ID dari daftar model API."
        }
        return identifier
    }

    /**
     * The keyword exclusion runs on the raw id, case-insensitively, once normalize has accepted
     * it.
     */
    fun eligible(id: String): Boolean =
        runCatching { normalize(id) }.isSuccess &&
            id.contains(Regex("image|tts|audio|live|embedding|robotic|computer-use|deep-research", RegexOption.IGNORE_CASE)).not()

    fun choose(models: List<AIModel>): String {
        val usable = models
            .filter { eligible(it.id) }
        require(usable.isNotEmpty()) {
            "Tidak ada model Gemini generateContent untuk analisis teks pada daftar API. Pilih model manual atau periksa akun."
        }

        // Lower is preferred: non-lite flash scores 0, flash-lite 1 and others 2, plus 4 for
        // preview-like names, so gemini-2.5-flash-lite-preview scores 5.
        fun tier(id: String): Int {
            val preview = id.contains(Regex("preview|experimental|(^|-)exp($|-)|latest", RegexOption.IGNORE_CASE))
            val flash = id.contains("flash") && !id.contains("lite")
            return (if (preview) 4 else 0) + (if (flash) 0 else if (id.contains("flash")) 1 else 2)
        }

        // Major times 1000 plus minor: gemini-2.5-flash gives 2005 and gemini-1.10 gives 1010,
        // while no match gives 0.
        fun version(id: String): Int = Regex("gemini-(\\d+)(?:[.-](\\d+))?")
            .find(id)
            ?.let { 1_000 * it.groupValues[1].toInt() + (it.groupValues[2].toIntOrNull() ?: 0) }
            ?: 0

        // Within a tier the higher version wins, and after that the alphabetically first id.
        return usable
            .sortedWith(compareBy<AIModel> { tier(it.id) }.thenByDescending { version(it.id) }.thenBy { it.id })
            .first()
            .id
    }
}
