/*
 * Draws a small set of stroked panel icons, chosen by a PanelIcon value, as a Drawable that scales
 * to whatever bounds it is given. draw maps a 24x24 design grid onto the bounds, then issues the
 * canvas calls for the selected icon, partly through two helpers, all sharing one stroke Paint.
 * Alpha and color filter changes mutate that shared Paint and request a redraw, so every later
 * stroke picks them up.
 */
package com.jallevio.assistant.overlay

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The icon and colour are fixed at construction; only alpha and color filter can change
 * afterwards.
 */
class PanelIconDrawable(
    private val icon: PanelIcon,
    color: Int
) : Drawable() {
    /**
     * Stroke width is in grid units, so it scales with the bounds: at 48x48 bounds the 1.7 width
     * draws about 3.4 pixels thick.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // Restoring at the end keeps the translate and scale from leaking into whatever draws on
        // this canvas afterwards.
        canvas.save()
        // Icons are defined in a 24x24 coordinate space and scaled to the bounds.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Non-square bounds scale x and y by different factors, stretching both the shapes and the
        // stroke width.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (icon) {
            PanelIcon.SPARK -> {
                // Eight points ending back at (12, 3) close the four-pointed star outline; the two
                // short lines form a plus near the top-right corner.
                drawPath(canvas, 12f, 3f, 14.4f, 9.6f, 21f, 12f, 14.4f, 14.4f, 12f, 21f, 9.6f, 14.4f, 3f, 12f, 9.6f, 9.6f, 12f, 3f)
                drawLine(canvas, 19f, 3f, 19f, 7f)
                drawLine(canvas, 17f, 5f, 21f, 5f)
            }
            PanelIcon.CAPTURE -> {
                drawPath(canvas, 9f, 4f, 4f, 4f, 4f, 9f)
                drawPath(canvas, 15f, 4f, 20f, 4f, 20f, 9f)
                drawPath(canvas, 4f, 15f, 4f, 20f, 9f, 20f)
                drawPath(canvas, 20f, 15f, 20f, 20f, 15f, 20f)
                canvas.drawRoundRect(8f, 8f, 16f, 16f, 2f, 2f, paint)
            }
            PanelIcon.EXPLANATION -> {
                drawPath(canvas, 6f, 19f, 3f, 21f, 3f, 5f, 21f, 5f, 21f, 18f, 6f, 18f)
                drawLine(canvas, 7f, 9f, 17f, 9f)
                drawLine(canvas, 7f, 13f, 14f, 13f)
            }
            PanelIcon.HISTORY -> {
                // Starting at -125 degrees and sweeping 290 leaves a 70 degree gap on the left,
                // where the arrowhead polyline sits; the last path draws the clock hands.
                canvas.drawArc(4f, 4f, 20f, 20f, -125f, 290f, false, paint)
                drawPath(canvas, 3f, 4f, 3f, 9f, 8f, 9f)
                drawPath(canvas, 12f, 7f, 12f, 12f, 15.5f, 14f)
            }
            PanelIcon.WINDOWS -> {
                canvas.drawRoundRect(3f, 4f, 17f, 16f, 2f, 2f, paint)
                drawPath(canvas, 8f, 19f, 8f, 21f, 21f, 21f, 21f, 9f, 20f, 9f)
                drawLine(canvas, 3f, 8f, 17f, 8f)
            }
            PanelIcon.SETTINGS -> {
                canvas.drawCircle(12f, 12f, 6f, paint)
                canvas.drawCircle(12f, 12f, 2f, paint)
                // Each tick is the same vertical segment drawn after rotating about the centre by
                // a multiple of 45 degrees; the save and restore per tick keep rotations from
                // accumulating.
                repeat(8) {
                    canvas.save()
                    canvas.rotate(it * 45f, 12f, 12f)
                    drawLine(canvas, 12f, 3f, 12f, 5f)
                    canvas.restore()
                }
            }
            PanelIcon.HIDE -> {
                val eye = Path().apply {
                    moveTo(3f, 12f)
                    quadTo(12f, 1f, 21f, 12f)
                    quadTo(12f, 23f, 3f, 12f)
                }
                canvas.drawPath(eye, paint)
                canvas.drawCircle(12f, 12f, 3f, paint)
                drawLine(canvas, 3f, 3f, 21f, 21f)
            }
            PanelIcon.POWER -> {
                // The arc runs from -55 to 235 degrees, so its 70 degree gap is centred on the
                // top, where the vertical stroke passes through.
                canvas.drawArc(4f, 4f, 20f, 20f, -55f, 290f, false, paint)
                drawLine(canvas, 12f, 2f, 12f, 11f)
            }
            PanelIcon.CLOSE -> {
                drawLine(canvas, 7f, 7f, 17f, 17f)
                drawLine(canvas, 17f, 7f, 7f, 17f)
            }
            PanelIcon.ARROW -> {
                drawLine(canvas, 5f, 12f, 19f, 12f)
                drawPath(canvas, 14f, 7f, 19f, 12f, 14f, 17f)
            }
            PanelIcon.PROVIDER -> {
                canvas.drawRoundRect(4f, 6f, 20f, 18f, 3f, 3f, paint)
                drawLine(canvas, 12f, 2f, 12f, 6f)
                canvas.drawCircle(8.5f, 11f, 0.7f, paint)
                canvas.drawCircle(15.5f, 11f, 0.7f, paint)
                drawLine(canvas, 9f, 15f, 15f, 15f)
                drawLine(canvas, 1f, 10f, 1f, 14f)
                drawLine(canvas, 23f, 10f, 23f, 14f)
            }
            PanelIcon.GAME -> {
                val path = Path().apply {
                    moveTo(7f, 7f)
                    lineTo(17f, 7f)
                    quadTo(20f, 7f, 21f, 16f)
                    quadTo(21f, 20f, 17f, 17f)
                    lineTo(15f, 15f)
                    lineTo(9f, 15f)
                    lineTo(7f, 17f)
                    quadTo(3f, 20f, 3f, 16f)
                    quadTo(4f, 7f, 7f, 7f)
                }
                canvas.drawPath(path, paint)
                drawLine(canvas, 6f, 11f, 10f, 11f)
                drawLine(canvas, 8f, 9f, 8f, 13f)
                canvas.drawCircle(16f, 10f, 0.6f, paint)
                canvas.drawCircle(18f, 12f, 0.6f, paint)
            }
            PanelIcon.STOP -> {
                canvas.drawRoundRect(6f, 6f, 18f, 18f, 3f, 3f, paint)
            }
        }
        canvas.restore()
    }

    private fun drawLine(canvas: Canvas, startX: Float, startY: Float, endX: Float, endY: Float) {
        canvas.drawLine(startX, startY, endX, endY, paint)
    }

    // Draws a polyline through the given (x, y) pairs.
    private fun drawPath(canvas: Canvas, vararg points: Float) {
        val path = Path().apply {
            // points must hold at least two values and an even count: fewer than two fails at
            // points[0], and an odd count fails when the loop reads points[index + 1].
            moveTo(points[0], points[1])
            var index = 2
            while (index < points.size) {
                lineTo(points[index], points[index + 1])
                index += 2
            }
        }
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        // Every stroke uses this one paint, so the new alpha applies to the whole icon on the next
        // draw.
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
