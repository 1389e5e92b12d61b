/*
 * Checks user-entered endpoint settings using OkHttp URL parsing; normalize throws
 * IllegalArgumentException on rejection, and isValid turns that into a boolean.
 */
package com.jallevio.assistant.domain

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Validasi Base URL kustom: hanya HTTPS tanpa kredensial, query, atau fragmen, dan bukan URL lengkap /chat/completions. */
object CustomEndpoint {
    fun normalize(value: String): String {
        val url = value.trim().toHttpUrlOrNull() ?: throw IllegalArgumentException("Isi Base URL HTTPS yang valid, misalnya https://provider.example/v1/.")
        // The host part is also scanned for '@' as a credential check beyond username and
        // password.
        require(url.isHttps && url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null && !url.toString().substringAfter("://").substringBefore('/').contains('@')) { "Base URL harus HTTPS tanpa kredensial, query, atau fragmen." }
        require(!url.encodedPath.trimEnd('/').endsWith("/chat/completions")) { "Isi Base URL, bukan URL lengkap /chat/completions." }
        // The path gets exactly one trailing slash, e.g. /v1// becomes /v1/, and an empty path
        // becomes /.
        val base = url.encodedPath.trimEnd('/') + "/"; return url.newBuilder().encodedPath(base).build().toString()
    }
    fun isValid(value: String) = runCatching { normalize(value) }.isSuccess
    /**
     * Returns the trimmed ID, which must be 1–200 characters with no whitespace or control
     * characters inside.
     */
    fun model(value: String): String { val model = value.trim(); require(model.isNotEmpty() && model.length <= 200 && model.none { it.isWhitespace() || it.isISOControl() }) { "Isi ID model dari penyedia (maksimal 200 karakter, tanpa spasi)." }; return model }
}
