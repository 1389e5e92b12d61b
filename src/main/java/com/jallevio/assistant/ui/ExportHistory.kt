package com.jallevio.assistant.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Serializes the local repository and writes it to the chosen document (off the main thread). */
internal suspend fun exportHistory(
    vm: StudyViewModel,
    context: Context,
    uri: Uri,
    exportMessage: MutableState<String?>,
) {
    try {
        val json = vm.repository.export()
        // Only the write moves to the IO dispatcher. export() runs on the caller's context.
        withContext(Dispatchers.IO) { writeHistoryJson(context, uri, json) }
        exportMessage.value = "Riwayat berhasil diekspor. Tidak berisi API key atau screenshot."
    } catch (e: Exception) {
        exportMessage.value = "Ekspor gagal. Pilih lokasi lain."
    }
}
