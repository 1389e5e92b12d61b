/*
 * Turns a failed provider HTTP response into a ProviderException with an Indonesian message, a
 * retry flag and an optional retry delay. error checks the body for quota wording before the
 * status, so a quota failure gets the quota message and is never retried. retryDelay reads
 * Retry-After as seconds or as an HTTP date. backoff gives an exponential delay.
 */
package com.jallevio.assistant.data

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object HttpPolicy {
    fun error(status: Int, body: String, retryAfter: String? = null, provider: String = "Custom Provider"): ProviderException {
        // The match ignores case: "insufficient" with "quota" or "balance", or "quota_exceeded"
        // alone, counts as a quota failure.
        val quota = (body.contains("insufficient", true) && (body.contains("quota", true) || body.contains("balance", true))) || body.contains("quota_exceeded", true)
        val message = when {
            quota -> "Saldo atau kuota $provider tidak mencukupi."
            status == 401 -> "API key tidak valid atau telah dicabut (401)."
            status == 403 -> "Akses model atau permintaan ditolak $provider (403). Periksa izin token dan jaringan."
            status == 404 -> "Endpoint atau model tidak tersedia (404)."
            status == 429 -> "Batas permintaan tercapai (429). Tunggu sebelum mencoba lagi."
            status in 500..599 -> "Server $provider atau upstream mengalami gangguan ($status)."
            else -> "Permintaan $provider gagal ($status). Periksa konfigurasi dan isi soal."
        }
        return ProviderException(status, message, retryable = !quota && (status == 429 || status in 500..599), retryAfterMs = retryDelay(retryAfter))
    }
    fun retryDelay(header: String?, now: Long = System.currentTimeMillis()): Long? {
        val raw = header?.trim() ?: return null
        // Seconds are clamped to [0, Long.MAX_VALUE / 1000] so multiplying by 1000 cannot
        // overflow. For example, "120" gives 120000 ms and "-5" gives 0.
        raw.toLongOrNull()?.let { return it.coerceIn(0, Long.MAX_VALUE / 1000) * 1_000 }
        return try {
            (ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - now).coerceAtLeast(0)
        } catch (e: Exception) {
            null
        }
    }
    /**
     * attempt is clamped to 0..5, so the delay doubles from 1000 ms up to 32000 ms. For example,
     * attempt 3 gives 8000 ms.
     */
    fun backoff(attempt: Int): Long = (1_000L shl attempt.coerceIn(0, 5))
}
