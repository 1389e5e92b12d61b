/*
 * Wraps a controller action: cancellation sets the status and is rethrown, other failures become a
 * message, and busy is cleared and gate unlocked every time, so callers must lock gate first.
 */
package com.jallevio.assistant

import com.jallevio.assistant.data.ProviderException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun StudyController.work(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        mutable.update { it.copy(status = "Dibatalkan") }
        throw error
    } catch (error: Exception) {
        // Provider, argument and state errors show their own text; any other exception gets one
        // fixed hint.
        val safe = when (error) {
            is ProviderException, is IllegalArgumentException, is IllegalStateException ->
                error.message ?: "Proses gagal."
            else -> "Tidak dapat memproses konten. Periksa izin, koneksi, dan gambar."
        }
        message(safe)
    } finally {
        mutable.update { it.copy(busy = false) }
        gate.unlock()
    }
}
