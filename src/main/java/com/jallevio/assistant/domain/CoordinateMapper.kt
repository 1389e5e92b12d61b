package com.jallevio.assistant.domain

import kotlin.math.min

/** Memetakan kotak dari koordinat piksel sumber ke tampilan dengan skala fit dan offset tengah; null bila masukan tidak valid. */
object CoordinateMapper {
    fun fit(box: Box, sourceW: Int, sourceH: Int, viewW: Float, viewH: Float): Box? {
        if (!box.valid() || sourceW <= 0 || sourceH <= 0 || viewW <= 0 || viewH <= 0 || box.right > sourceW || box.bottom > sourceH) return null
        val scale = min(viewW / sourceW, viewH / sourceH); val offsetX = (viewW - sourceW * scale) / 2; val offsetY = (viewH - sourceH * scale) / 2
        return Box(box.left * scale + offsetX, box.top * scale + offsetY, box.right * scale + offsetX, box.bottom * scale + offsetY)
    }
}
