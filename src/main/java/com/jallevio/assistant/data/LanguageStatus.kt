package com.jallevio.assistant.data

data class LanguageStatus(
    val ready: Boolean = false,
    val official: Boolean = false,
    val attested: Boolean = false,
    val legacy: Boolean = false,
    val corrupt: Boolean = false,
    val needsUnmeteredConfirmation: Boolean = false,
    val interrupted: Boolean = false,
    val downloadedBytes: Long? = null,
    val resumable: Boolean = false,
    val removable: Boolean = false,
    val downloadable: Boolean = false,
)
