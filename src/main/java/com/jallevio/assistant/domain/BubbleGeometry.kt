/*
 * Positions a square bubble of side size inside a width-by-height area, in pixels.
 */
package com.jallevio.assistant.domain

import kotlin.math.roundToInt

object BubbleGeometry {
    /**
     * Truncates to Int; if size exceeds the area, the upper bound becomes 0, pinning the bubble to
     * the corner.
     */
    fun clamp(x: Float, y: Float, width: Int, height: Int, size: Int): Pair<Int, Int> =
        x.toInt().coerceIn(0, (width - size).coerceAtLeast(0)) to y.toInt().coerceIn(0, (height - size).coerceAtLeast(0))

    /** Selalu berlabuh ke tepi kiri/kanan, jangan berhenti di tengah. */
    fun snap(x: Int, width: Int, size: Int): Int = if (x + size / 2 >= width / 2) (width - size).coerceAtLeast(0) else 0

    /**
     * Fractions 0–1 scale the free span, e.g. x 0.5, width 1080, size 80 gives 500.
     */
    fun restore(x: Float, y: Float, width: Int, height: Int, size: Int): Pair<Int, Int> =
        clamp((x.coerceIn(0f, 1f) * (width - size)).roundToInt().toFloat(), (y.coerceIn(0f, 1f) * (height - size)).roundToInt().toFloat(), width, height, size)
}
