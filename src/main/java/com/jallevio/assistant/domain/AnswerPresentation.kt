/*
 * Maps an analysis status to a title string, and sizes and places a panel beside a bubble within
 * the screen bounds.
 */
package com.jallevio.assistant.domain

object AnswerPresentation {
    /**
     * Any status other than answered or uncertain gets the last title, and an answered status with
     * a null or blank answer gets the generic one.
     */
    fun title(analysis: Analysis): String = when (analysis.status) {
        "answered" -> analysis.predictedAnswer?.takeIf(String::isNotBlank)?.let { "JAWABAN $it" } ?: "JAWABAN SIAP"
        "uncertain" -> "JAWABAN BELUM PASTI"
        else -> "INFORMASI BELUM CUKUP"
    }

    // Puts the panel to the left of the bubble, above it when there is room, otherwise below, kept inside the screen.
    fun place(screen: Box, bubble: Box, wantedWidth: Int, wantedHeight: Int, gap: Int): Placement {
        require(screen.valid() && bubble.valid())
        // The size is clamped to at least one and at most the screen size.
        val width = wantedWidth.coerceIn(1, screen.width.toInt().coerceAtLeast(1))
        val height = wantedHeight.coerceIn(1, screen.height.toInt().coerceAtLeast(1))
        val left = (bubble.left - width - gap).coerceIn(screen.left, screen.right - width).toInt()
        // Example: a 0..1000 by 0..2000 screen, a bubble with left 800, right 900 and top 500, a
        // 300 by 200 panel and a gap of 10 give left 490, top 290 and startOffset 360.
        val top = if (bubble.top - height - gap >= screen.top) bubble.top - height - gap else bubble.bottom + gap
        return Placement(
            left = left,
            top = top.coerceIn(screen.top, screen.bottom - height).toInt(),
            width = width,
            height = height,
            startOffset = ((bubble.left + bubble.right) / 2f - left).coerceAtLeast(1f),
        )
    }

    data class Placement(val left: Int, val top: Int, val width: Int, val height: Int, val startOffset: Float)
}
