// Stand-in for Tesseract4Android's ResultIterator over the lines Debian's `tesseract` read (see
// TessBaseAPI). It walks text lines only (RIL_TEXTLINE), the one level TesseractOcrEngine asks for.
package com.googlecode.tesseract.android

import android.graphics.Rect
import com.jallevio.assistant.stubs.TesseractProcess

class ResultIterator internal constructor(private val lines: List<TesseractProcess.Line>) {
    private var index = 0
    fun begin() { index = 0 }
    fun next(level: Int): Boolean = ++index < lines.size
    fun getUTF8Text(level: Int): String? = lines.getOrNull(index)?.text
    fun getBoundingRect(level: Int): Rect = Rect(lines.getOrNull(index)?.box ?: Rect())
    fun delete() {}
}
