package com.googlecode.tesseract.android

import android.graphics.Bitmap

class TessBaseAPI {
    var pageSegMode: Int = PageSegMode.PSM_AUTO
    fun init(datapath: String, language: String, ocrEngineMode: Int): Boolean = TODO()
    fun setImage(bitmap: Bitmap): Unit = TODO()
    fun getHOCRText(page: Int): String = TODO()
    val resultIterator: ResultIterator? get() = TODO()
    fun recycle(): Unit = TODO()

    object PageSegMode { const val PSM_AUTO = 3 }
    object PageIteratorLevel { const val RIL_TEXTLINE = 2 }
    companion object { const val OEM_LSTM_ONLY = 1 }
}
