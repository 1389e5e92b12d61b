package com.jallevio.assistant.data

import android.content.Context
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

object MlKitModels {
    /**
     * Asks Play services whether the recognizer's modules are present; any failure other than
     * cancellation is reported as false, while a CancellationException is rethrown so coroutine
     * cancellation still propagates.
     */
    suspend fun ready(context: Context, recognizer: TextRecognizer): Boolean = try {
        ModuleInstall.getClient(context).areModulesAvailable(recognizer).await().areModulesAvailable()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    /**
     * Builds a Japanese or default Latin recognizer, asks Play services to install its modules and
     * suspends until install ends, sending progress as a 0–1 fraction, and closes the recognizer
     * on every outcome.
     */
    suspend fun install(context: Context, japanese: Boolean, progress: (Float) -> Unit) {
        val recognizer = TextRecognition.getClient(
            if (japanese) JapaneseTextRecognizerOptions.Builder().build()
            else TextRecognizerOptions.DEFAULT_OPTIONS
        )
        val client = ModuleInstall.getClient(context)
        try {
            // The limit is 5 × 60,000 = 300,000 ms; when it expires the suspension is cancelled,
            // which runs the invokeOnCancellation cleanup below.
            withTimeout(5 * 60_000L) {
                suspendCancellableCoroutine<Unit> { continuation ->
                lateinit var listener: InstallStatusListener
                // Declared lateinit first so the lambda can refer to itself when unregistering.
                listener = InstallStatusListener { state ->
                    state.progressInfo?.let { progressInfo ->
                        progress(
                            if (progressInfo.totalBytesToDownload > 0) {
                                (progressInfo.bytesDownloaded.toFloat() /
                                    progressInfo.totalBytesToDownload).coerceIn(0f, 1f)
                            } else 0f
                        )
                    }
                    // For example, 30 of 60 bytes downloaded reports 0.5; an unknown total of 0
                    // reports 0 rather than dividing by zero.
                    when (state.installState) {
                        ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED -> {
                            client.unregisterListener(listener)
                            // Several callbacks may try to finish this continuation, and resuming
                            // it twice would throw, so each path checks isActive first.
                            if (continuation.isActive) continuation.resume(Unit)
                        }
                        ModuleInstallStatusUpdate.InstallState.STATE_FAILED,
                        ModuleInstallStatusUpdate.InstallState.STATE_CANCELED -> {
                            client.unregisterListener(listener)
                            if (continuation.isActive) continuation.resumeWithException(
                                IllegalStateException("Model ML Kit belum terpasang. Periksa Google Play services dan jaringan.")
                            )
                        }
                        else -> Unit
                    }
                }
                // Removes the listener if the timeout or the caller cancels before any terminal
                // state arrives.
                continuation.invokeOnCancellation { client.unregisterListener(listener) }
                client.installModules(
                    ModuleInstallRequest.newBuilder().addApi(recognizer).setListener(listener).build()
                ).addOnSuccessListener { response ->
                    if (response.areModulesAlreadyInstalled()) {
                        client.unregisterListener(listener)
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                }.addOnFailureListener {
                    // Covers a rejected install request, which is separate from a later
                    // STATE_FAILED update.
                    client.unregisterListener(listener)
                    if (continuation.isActive) continuation.resumeWithException(
                        IllegalStateException("Google Play services tidak dapat memasang model. Gunakan Tesseract atau Aster Full.")
                    )
                }
                }
                // A completed install is confirmed with a second availability query; a false
                // result or a failed query both end in this exception.
                if (!ready(context, recognizer)) {
                    throw IllegalStateException("Google belum melaporkan model siap. Coba periksa kembali.")
                }
            }
            // Reported only once installation and the readiness check have both succeeded.
            progress(1f)
        } finally {
            recognizer.close()
        }
    }
}
