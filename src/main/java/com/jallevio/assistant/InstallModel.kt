/*
 * Installs an offline model pack: kind "math" goes to ocrAssets, any other kind goes to
 * MlKitModels with a Japanese flag, and both stream progress into modelProgress. Success clears
 * ocr and bumps modelRevision, and every outcome resets modelDownload.
 */
package com.jallevio.assistant

import com.jallevio.assistant.data.MlKitModels

import java.util.concurrent.CancellationException

suspend fun StudyController.installPack(kind: String) {
    try {
        if (kind == "math") ocrAssets.installMath { modelProgress.value = it }
        else MlKitModels.install(context, kind == "japanese") { modelProgress.value = it }
        ocr.clear()
        modelRevision.value += 1
        modelStatus.value = "Model siap digunakan offline."
    } catch (cancelled: CancellationException) {
        modelStatus.value = "Menunggu unduhan dihentikan. File rumus yang selesai tetap tersimpan; Google Play services dapat melanjutkan pemasangan sendiri."
        throw cancelled
    } catch (ignored: Exception) {
        modelStatus.value = "Model belum siap. Periksa jaringan, ruang penyimpanan dan Google Play services, lalu coba lagi."
    } finally {
        modelDownload.value = null
    }
}
