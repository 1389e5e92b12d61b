/*
 * Loads images from content URIs and prepares bitmaps for upload as JPEG data URLs. decode limits
 * the longest side to 2200 px while decoding. resize scales a bitmap down while keeping its aspect
 * ratio. dataUrl shrinks the image to at most 1400 px, compresses it and Base64-encodes the bytes.
 */
package com.jallevio.assistant.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Images {
    suspend fun decode(context: Context, uri: Uri): Bitmap = withContext(Dispatchers.IO) {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val scale = min(1f, 2200f / max(info.size.width, info.size.height))
            decoder.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1), (info.size.height * scale).toInt().coerceAtLeast(1))
            // A software allocator gives a bitmap whose pixels can be read, unlike a hardware
            // bitmap.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }
    fun resize(bitmap: Bitmap, max: Int = 2200): Bitmap {
        val scale = min(1f, max / kotlin.math.max(bitmap.width, bitmap.height).toFloat())
        // When no scaling is needed, the same instance is returned, not a copy.
        return if (scale == 1f) bitmap else Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }
    fun dataUrl(bitmap: Bitmap): String {
        val prepared = resize(bitmap, 1_400)
        val out = ByteArrayOutputStream()
        val url = out.use {
            prepared.compress(Bitmap.CompressFormat.JPEG, 82, out)
            "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
        // Only a scaled copy is recycled; the caller's bitmap is left usable.
        if (prepared !== bitmap) {
            prepared.recycle()
        }
        return url
    }
}
