/*
 * Turns a selected region of a bitmap into a LaTeX string by running three ONNX models in turn.
 * recognize crops and shrinks the region, converts it to contrast-stretched grayscale padded to
 * multiples of 32, and then searches for an input size using the image_resizer model, which
 * predicts a width bucket. The encoder runs once on that image. The decoder then adds one token at
 * a time until it emits the end token. Token ids are mapped back to text through the vocabulary
 * from tokenizer.json. A mutex lets only one recognition run at a time, and each model session is
 * opened and closed within the call.
 */
package com.jallevio.assistant.data

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import com.jallevio.assistant.domain.Box
import com.jallevio.assistant.domain.FormulaResult
import com.jallevio.assistant.domain.FormulaSupport
import com.jallevio.assistant.domain.appJson
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class FormulaOcrEngine(context: Context) {
  private val assets = OcrModelAssets(context.applicationContext)
  /**
   * Later callers of recognize suspend here until the running recognition finishes, including its
   * cleanup in the finally block.
   */
  private val gate = Mutex()
  private val environment: OrtEnvironment by lazy { OrtEnvironment.getEnvironment() }
  /**
   * Inverts model.vocab from token→id into id→token; if two tokens share an id, toMap keeps the
   * last one. It is parsed on first use, which happens after decoding.
   */
  private val vocabulary: Map<Int, String> by lazy {
    val tokenizer = appJson.parseToJsonElement(assets.mathPath("tokenizer.json").readText())
    tokenizer.jsonObject.getValue("model").jsonObject.getValue("vocab").jsonObject
      .map { (token, id) -> id.jsonPrimitive.int to token }.toMap()
  }

  suspend fun recognize(image: Bitmap, requested: Box): FormulaResult = gate.withLock {
    withContext(Dispatchers.Default) {
      val started = SystemClock.elapsedRealtime()
      // A null from FormulaSupport.crop is turned into an IllegalArgumentException for the caller.
      val box = FormulaSupport.crop(requested, image.width, image.height)
        ?: throw IllegalArgumentException("Pilih area rumus minimal 8 × 8 piksel.")
      ensureActive()
      val requestedCrop = Bitmap.createBitmap(image, box.left.toInt(), box.top.toInt(), box.width.toInt(), box.height.toInt())
      val crop = Images.resize(requestedCrop, 1400)
      // Bitmap.createBitmap can return the caller's own image, which must not be recycled, so the
      // intermediate crop is freed only when it is neither that image nor the bitmap still in use.
      if (crop !== requestedCrop && requestedCrop !== image) requestedCrop.recycle()
      try {
        val rectified = padImageForDimensionTokens(gray(crop))
        val minmax = normalizedMinMax(rectified)
        var ratio = 1f
        var targetWidth = minmax.width
        var targetHeight = minmax.height
        var resized = minmax
        session("image_resizer.onnx").use { resizer ->
          // At most 10 passes; stops once the predicted width matches the prepared image.
          for (attempt in 0 until 10) {
            ensureActive()
            // targetHeight is reused across passes, so each ratio compounds. The resize below
            // always starts from minmax, not from the previous pass.
            targetHeight = (targetHeight * ratio).toInt().coerceIn(1, 2_048)
            resized = padImageForDimensionTokens(normalizedMinMax(resize(minmax, targetWidth, targetHeight)))
            val predictedBucket = tensor(resized).use { input ->
              resizer.run(mapOf("input" to input)).use { output ->
                val values = (output[0] as OnnxTensor).floatBuffer
                argmax(values, 0)
              }
            }
            // Bucket b becomes width (b+1)*32, clamped to 32..672; for example, bucket 9 gives
            // 320. If the padded result is 320 wide, the loop stops. Otherwise, with a current
            // width of 256, ratio becomes 1.25 and the height grows by that factor on the next
            // pass.
            targetWidth = ((predictedBucket + 1) * 32).coerceIn(32, 672)
            if (targetWidth == resized.width) break
            ratio = targetWidth.toFloat() / resized.width
          }
        }
        val encoded = session("encoder.onnx").use { encoder ->
          tensor(resized).use { input ->
            encoder.run(mapOf("input" to input)).use { output ->
              val tensor = output[0] as OnnxTensor
              val values = tensor.floatBuffer
              val copy = FloatArray(values.remaining())
              values.get(copy)
              // The encoder's output tensor is closed when its Result leaves use, so its values
              // are copied into a new tensor that outlives the encoder session.
              OnnxTensor.createTensor(environment, FloatBuffer.wrap(copy), tensor.info.shape)
            }
          }
        }
        encoded.use { context ->
          session("decoder.onnx").use { decoder ->
            val tokens = mutableListOf(1L)
            var complete = false
            // The decoder reruns over the whole prefix each step, with an all-true mask. Once
            // complete, the remaining iterations only check for cancellation.
            repeat(256) {
              ensureActive()
              if (complete) return@repeat
              OnnxTensor.createTensor(
                environment,
                arrayOf(tokens.toLongArray()),
              ).use { tokenTensor ->
                OnnxTensor.createTensor(environment, arrayOf(BooleanArray(tokens.size) { true })).use { maskTensor ->
                  decoder.run(mapOf("x" to tokenTensor, "mask" to maskTensor, "context" to context)).use { output ->
                    val logits = output[0] as OnnxTensor
                    val vocabularySize = logits.info.shape.last().toInt()
                    // The logits hold one row per position, so the last row starts at (tokens.size
                    // - 1) * vocabularySize; with 3 tokens and a vocabulary of 1000, it starts at
                    // 2000.
                    val next = argmax(logits.floatBuffer, (tokens.size - 1) * vocabularySize, vocabularySize)
                    if (next == 2) complete = true else tokens.add(next.toLong())
                  }
                }
              }
            }
            // Reached when 256 steps pass without the end token.
            if (!complete) throw IllegalArgumentException("Rumus terlalu panjang atau belum terbaca utuh. Pilih area yang lebih kecil.")
            ensureActive()
            // The start token is dropped, ids missing from the vocabulary become [UNK], and Ġ
            // becomes a space before validation.
            val latex = tokens.drop(1).joinToString("") { vocabulary[it.toInt()] ?: "[UNK]" }.replace("Ġ", " ")
              .let(FormulaSupport::validate)
            FormulaResult(latex, box, SystemClock.elapsedRealtime() - started)
          }
        }
      } finally {
        if (crop !== image) crop.recycle()
      }
    }
  }

  /**
   * The returned session is not closed here; every caller wraps it in use.
   */
  private fun session(name: String): OrtSession =
    OrtSession.SessionOptions().use { options ->
      options.setIntraOpNumThreads(2)
      options.setInterOpNumThreads(1)
      options.setMemoryPatternOptimization(false)
      options.setCPUArenaAllocator(false)
      environment.createSession(assets.mathPath(name).path, options)
    }

  private data class Gray(val width: Int, val height: Int, val data: IntArray)

  private fun gray(image: Bitmap): Gray {
    val pixels = IntArray(image.width * image.height)
    image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
    /**
     * Pixels are weighted as 0.299 R + 0.587 G + 0.114 B and blended over white by alpha. A fully
     * transparent pixel gives 255, and opaque pure red gives 76.
     */
    return Gray(image.width, image.height, pixels.map { color ->
      val alpha = Color.alpha(color) / 255f
      val value = (0.299f * Color.red(color) + 0.587f * Color.green(color) +
        0.114f * Color.blue(color)) * alpha + 255f * (1f - alpha)
      value.roundToInt().coerceIn(0, 255)
    }.toIntArray())
  }

  // Stretches the contrast to the full 0..255 range, makes the strokes dark on a light background,
  // crops to the bounds of the dark pixels and pads that crop with white to multiples of 32.
  private fun padImageForDimensionTokens(input: Gray): Gray {
    val minimum = input.data.minOrNull() ?: 0
    val maximum = input.data.maxOrNull() ?: 0
    // An empty image has minimum and maximum 0, so it also fails here.
    if (maximum - minimum < 4) throw IllegalArgumentException("Area rumus kosong atau kontras terlalu rendah.")
    var pixels = IntArray(input.data.size) { index ->
      (((input.data[index] - minimum) * 255f) / (maximum - minimum)).toInt().coerceIn(0, 255)
    }
    // If the mean is below 128, the image is inverted so that the strokes end up dark.
    if (pixels.average() < 128.0) pixels = IntArray(pixels.size) { index -> 255 - pixels[index] }

    var left = input.width
    var top = input.height
    var right = -1
    var bottom = -1
    var foreground = 0
    for (y in 0 until input.height) {
      for (x in 0 until input.width) {
        // Only pixels below 128 after stretching count as formula ink for the bounding box.
        if (pixels[y * input.width + x] < 128) {
          foreground += 1
          left = minOf(left, x)
          top = minOf(top, y)
          right = maxOf(right, x)
          bottom = maxOf(bottom, y)
        }
      }
    }
    if (foreground < 4 || right < left || bottom < top) {
      throw IllegalArgumentException("Rumus belum terlihat. Pilih ulang area gambar.")
    }

    val sourceWidth = right - left + 1
    val sourceHeight = bottom - top + 1
    // Rounds up to the next multiple of 32; for example, 70 becomes 96, and 64 stays 64.
    val paddedWidth = ((sourceWidth + 31) / 32) * 32
    val paddedHeight = ((sourceHeight + 31) / 32) * 32
    val padded = IntArray(paddedWidth * paddedHeight) { 255 }
    for (y in 0 until sourceHeight) {
      pixels.copyInto(
        destination = padded,
        destinationOffset = y * paddedWidth,
        startIndex = (top + y) * input.width + left,
        endIndex = (top + y) * input.width + left + sourceWidth,
      )
    }
    return Gray(paddedWidth, paddedHeight, padded)
  }

  private fun normalizedMinMax(input: Gray): Gray {
    // Shrinks the image to fit within 672 × 192 and never enlarges it. For example, 1344 × 96
    // becomes 672 × 48.
    val scale = minOf(1f, minOf(672f / input.width, 192f / input.height))
    val bounded = if (scale < 1f) {
      resize(input, (input.width * scale).toInt().coerceAtLeast(1), (input.height * scale).toInt().coerceAtLeast(1))
    } else {
      input
    }
    // A side under 32 is padded with white to 32, with the content kept in the top-left corner.
    if (bounded.width >= 32 && bounded.height >= 32) return bounded

    val paddedWidth = maxOf(32, bounded.width)
    val paddedHeight = maxOf(32, bounded.height)
    val padded = IntArray(paddedWidth * paddedHeight) { 255 }
    for (y in 0 until bounded.height) {
      bounded.data.copyInto(
        destination = padded,
        destinationOffset = y * paddedWidth,
        startIndex = y * bounded.width,
        endIndex = (y + 1) * bounded.width,
      )
    }
    return Gray(paddedWidth, paddedHeight, padded)
  }

  private fun resize(input: Gray, width: Int, height: Int): Gray {
    if (width == input.width && height == input.height) return input
    val source = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
    source.setPixels(IntArray(input.data.size) { input.data[it].let { v -> Color.rgb(v, v, v) } }, 0, input.width, 0, 0, input.width, input.height)
    // The filter flag is true, so scaling interpolates between pixels rather than taking the
    // nearest one.
    val scaled = Bitmap.createScaledBitmap(source, width.coerceAtLeast(1), height.coerceAtLeast(1), true)
    // The bitmap created from the Gray data and the scaled copy are both temporary; the scaled
    // copy may be the same object, so it is recycled only when distinct.
    return try { gray(scaled) } finally { if (scaled !== source) scaled.recycle(); source.recycle() }
  }

  private fun tensor(image: Gray): OnnxTensor {
    val values = FloatArray(image.data.size) { index ->
      ((image.data[index] / 255f) - 0.7931f) / 0.1738f
    }
    // The tensor shape is 1 × 1 × height × width, matching the row-major layout of the data.
    return OnnxTensor.createTensor(environment, FloatBuffer.wrap(values), longArrayOf(1, 1, image.height.toLong(), image.width.toLong()))
  }

  /**
   * Without a size, the search runs from offset to the buffer's limit. Ties keep the first index
   * because the comparison is strict.
   */
  private fun argmax(buffer: FloatBuffer, offset: Int, size: Int = buffer.limit() - offset): Int {
    var bestIndex = 0
    // If size is 0 or every value is NaN, bestValue stays at negative infinity and the check below
    // throws.
    var bestValue = Float.NEGATIVE_INFINITY
    repeat(size) { index ->
      val value = buffer.get(offset + index)
      if (value > bestValue) {
        bestValue = value
        bestIndex = index
      }
    }
    // Non-finite logits are rejected.
    if (abs(bestValue) > Float.MAX_VALUE) throw IllegalStateException("Model rumus menghasilkan keluaran tidak valid.")
    return bestIndex
  }
}
