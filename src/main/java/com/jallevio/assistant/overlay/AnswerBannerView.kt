/*
 * Builds a rounded gradient card that shows the title over a tap hint; tapping the card calls
 * openExplanation, and after a clamped timeout the view calls dismiss. When animated, the card
 * starts shifted by offset and slides back to zero once the view is attached. Both the slide and
 * the dismissal are scheduled on attach and cancelled on detach.
 */
package com.jallevio.assistant.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Answer banner that slides in from the right; tap opens the explanation.
 * Dismisses itself after the timeout.
 */
internal class AnswerBannerView(
    context: Context,
    title: String,
    private val offset: Float,
    private val animated: Boolean,
    seconds: Int,
    openExplanation: () -> Unit,
    private val dismiss: () -> Unit,
) : FrameLayout(context) {
    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(8))
        background = GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, intArrayOf(0xFF734CDB.toInt(), 0xFF285BBC.toInt())).apply {
            cornerRadius = dp(18).toFloat()
        }
        // The card starts at offset only when animated; the entrance runnable later moves it back
        // to 0.
        translationX = if (animated) offset else 0f
        isClickable = true
        isFocusable = true
        contentDescription = "$title. Ketuk untuk penjelasan"
        setOnClickListener { openExplanation() }
        addView(TextView(context).apply {
            text = title
            textSize = 17f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
        })
        addView(TextView(context).apply {
            text = "Ketuk untuk penjelasan"
            textSize = 11f
            setTextColor(0xFFE2E9FF.toInt())
            maxLines = 1
        })
    }
    /**
     * Seconds are clamped to 3..30, and 500 ms is added for the slide when animated: 10 animated
     * gives 10500 ms, while 1 unanimated is raised to 3 and gives 3000 ms.
     */
    private val timeout = seconds.coerceIn(3, 30) * 1000L + if (animated) 500 else 0
    private val dismissTask = Runnable { dismiss() }
    /**
     * The attachment check skips the slide if this runnable runs after the view has left its
     * window.
     */
    private val entrance = Runnable {
        if (isAttachedToWindow && animated) card.animate().translationX(0f).setDuration(500L).setInterpolator(DecelerateInterpolator()).start()
    }

    init {
        clipChildren = true
        clipToPadding = true
        addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post(entrance)
        postDelayed(dismissTask, timeout)
    }

    override fun onDetachedFromWindow() {
        // Removing both callbacks and cancelling the slide stops dismiss from firing after the
        // view has already been removed.
        removeCallbacks(entrance)
        removeCallbacks(dismissTask)
        card.animate().cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Converts dp to pixels and truncates the result, so 16 at density 2.5 gives 40.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
