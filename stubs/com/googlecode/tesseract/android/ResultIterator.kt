package com.googlecode.tesseract.android

import android.graphics.RectF

class ResultIterator {
    fun begin(): Unit = TODO()
    fun next(level: Int): Boolean = TODO()
    fun getUTF8Text(level: Int): String? = TODO()
    fun getBoundingRect(level: Int): RectF = TODO()
    fun delete(): Unit = TODO()
}
