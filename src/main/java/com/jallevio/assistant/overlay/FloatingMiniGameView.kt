/*
 * Builds a floating tic-tac-toe panel as a vertical layout with a header (drag handle and close
 * button), a status line, a 3×3 board of text cells, a replay button and a footer. Tapping a cell
 * sends its index 0–8 to game.play, and the replay button calls game.reset. After either one,
 * update redraws every cell and the status from game.board, game.winner and game.finished. The
 * board is a square of boardSize pixels. The dark flag chooses the colour palette and the english
 * flag chooses the strings.
 */
package com.jallevio.assistant.overlay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.jallevio.assistant.domain.TicTacToe

/**
 * Jendela mini game tic-tac-toe yang melayang dan berjalan tanpa internet.
 */
class FloatingMiniGameView(
    context: Context,
    dark: Boolean,
    private val english: Boolean,
    private val game: TicTacToe,
    boardSize: Int,
    close: () -> Unit
) : LinearLayout(context) {
    /**
     * Each palette colour is fixed once from dark. Ink is the default text colour, accent colours
     * X and empty cells, opponent colours O, and tile backs the cells and the close button.
     */
    private val ink = if (dark) 0xFFF1F0FC.toInt() else 0xFF202039.toInt()
    private val muted = if (dark) 0xFFA5A7BD.toInt() else 0xFF77778E.toInt()
    private val accent = if (dark) 0xFFBDAFFF.toInt() else 0xFF6551CC.toInt()
    private val opponent = if (dark) 0xFFE2A4BB.toInt() else 0xFFA64770.toInt()
    private val tile = if (dark) 0xFF242638.toInt() else 0xFFF0EDF9.toInt()

    /**
     * Pegangan geser jendela. Semua sentuhan di-intercept agar label di
     * dalamnya tidak mengonsumsi gerakan geser.
     */
    val dragHandle = object : LinearLayout(context) {
        // Returning true gives every touch to the handle itself, so its two labels never consume a
        // drag. Because the handle is clickable, it keeps the gesture.
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true
    }.apply {
        orientation = VERTICAL
        isClickable = true
    }
    private val status = text("", 15f)
    /**
     * This list is filled row by row in init, so a cell's position here equals both the index it
     * passes to play and its index in game.board.
     */
    private val cells = mutableListOf<TextView>()

    init {
        orientation = VERTICAL
        setPadding(dp(18), dp(14), dp(18), dp(18))
        background = shape(if (dark) 0xFF141722.toInt() else 0xFFFCFBFF.toInt(), 26).apply {
            setStroke(dp(1), if (dark) 0xFF333449.toInt() else 0xFFE5E1F2.toInt())
        }
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            dragHandle.addView(text("Tic Tac Toe", 20f).apply { typeface = Typeface.DEFAULT_BOLD })
            dragHandle.addView(
                text(tr("Geser di sini untuk memindahkan", "Drag here to move"), 11f, muted),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(5) }
            )
            dragHandle.setPadding(0, dp(8), 0, dp(8))
            dragHandle.contentDescription = tr("Geser jendela mini game", "Drag mini game window")
            addView(dragHandle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageButton(context).apply {
                setImageDrawable(PanelIconDrawable(PanelIcon.CLOSE, muted))
                setPadding(dp(12), dp(12), dp(12), dp(12))
                background = shape(tile, 14)
                contentDescription = tr("Tutup mini game", "Close mini game")
                setOnClickListener { close() }
            }, LayoutParams(dp(48), dp(48)))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16); bottomMargin = dp(10)
        })
        val board = LinearLayout(context).apply { orientation = VERTICAL }
        for (row in 0..2) {
            val line = LinearLayout(context)
            for (col in 0..2) {
                // The index is row-major: row 1, column 2 gives 1 * 3 + 2 = 5.
                val index = row * 3 + col
                val cell = text("", 32f).apply {
                    gravity = Gravity.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                    // The white rounded shape is only the ripple mask, so the translucent ripple
                    // stays inside the tile's 16dp corners.
                    background = RippleDrawable(ColorStateList.valueOf(0x336551CC), shape(tile, 16), shape(0xFFFFFFFF.toInt(), 16))
                    isClickable = true
                    isFocusable = true
                    // The view redraws only when play accepts the move; a rejected index leaves
                    // the board as it is.
                    setOnClickListener { if (game.play(index)) update() }
                }
                cells += cell
                // Zero width with weight 1 splits each row into three equal columns. Rows are
                // given equal heights inside the square board in the same way.
                line.addView(cell, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { setMargins(dp(3), dp(3), dp(3), dp(3)) })
            }
            board.addView(line, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
        addView(board, LayoutParams(boardSize, boardSize).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(TextView(context).apply {
            text = tr("Main ulang", "Play again")
            textSize = 14f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            minHeight = dp(48)
            background = shape(0xFF6954CE.toInt(), 14)
            isClickable = true
            isFocusable = true
            // Reset must run before update so the redraw shows the cleared board.
            setOnClickListener { game.reset(); update() }
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(14) })
        addView(text(tr("Santai sebentar · tanpa internet", "Take a break · offline"), 10f, muted).apply { gravity = Gravity.CENTER },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        // This first render makes the cells and status match whatever state the passed-in game
        // already holds.
        update()
    }

    /**
     * Returns the Indonesian text unless english is set.
     */
    private fun tr(id: String, en: String): String = if (english) en else id

    /**
     * Converts dp to pixels, rounded to nearest: at density 2.75, dp(18) = 49.5 + 0.5, which
     * truncates to 50.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun shape(color: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat()
    }

    private fun text(value: String, size: Float, color: Int = ink): TextView = TextView(context).apply {
        text = value; textSize = size; setTextColor(color); includeFontPadding = false
    }

    /**
     * Copies the game state into every cell, then writes the status line and announces it for
     * accessibility users.
     */
    private fun update() {
        val board = game.board
        cells.forEachIndexed { index, cell ->
            val value = board[index]
            cell.text = if (value == ' ') "" else value.toString()
            cell.setTextColor(if (value == 'O') opponent else accent)
            // Filled cells, and every cell once the game is finished, are disabled, so only legal
            // moves can be tapped.
            cell.isEnabled = value == ' ' && !game.finished
            cell.contentDescription = tr(
                "Kotak ${index + 1}: ${if (value == ' ') "kosong" else value.toString()}",
                "Cell ${index + 1}: ${if (value == ' ') "empty" else value.toString()}"
            )
        }
        // The winner checks come before finished, so a win on the ninth move reads as a win, not a
        // draw.
        status.text = when {
            game.winner == 'O' -> tr("Aster menang. Coba lagi!", "Aster wins. Try again!")
            game.winner == 'X' -> tr("Kamu menang!", "You win!")
            game.finished -> tr("Seri! Pertahananmu bagus.", "A draw! Well defended.")
            else -> tr("Giliranmu · kamu X, Aster O", "Your turn · you X, Aster O")
        }
        status.announceForAccessibility(status.text)
    }
}
