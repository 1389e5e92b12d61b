/*
 * Persists Settings as one JSON string in a Preferences DataStore and exposes them as a Flow.
 * Reads and writes both decode the stored string and pass it through ProviderProfiles.sync, so
 * observers and update see the same normalized view.
 */
package com.jallevio.assistant.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.jallevio.assistant.domain.ProviderProfiles
import com.jallevio.assistant.domain.Settings
import com.jallevio.assistant.domain.SettingsCodec
import com.jallevio.assistant.domain.appJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore named vision_settings, which every SettingsStore instance
 * shares.
 */
private val Context.visionSettings by preferencesDataStore(name = "vision_settings")

class SettingsStore(private val context: Context) {
    private val record = stringPreferencesKey("settings_v1")
    val flow: Flow<Settings> = context.visionSettings.data.map { preferences ->
        ProviderProfiles.sync(SettingsCodec.decode(preferences[record]))
    }

    // Decodes the stored record, applies the change and writes it back as JSON.
    suspend fun update(block: (Settings) -> Settings) {
        // edit runs the read-modify-write as one serialized transaction, so concurrent updates do
        // not overwrite each other.
        context.visionSettings.edit { preferences ->
            val current = ProviderProfiles.sync(SettingsCodec.decode(preferences[record]))
            preferences[record] = appJson.encodeToString(Settings.serializer(), ProviderProfiles.sync(block(current)))
        }
    }
}
