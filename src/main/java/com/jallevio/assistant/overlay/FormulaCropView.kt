/*
 * Shows a bitmap fitted into the view and lets the user drag out one rectangle, which is kept in
 * bitmap pixel coordinates. CoordinateMapper.fit places both the whole image and the selection on
 * screen. toImagePoint turns touches back into bitmap points, and each move rebuilds the selection
 * through FormulaSupport.crop and reports it through changed. A new press clears the selection and
 * reports null first.
 */
package com.jallevio.assistant.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.jallevio.assistant.domain.Box
import com.jallevio.assistant.domain.CoordinateMapper
import com.jallevio.assistant.domain.FormulaSupport
import kotlin.ranges.coerceIn

/** Pemilih satu area rumus pada screenshot dengan cara diseret. */
class FormulaCropView(
    context: Context,
    private val bitmap: Bitmap,
    private val changed: (Box?) -> Unit
) : View(context) {
    /**
     * This one Paint draws the bitmap and both rectangles; its style is set back to FILL after the
     * outline is drawn.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * The press point in bitmap coordinates, which stays the fixed corner for the whole drag.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * True only between an accepted press and its up or cancel; moves without a press are ignored.
     */
    private var dragging = false
    var selection: Box? = null
        private set

    init {
        contentDescription = "Seret untuk memilih satu area rumus pada screenshot"
        isClickable = true
    }

    /**
     * Where the whole bitmap lands on screen. A null result means nothing is drawn and touches are
     * refused.
     */
    private fun imageBounds(): Box? =
        CoordinateMapper.fit(Box(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), bitmap.width, bitmap.height, width.toFloat(), height.toFloat())

    /**
     * Selects the full bitmap directly, without passing it through FormulaSupport.crop.
     */
    fun selectAll() {
        selection = Box(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        changed(selection)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // restoreToCount in finally undoes the clip even on the early return when bounds are null.
        val saved = canvas.save()
        try {
            canvas.clipRect(0, 0, width, height)
            canvas.drawColor(Color.rgb(20, 28, 44))
            val bounds = imageBounds() ?: return
            paint.style = Paint.Style.FILL
            paint.colorFilter = null
            canvas.drawBitmap(bitmap, null, RectF(bounds.left, bounds.top, bounds.right, bounds.bottom), paint)
            selection?.let { crop ->
                CoordinateMapper.fit(crop, bitmap.width, bitmap.height, width.toFloat(), height.toFloat())?.let { box ->
                    paint.color = Color.argb(35, 70, 145, 255)
                    canvas.drawRect(box.left, box.top, box.right, box.bottom, paint)
                    paint.style = Paint.Style.STROKE
                    paint.color = Color.rgb(80, 160, 255)
                    // An outline 3dp wide, drawn over the translucent fill.
                    paint.strokeWidth = resources.displayMetrics.density * 3f
                    canvas.drawRect(box.left, box.top, box.right, box.bottom, paint)
                    paint.style = Paint.Style.FILL
                }
            }
        } finally {
            canvas.restoreToCount(saved)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val bounds = imageBounds() ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A press outside the drawn image returns false, so the rest of that gesture is
                // not delivered here.
                if (event.x !in bounds.left..bounds.right || event.y !in bounds.top..bounds.bottom) return false
                val point = toImagePoint(bounds, event.x, event.y)
                downX = point.first
                downY = point.second
                dragging = true
                selection = null; changed(null)
                // Stops a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                if (!dragging) return false
                val point = toImagePoint(bounds, event.x, event.y)
                // The box spans from the fixed press corner to the current point, which may lie on
                // either side of it. The result from crop, possibly null, replaces the selection.
                selection = FormulaSupport.crop(Box(downX, downY, point.first, point.second), bitmap.width, bitmap.height)
                changed(selection)
                invalidate()
                if (event.actionMasked == MotionEvent.ACTION_UP) { dragging = false; parent?.requestDisallowInterceptTouchEvent(false); performClick() }

                return true
            }
            // Cancel ends the drag but keeps the last reported selection.
            MotionEvent.ACTION_CANCEL -> { dragging = false; parent?.requestDisallowInterceptTouchEvent(false); return true }
        }
        return false
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /** Memetakan titik sentuh ke koordinat bitmap, dibatasi pada ukuran bitmap. */
    private fun toImagePoint(bounds: Box, x: Float, y: Float): Pair<Float, Float> {
        // For example, with bounds left 100, bounds width 500 and bitmap width 1000, x = 350 maps
        // to 500. Moves are not bounds-checked, so x = 700 maps to 1200, which is clamped to 1000.
        return ((x - bounds.left) / bounds.width * bitmap.width).coerceIn(0f, bitmap.width.toFloat()) to
            ((y - bounds.top) / bounds.height * bitmap.height).coerceIn(0f, bitmap.height.toFloat())
    }
}
