/*
 * Runs offline text recognition on a bitmap on the Default dispatcher and returns one OcrLine per
 * non-blank text line, with its pixel box. Each call creates a fresh TessBaseAPI and initializes
 * it from the OcrModelAssets model root with the LSTM engine. It then sets the image, runs
 * recognition and walks the results line by line. Nested finally blocks release the iterator and
 * the API even on failure or cancellation. Cancellation is checked before init, after recognition
 * and at every line.
 */
package com.jallevio.assistant.data

import android.content.Context
import android.graphics.Bitmap
import com.googlecode.tesseract.android.TessBaseAPI
import com.jallevio.assistant.domain.Box
import com.jallevio.assistant.domain.OcrLayout
import com.jallevio.assistant.domain.OcrLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Offline OCR backed by Tesseract. */
class TesseractOcrEngine(context: Context) {
    private val assets = OcrModelAssets(context.applicationContext)

    suspend fun recognize(bitmap: Bitmap, language: String): List<OcrLine> = withContext(Dispatchers.Default) {
        assets.languagePath(language)
        val api = TessBaseAPI()
        try {
            ensureActive()
            check(api.init(assets.tessRoot.path, language, TessBaseAPI.OEM_LSTM_ONLY)) {
                "Model bahasa tidak dapat dibuka. Unduh ulang paket bahasa."
            }
            api.pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO
            api.setImage(bitmap)
            api.getHOCRText(0)
            ensureActive()
            // A missing iterator yields an empty list, and the outer finally still recycles the
            // API.
            val iterator = api.resultIterator ?: return@withContext emptyList()
            val lines = mutableListOf<OcrLine>()
            try {
                iterator.begin()
                do {
                    ensureActive()
                    val text = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)?.trim().orEmpty()
                    val box = iterator.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)
                    // Lines whose trimmed text is blank, or whose box has zero width or height,
                    // are dropped.
                    if (text.isNotBlank() && box.width() > 0 && box.height() > 0) {
                        lines += OcrLine(text, Box(box.left.toFloat(), box.top.toFloat(), box.right.toFloat(), box.bottom.toFloat()))
                    }
                } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE))
            } finally {
                iterator.delete()
            }
            OcrLayout.order(lines, bitmap.width)
        } finally {
            api.recycle()
        }
    }
}
