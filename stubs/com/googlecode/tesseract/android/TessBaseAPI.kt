// Stand-in for Tesseract4Android's TessBaseAPI (native Tesseract, Android-only): recognition is
// handed on to Debian's `tesseract` (TesseractProcess), reading the language files under
// datapath/tessdata as the real API does. Only the members TesseractOcrEngine calls.
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import com.jallevio.assistant.stubs.TesseractProcess
import java.io.File

class TessBaseAPI {
    var pageSegMode: Int = PageSegMode.PSM_AUTO
    private var tessdata = ""
    private var language = ""
    private var bitmap: Bitmap? = null
    private var lines: List<TesseractProcess.Line>? = null

    /** Debian's models are LSTM ones, so the engine mode needs no flag. */
    fun init(datapath: String, language: String, ocrEngineMode: Int): Boolean {
        tessdata = File(datapath, "tessdata").path
        this.language = language
        return File(tessdata, "$language.traineddata").isFile
    }

    fun setImage(bitmap: Bitmap) {
        this.bitmap = bitmap
        lines = null
    }

    /** Runs the recognition, as the real call does, and keeps the lines for resultIterator. */
    fun getHOCRText(page: Int): String =
        TesseractProcess.read(checkNotNull(bitmap) { "no image" }, tessdata, language, pageSegMode, hocr = true).also { lines = it.lines }.hocr

    /** Null until a recognition ran, like the real API. */
    val resultIterator: ResultIterator? get() = lines?.let(::ResultIterator)

    fun recycle() {
        bitmap = null
        lines = null
    }

    object PageSegMode { const val PSM_AUTO = 3 }
    object PageIteratorLevel { const val RIL_TEXTLINE = 2 }
    companion object { const val OEM_LSTM_ONLY = 1 }
}
