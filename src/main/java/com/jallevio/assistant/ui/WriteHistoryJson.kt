package com.jallevio.assistant.ui

import android.content.Context
import android.net.Uri

/** Writes the export JSON into the chosen document. */
internal fun writeHistoryJson(context: Context, uri: Uri, json: String) {
    // A null stream from the resolver becomes an exception, so the caller reports a failed export.
    context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
        ?: error("unavailable")
}
