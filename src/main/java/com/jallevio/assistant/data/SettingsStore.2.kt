package com.jallevio.assistant.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore per process for this file name.
 */
private val Context.visionSettings by preferencesDataStore(name = "vision_settings")
