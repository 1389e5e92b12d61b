/*
 * Saves a bitmap as JPEG at quality 88 under filesDir, creating parent folders, and returns the
 * compress result.
 */
package com.jallevio.assistant

import android.graphics.Bitmap

import java.io.File

fun StudyController.saveBitmap(bitmap: Bitmap, target: String): Boolean {
    val file = File(context.filesDir, target).also { it.parentFile?.mkdirs() }
    return file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }
}
