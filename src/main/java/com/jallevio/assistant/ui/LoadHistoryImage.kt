/*
 * Loads a history entry's screenshot as a Bitmap, first resolving its reference through the
 * repository's safeFile.
 */
package com.jallevio.assistant.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.jallevio.assistant.data.HistoryEntry

import java.io.File

/**
 * Returns null in four cases: the entry has no screenshot reference, safeFile returns null, the
 * path is not a regular file, or decoding fails.
 */
suspend fun loadHistoryImage(entry: HistoryEntry, vm: StudyViewModel): Bitmap? =
    entry.screenshotReference?.let { vm.repository.safeFile(it)?.takeIf(File::isFile)?.let { f -> BitmapFactory.decodeFile(f.path) } }
