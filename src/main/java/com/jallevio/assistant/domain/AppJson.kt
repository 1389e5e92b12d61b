package com.jallevio.assistant.domain

import kotlinx.serialization.json.Json

/**
 * The one Json used for stored settings, history export and provider traffic. Unknown keys (old
 * stored settings, extra provider fields) are ignored; defaults are written so a stored record
 * always carries every field SettingsCodec checks.
 */
val appJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
