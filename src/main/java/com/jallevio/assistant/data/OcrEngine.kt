/*
 * Runs OCR on a bitmap and turns the recognized lines into parsed questions, editable text,
 * formula results and user notices. Each call is serialized by a mutex, hashes the pixels plus
 * settings into a cache key, and returns a cached result on a hit. Otherwise it reads with ML Kit
 * recognizers or falls back to Tesseract, and may run a second pass on a rescaled, recolored copy.
 * Formula regions inside parsed questions are read when the math package is present, and
 * recognizers are closed after every uncached run.
 */
package com.jallevio.assistant.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.util.LruCache
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.jallevio.assistant.domain.Box
import com.jallevio.assistant.domain.FormulaResult
import com.jallevio.assistant.domain.FormulaSupport
import com.jallevio.assistant.domain.OcrLayout
import com.jallevio.assistant.domain.OcrLine
import com.jallevio.assistant.domain.OcrProfile
import com.jallevio.assistant.domain.OcrQuality
import com.jallevio.assistant.domain.OcrSpan
import com.jallevio.assistant.domain.QuestionParser
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class OcrEngine(private val context: Context? = null) {
    /**
     * These three helpers are created on first use and stay null when no Context was given, so
     * formula reading and asset checks are then skipped.
     */
    private val formula by lazy { context?.let(::FormulaOcrEngine) }
    private val multilingual by lazy { context?.let(::TesseractOcrEngine) }
    private val assets by lazy { context?.let(::OcrModelAssets) }
    /**
     * Holds at most three results, keyed by the hex SHA-256 digest built in recognize, and evicts
     * the least recently used.
     */
    private val cache = LruCache<String, OcrResult>(3)
    /**
     * Allows only one recognition at a time, so cache lookups, inserts and recognizer use never
     * overlap.
     */
    private val gate = Mutex()

    suspend fun recognize(
        bitmap: Bitmap,
        profile: OcrProfile = OcrProfile.AUTO,
        enhance: Boolean = true,
        language: String = "ind",
        readFormulas: Boolean = true,
    ): OcrResult = gate.withLock {
        withContext(Dispatchers.Default) {
            require(!bitmap.isRecycled) { "Gambar sudah dilepas. Impor ulang screenshot." }
            val digest = MessageDigest.getInstance("SHA-256")
            // One row buffer and one byte buffer are reused for every row, so hashing needs only
            // width-sized memory rather than a copy of the whole image.
            val row = IntArray(bitmap.width)
            val bytes = ByteBuffer.allocate(bitmap.width * Int.SIZE_BYTES)
            repeat(bitmap.height) { y ->
                ensureActive()
                bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
                (bytes as Buffer).clear()
                // The int view writes into the byte buffer's backing array, and the clear before
                // it resets position so each row starts at offset zero.
                bytes.asIntBuffer().put(row)
                digest.update(bytes.array())
            }
            // The cache key covers the pixels and every setting that changes the result.
            digest.update("${bitmap.width}x${bitmap.height}:$profile:$enhance:$language:$readFormulas:${assets?.mathAvailable()}:109".toByteArray())
            // A cache hit returns before any recognizer is created, so nothing needs closing on
            // that path.
            val key = digest.digest().joinToString("") { "%02x".format(it) }; cache[key]?.let { return@withContext it }
            val notices = mutableListOf<String>()
            // AUTO tries both Latin and Japanese clients, and the better output wins; TESSERACT
            // creates no ML Kit client.
            val recognizers = when (profile) {
                OcrProfile.AUTO -> listOf(
                    TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS),
                    TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build()),
                )
                OcrProfile.LATIN -> listOf(TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS))
                OcrProfile.JAPANESE -> listOf(TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build()))
                OcrProfile.TESSERACT -> emptyList()
            }
            try {
                // Without a Context the readiness check yields null, which is not false, so every
                // recognizer is kept.
                val ready = recognizers.filter { recognizer -> context?.let { MlKitModels.ready(it, recognizer) } != false }
                if (ready.size < recognizers.size) notices += "Model ML Kit belum siap. Pasang model Latin/Jepang di Pengaturan. Tesseract Indonesia/Inggris tetap dapat digunakan offline."
                // Reads the image and maps its boxes back onto the original bitmap using the given scale.
                suspend fun process(image: Bitmap, sx: Float, sy: Float): List<OcrLine> {
                    // When several recognizers run, OcrQuality.choose keeps the better of the
                    // previous best and each new ordered result.
                    var best = emptyList<OcrLine>()
                    // Tesseract is used when the profile asks for it or when no ML Kit model is
                    // ready.
                    if (profile != OcrProfile.TESSERACT && ready.isNotEmpty()) {
                        ready.forEach { recognizer ->
                            ensureActive()
                            val visionText = read(recognizer, image)
                            val lines = visionText.textBlocks.flatMap { block -> block.lines.mapNotNull { line ->
                                val raw = line.boundingBox ?: return@mapNotNull null
                                // The cursor makes repeated words map to successive positions; in
                                // "2 + 2" the second "2" is found at index 4, not 0. Elements
                                // whose text is not found, or that lack a box, are dropped.
                                var cursor = 0
                                val spans = line.elements.mapNotNull { item ->
                                    val index = line.text.indexOf(item.text, cursor); val frame = item.boundingBox
                                    if (index < 0 || frame == null) null else OcrSpan(index, (index + item.text.length).also { cursor = it }, frame.toBox(sx, sy, bitmap))
                                }
                                // Lines without a bounding box are skipped entirely.
                                OcrLine(line.text, raw.toBox(sx, sy, bitmap), spans)
                            } }
                            best = OcrQuality.choose(best, OcrLayout.order(lines, bitmap.width))
                        }
                    } else {
                        require(profile != OcrProfile.JAPANESE || assets?.available("jpn") == true) { "Unduh model Jepang ML Kit atau paket jpn di Pengaturan." }
                        // Tesseract boxes are divided by the scale to return to original
                        // coordinates, but unlike toBox they are not clamped to the bitmap.
                        best = checkNotNull(multilingual) { "OCR bahasa tambahan memerlukan konteks Android." }.recognize(
                            image,
                            if (profile == OcrProfile.JAPANESE) "jpn" else language,
                        ).map { it.copy(box = Box(it.box.left / sx, it.box.top / sy, it.box.right / sx, it.box.bottom / sy)) }
                    }
                    return best
                }
                // The first pass always reads the original bitmap at scale 1.
                var lines = process(bitmap, 1f, 1f)
                val parsed = QuestionParser().parse(lines)
                // With an even count this takes the upper middle height, and with no lines it is
                // 0, which prepare treats as no upscale.
                val heights = lines.map { it.box.height }.sorted(); val median = heights.getOrNull(heights.size / 2) ?: 0f
                var sum = 0L; var samples = 0
                // Samples roughly a 32 by 32 grid. For a 1080x2400 image the steps are 33 and 75,
                // giving 33 by 32 samples. Each sample scores red*3+green*6+blue, at most 2550.
                for (y in 0 until bitmap.height step maxOf(1, bitmap.height / 32)) for (x in 0 until bitmap.width step maxOf(1, bitmap.width / 32)) { val p = bitmap.getPixel(x, y); sum += Color.red(p) * 3 + Color.green(p) * 6 + Color.blue(p); samples++ }
                // A mid gray of 128 scores 1280, so it is not dark; a second pass on a copy from
                // prepare follows if enhance is set and text is small, dark or unparsed, and that
                // copy is recycled afterward.
                val dark = sum / samples.coerceAtLeast(1) < 1100
                // Small text, dark screens or unparsed choices get a second pass on a prepared copy.
                if (enhance && (median < 22f || dark || parsed.none { it.complete })) prepare(bitmap, median, dark).let { processed ->
                    try { lines = OcrQuality.choose(lines, process(processed, processed.width.toFloat() / bitmap.width, processed.height.toFloat() / bitmap.height)) } finally { processed.recycle() }
                }
                val text = lines.joinToString("\n") { it.text }
                if (Regex("[√∫∑²³⁰⁴⁵⁶⁷⁸⁹]|\\d\\s*[-+×÷=/]\\s*\\d|[xy]\\s*[=^]", RegexOption.IGNORE_CASE).containsMatchIn(text)) notices += "Periksa rumus: OCR teks dapat keliru membaca pangkat, pecahan bertingkat, akar, dan diagram. Gunakan Pilih area rumus, bandingkan pratinjau dengan gambar, lalu koreksi sebelum analisis."
                // Notice is only added when some lines were read but no parsed question is
                // complete.
                if (lines.isNotEmpty() && QuestionParser().parse(lines).none { it.complete }) notices += "Pilihan belum terpisah lengkap. Periksa teks OCR; soal uraian tetap dapat dianalisis."
                var questions = QuestionParser().parse(lines)
                val formulas = mutableListOf<FormulaResult>()
                // Formula regions are read only with a Context and the math package installed.
                if (readFormulas && formula != null && assets?.mathAvailable() == true) FormulaSupport.candidates(lines, bitmap.width, bitmap.height).forEach { region ->
                    ensureActive()
                    // A region's center must fall inside a question box; regions outside every box
                    // are ignored.
                    val x = (region.left + region.right) / 2f; val y = (region.top + region.bottom) / 2f
                    val index = questions.indexOfFirst { item -> item.box?.let { x in it.left..it.right && y in it.top..it.bottom } == true }
                    // Cancellation is rethrown so the coroutine stops, and any other failure only
                    // adds a notice and keeps the remaining regions going.
                    if (index >= 0) try { formula!!.recognize(bitmap, region).copy(questionId = questions[index].id).let { result -> formulas += result; questions = questions.mapIndexed { i, item -> if (i == index) FormulaSupport.attach(item, result) else item } } } catch (canceled: CancellationException) { throw canceled } catch (error: Exception) { notices += "Rumus otomatis belum terbaca. Gunakan Pilih area rumus untuk membaca satu rumus secara lokal." }
                }
                if (readFormulas && assets?.mathAvailable() == false) notices += "Paket rumus opsional belum terpasang. Unduh di Pengaturan untuk membaca pecahan, akar dan LaTeX offline."
                // With formulas, the text is rebuilt from the questions so the attached formula
                // content appears; otherwise the raw OCR lines are kept.
                val editable = if (formulas.isEmpty()) text else questions.joinToString("\n\n") { question -> "${question.id}. ${question.text}${question.options.joinToString("") { "\n${it.label}. ${it.text}" }}" }
                if (formulas.isNotEmpty()) notices += "${formulas.size} rumus dibaca lokal dengan RapidLaTeXOCR. Periksa LaTeX sebelum analisis."
                // Duplicate notices, such as the formula failure repeated per region, are
                // collapsed before the result is cached.
                OcrResult(questions, editable, key, notices.distinct(), formulas).also { cache.put(key, it) }
            } finally { recognizers.forEach(TextRecognizer::close) }
        }
    }

    private suspend fun read(recognizer: TextRecognizer, bitmap: Bitmap): Text {
        // Rotation is given as 0, so the bitmap is read upright as stored.
        val task = recognizer.process(InputImage.fromBitmap(bitmap, 0))
        try {
            return task.await()
        } finally {
            // Let an interrupted recognition finish before the recognizer can be closed.
            if (!task.isComplete) withContext(NonCancellable) { try { task.await() } catch (error: Exception) { } }
        }
    }

    /**
     * Maps a box from the scaled image back by dividing by the scale, then clamps it to the
     * original bitmap's bounds.
     */
    private fun Rect.toBox(sx: Float, sy: Float, bitmap: Bitmap) = Box((left / sx).coerceAtLeast(0f), (top / sy).coerceAtLeast(0f), (right / sx).coerceAtMost(bitmap.width.toFloat()), (bottom / sy).coerceAtMost(bitmap.height.toFloat()))

    private fun prepare(bitmap: Bitmap, median: Float, dark: Boolean): Bitmap {
        // A median of 13 gives upscale min(26/13, 2) = 2. The memory cap limits output to about
        // eight million pixels; a 4000x2000 image gives sqrt(1) = 1.
        val upscale = if (median in 1f..21f) minOf(26f / median, 2f) else 1f; val memory = sqrt(8_000_000f / (bitmap.width.toFloat() * bitmap.height))
        // The smallest of upscale, the size cap and the memory cap wins; for that 4000x2000 image
        // 3000/4000 = 0.75 is the scale.
        val scale = minOf(upscale, 3000f / maxOf(bitmap.width, bitmap.height), memory).coerceAtLeast(0.1f)
        val target = Bitmap.createBitmap((bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Dark images are inverted so the text ends up dark on a light background.
        val contrast = if (dark) -1.15f else 1.15f; val offset = if (dark) 274f else -19f
        // After graying, normal images map 0 to -19, clamped to 0, and 255 to about 274, clamped
        // to 255. Dark images map 0 to 274, clamped to 255, and 255 to about -19, clamped to 0.
        val matrix = ColorMatrix().apply { setSaturation(0f); postConcat(ColorMatrix(floatArrayOf(contrast,0f,0f,0f,offset,0f,contrast,0f,0f,offset,0f,0f,contrast,0f,offset,0f,0f,0f,1f,0f))) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(matrix) }
        // Drawing into the target rect resizes and filters in one step, leaving the source bitmap
        // unchanged.
        Canvas(target).drawBitmap(bitmap, null, Rect(0, 0, target.width, target.height), paint)
        return target
    }

    /**
     * Empties the cache so the next call recomputes even for an identical image and settings.
     */
    fun clear() = cache.evictAll()
}
