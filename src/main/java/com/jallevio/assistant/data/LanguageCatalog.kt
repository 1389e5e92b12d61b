package com.jallevio.assistant.data

import kotlinx.serialization.Serializable

/** The parsed language catalog document: a revision tag and the available language packs. */
@Serializable
data class LanguageCatalog(
    val revision: String,
    val languages: List<LanguagePack>,
)
