/*
 * Keeps OCR model files ready in the app's private storage: Tesseract language packs from a
 * catalog, and math models from a manifest, both parsed lazily from JSON assets. A file is reused
 * only when its size and hash match its entry. Otherwise a bundled asset copy is extracted, or a
 * missing file is downloaded over HTTPS through OkHttp callbacks bridged into coroutines. Every
 * write lands in a temporary file that must pass the same check before being renamed onto the
 * target, so a partial or mismatched file never takes the target's name. The extract paths are
 * synchronized on the instance, and the installers report progress as a fraction of expected
 * bytes.
 */
package com.jallevio.assistant.data

import android.content.Context
import com.jallevio.assistant.domain.appJson
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OcrModelAssets(private val context: Context) {
    /**
     * Parsed on first access, so a missing or malformed catalog asset throws at that first use
     * rather than at construction.
     */
    private val catalog by lazy {
        appJson.decodeFromString<LanguageCatalog>(context.assets.open("ocr/languages.json").bufferedReader().use { it.readText() })
    }
    /**
     * Language codes come from the asset file names with the suffix removed, for example
     * "abc.traineddata" becomes "abc"; a null listing yields an empty set.
     */
    internal val bundled by lazy {
        (context.assets.list("ocr/tessdata") ?: emptyArray()).map { it.removeSuffix(".traineddata") }.toSet()
    }
    /**
     * Redirects are disabled, so a redirected language download arrives as a non-success response
     * and is rejected in onResponse; downloadMath derives its own client that allows them.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Sorted again on every access, including each lookup by spec.
     */
    val languages: List<LanguagePack> get() = catalog.languages.sortedBy { it.label }
    val tessRoot: File get() = File(context.filesDir, "ocr/tesseract")
    /**
     * A bundled code counts as available before it has been extracted, and a downloaded file only
     * has to exist here; its hash is checked later by languagePath.
     */
    fun available(code: String) = bundled.contains(code) || File(tessRoot, "tessdata/$code.traineddata").isFile

    /**
     * Lookup by exact code; an unknown code throws IllegalArgumentException.
     */
    private fun spec(code: String) = languages.firstOrNull { it.code == code }
        ?: throw IllegalArgumentException("Paket bahasa tidak dikenal.")

    // Hashes the file as a git blob so it can be compared with the catalog's git SHA-1.
    internal fun verify(file: File, pack: LanguagePack): Boolean {
        // A size mismatch returns false before any bytes are read.
        if (file.length() != pack.bytes) return false
        val digest = MessageDigest.getInstance("SHA-1")
        // The git blob header is the text "blob", a space, the decimal size and a NUL byte; for a
        // 1000-byte pack it is "blob 1000" plus NUL, followed by the file content.
        digest.update("blob ${pack.bytes}\u0000".toByteArray())
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 40 characters compared exactly with
        // gitSha1.
        return digest.digest().joinToString("") { "%02x".format(it) } == pack.gitSha1
    }

    /**
     * The lock matters because every caller extracting the same code uses the same ".copy" temp
     * file.
     */
    @Synchronized
    fun languagePath(code: String): File {
        val pack = spec(code)
        val target = File(tessRoot, "tessdata/$code.traineddata").also { it.parentFile!!.mkdirs() }
        if (verify(target, pack)) return target
        // A code that is not bundled can only become valid through installLanguage.
        if (code !in bundled) {
            throw IllegalArgumentException("Unduh paket bahasa ${pack.label} di Pengaturan OCR terlebih dahulu.")
        }
        val temp = File(target.path + ".copy")
        try {
            context.assets.open("ocr/tessdata/$code.traineddata").use { input ->
                temp.outputStream().use { output -> input.copyTo(output) }
            }
            if (!verify(temp, pack)) throw IllegalStateException("Paket bahasa rusak. Pasang ulang aplikasi.")
            if (!temp.renameTo(target)) throw IllegalStateException("Paket bahasa gagal dipasang.")
        } finally { temp.delete() }
        return target
    }

    suspend fun installLanguage(code: String, progress: (Float) -> Unit) {
        val pack = spec(code)
        // Bundled codes are extracted on the IO dispatcher instead of downloaded, and progress
        // jumps straight to 1.
        if (code in bundled) { withContext(Dispatchers.IO) { languagePath(code) }; progress(1f); return }
        suspendCancellableCoroutine<Unit> { cont ->
            val request = Request.Builder()
                .url("https://raw.githubusercontent.com/tesseract-ocr/tessdata_fast/${catalog.revision}/$code.traineddata")
                .build()
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call; the isActive checks in both
            // callbacks keep a cancelled continuation from being resumed.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { if (cont.isActive) cont.resumeWithException(IOException("Unduhan bahasa gagal. Periksa jaringan.")) }
                override fun onResponse(call: Call, response: Response) {
                    // Runs on an OkHttp thread and does not take the instance lock that
                    // languagePath holds.
                    val target = File(tessRoot, "tessdata/$code.traineddata").also { it.parentFile!!.mkdirs() }
                    // A random temp name keeps concurrent downloads of the same code from writing
                    // into one file.
                    val temp = File(target.path + "." + UUID.randomUUID() + ".download")
                    try {
                        response.use {
                            if (!it.isSuccessful) throw IllegalStateException("Server paket bahasa menolak unduhan (${it.code}).")
                            val body = it.body ?: throw IllegalStateException("Unduhan kosong.")
                            body.byteStream().use { input ->
                                temp.outputStream().use { output ->
                                    val buffer = ByteArray(65536)
                                    var total = 0L
                                    while (true) {
                                        if (!cont.isActive) throw IOException("Dibatalkan")
                                        val n = input.read(buffer)
                                        if (n < 0) break
                                        total += n
                                        // Stops at whichever limit is lower, the catalog size or
                                        // 40,000,000 bytes.
                                        if (total > pack.bytes || total > 40_000_000) throw IllegalStateException("Ukuran paket bahasa tidak valid.")
                                        output.write(buffer, 0, n)
                                        // Called on the OkHttp thread; after 2,000,000 of
                                        // 8,000,000 bytes it reports 0.25.
                                        progress(total.toFloat() / pack.bytes)
                                    }
                                }
                            }
                        }
                        // Verification runs after the streams are closed, so the whole file is on
                        // disk.
                        if (!verify(temp, pack)) throw IllegalStateException("Checksum paket bahasa tidak cocok. Coba lagi.")
                        // The rename happens only if the caller is still waiting, so a cancelled
                        // download leaves the target untouched and the temp file is deleted in
                        // finally.
                        if (cont.isActive) {
                            if (!temp.renameTo(target)) throw IllegalStateException("Paket bahasa gagal dipasang.")
                            cont.resume(Unit)
                        }
                    } catch (e: Exception) {
                        // Also catches read errors that occur after the response started, which
                        // never reach onFailure.
                        if (cont.isActive) cont.resumeWithException(e)
                    } finally {
                        temp.delete()
                    }
                }
            })
        }
    }

    private val mathSpecs by lazy {
        appJson.decodeFromString<List<ModelSpec>>(
            context.assets.open("ocr/math-manifest.json").bufferedReader().use { it.readText() }
        )
    }

    /**
     * Math names are kept exactly as listed, without stripping any suffix.
     */
    private val bundledMath by lazy {
        (context.assets.list("ocr/math") ?: emptyArray()).toSet()
    }

    /**
     * A downloaded model passes on size alone; an empty manifest returns true.
     */
    fun mathAvailable(): Boolean = mathSpecs.all { spec ->
        spec.name in bundledMath || File(context.filesDir, "ocr/math/${spec.name}").let { it.isFile && it.length() == spec.bytes }
    }

    val mathBytes: Long get() = mathSpecs.sumOf { it.bytes }

    /**
     * Hashes only the raw bytes with SHA-256 and adds no header, unlike verify.
     */
    internal fun validMath(file: File, spec: ModelSpec): Boolean {
        if (file.length() != spec.bytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        return digest.digest().joinToString("") { "%02x".format(it) } == spec.sha256
    }

    /**
     * Models are processed one at a time in manifest order, and completed holds the bytes finished
     * so far.
     */
    suspend fun installMath(progress: (Float) -> Unit) {
        var completed = 0L
        mathSpecs.forEach { spec ->
            val target = File(context.filesDir, "ocr/math/${spec.name}")
            if (spec.name in bundledMath) {
                withContext(Dispatchers.IO) { mathPath(spec.name) }
            } else if (!withContext(Dispatchers.IO) { validMath(target, spec) }) {
                // Scales per-file progress into the overall fraction: with files of 30 and 70
                // bytes, halfway through the second gives (30 + 70 × 0.5) / 100 = 0.65.
                downloadMath(spec, target) { local -> progress((completed + spec.bytes * local) / mathBytes) }
            }
            completed += spec.bytes
            progress(completed.toFloat() / mathBytes)
        }
    }

    private suspend fun downloadMath(spec: ModelSpec, target: File, progress: (Float) -> Unit) {
        suspendCancellableCoroutine<Unit> { cont ->
            // Redirects are followed, but only to HTTPS hosts on GitHub.
            val downloadClient = client.newBuilder().followRedirects(true).followSslRedirects(true)
                .addNetworkInterceptor { chain ->
                    val url = chain.request().url
                    // Network interceptors run for every hop, so this applies to the first URL and
                    // to each redirect target.
                    if (!url.isHttps || (url.host != "github.com" && !url.host.endsWith(".githubusercontent.com"))) {
                        throw IOException("Tujuan unduhan model tidak diizinkan.")
                    }
                    chain.proceed(chain.request())
                }.build()
            val call = downloadClient.newCall(Request.Builder().url(spec.url).build())
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isActive) cont.resumeWithException(IOException("Unduhan rumus gagal. Coba lagi; file yang sudah selesai tetap tersimpan."))
                }
                override fun onResponse(call: Call, response: Response) {
                    target.parentFile!!.mkdirs()
                    val temp = File(target.path + "." + UUID.randomUUID() + ".download")
                    try {
                        response.use {
                            if (!it.isSuccessful) throw IllegalStateException("Server model menolak unduhan (${it.code}).")
                            val body = it.body ?: throw IllegalStateException("Unduhan kosong.")
                            body.byteStream().use { input ->
                                temp.outputStream().use { output ->
                                    val buffer = ByteArray(65536)
                                    var total = 0L
                                    while (true) {
                                        if (!cont.isActive) throw IOException("Dibatalkan")
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        total += read
                                        // The only size cap here is the manifest size.
                                        if (total > spec.bytes) throw IllegalStateException("Ukuran model tidak valid.")
                                        output.write(buffer, 0, read)
                                        progress(total.toFloat() / spec.bytes)
                                    }
                                }
                            }
                        }
                        if (!validMath(temp, spec)) throw IllegalStateException("Checksum model tidak cocok. Coba lagi.")
                        if (cont.isActive) {
                            if (!temp.renameTo(target)) throw IllegalStateException("Model gagal dipasang.")
                            cont.resume(Unit)
                        }
                    } catch (e: Exception) { if (cont.isActive) cont.resumeWithException(e) } finally { temp.delete() }
                }
            })
        }
    }

    /**
     * Synchronized for the same shared ".copy" temp file as languagePath.
     */
    @Synchronized
    fun mathPath(name: String): File {
        val spec = mathSpecs.firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("Model rumus tidak dikenal.")
        val target = File(context.filesDir, "ocr/math/$name").apply { parentFile!!.mkdirs() }
        if (mathPathValid(spec, target)) return target
        // A model that is not bundled has to be downloaded through installMath first.
        if (name !in bundledMath) throw IllegalArgumentException("Paket rumus belum siap atau rusak. Unduh paket rumus di Pengaturan → Pembacaan soal.")
        val temp = File(target.path + ".copy")
        try {
            context.assets.open("ocr/math/$name").use { input ->
                temp.outputStream().use { output -> input.copyTo(output) }
            }
            if (!mathPathValid(spec, temp)) throw IllegalStateException("Model rumus rusak. Pasang ulang aplikasi.")
            if (!temp.renameTo(target)) throw IllegalStateException("Model rumus gagal disiapkan.")
        } finally {
            temp.delete()
        }
        return target
    }

    /**
     * Computes the same SHA-256 check as validMath.
     */
    private fun mathPathValid(spec: ModelSpec, f: File): Boolean {
        if (f.length() != spec.bytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) } == spec.sha256
    }
}
