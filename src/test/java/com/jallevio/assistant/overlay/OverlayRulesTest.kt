/*
 * Checks the overlay's pure rules with plain JUnit and no Android runtime: bubble clamping,
 * snapping and restoring from stored fractions; placement of the answer banner beside the bubble;
 * the tap reducer over visibility modes; and the tic-tac-toe opponent.
 */
package com.jallevio.assistant.overlay

import com.jallevio.assistant.domain.AnswerPresentation
import com.jallevio.assistant.domain.Box
import com.jallevio.assistant.domain.BubbleGeometry
import com.jallevio.assistant.domain.TicTacToe
import com.jallevio.assistant.domain.VisibilityMode
import com.jallevio.assistant.domain.VisibilityReducer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OverlayRulesTest {
    @Test fun bubbleIsClampedSnappedToAnEdgeAndRestoredFromFractions() {
        // With screen 320x470 and bubble 56, x -5 clamps to 0 and y 500 clamps to 470-56 = 414.
        assertEquals(0 to 414, BubbleGeometry.clamp(-5f, 500f, 320, 470, 56))
        // A 40x40 screen smaller than the bubble leaves no travel, so both axes clamp to 0.
        assertEquals(0 to 0, BubbleGeometry.clamp(10f, 10f, 40, 40, 56))
        // Bubble centre 100+28 = 128 is left of 160, so it snaps to 0; at 140 the centre 168 is
        // right of it, so it snaps to 320-56 = 264.
        assertEquals(0, BubbleGeometry.snap(100, 320, 56))
        assertEquals(264, BubbleGeometry.snap(140, 320, 56))
        // Fractions are clamped to 0..1 and scaled by the travel: 2 gives 264 and -1 gives 0,
        // while .5 gives 132 and 207 (half of 414).
        assertEquals(264 to 0, BubbleGeometry.restore(2f, -1f, 320, 470, 56))
        assertEquals(132 to 207, BubbleGeometry.restore(.5f, .5f, 320, 470, 56))
    }

    @Test fun bannerSitsLeftOfBubbleAboveWhenRoomElseBelowInsideScreen() {
        val screen = Box(0f, 0f, 1000f, 2000f)
        // Left of the bubble is 900-10-300 = 590 and above it is 1000-10-100 = 890; the last value
        // 360 is the bubble centre 950 minus 590.
        assertEquals(AnswerPresentation.Placement(590, 890, 300, 100, 360f),
            AnswerPresentation.place(screen, Box(900f, 1000f, 1000f, 1100f), 300, 100, 10))
        // Left gives -310, clamped to 0; above gives 20-10-100 = -90, off screen, so the banner
        // goes below at 120+10 = 130, with 50 as the bubble centre minus 0.
        assertEquals(AnswerPresentation.Placement(0, 130, 300, 100, 50f),
            AnswerPresentation.place(screen, Box(0f, 20f, 100f, 120f), 300, 100, 10))
        // A requested width of 1500 is cut to the screen's 1000.
        assertEquals(1000, AnswerPresentation.place(screen, Box(0f, 20f, 100f, 120f), 1500, 100, 10).width)
    }

    @Test fun tapAlternatesCollapsedAndExpandedAndUnhides() {
        assertEquals(VisibilityMode.EXPANDED, VisibilityReducer.tap(VisibilityMode.COLLAPSED))
        assertEquals(VisibilityMode.COLLAPSED, VisibilityReducer.tap(VisibilityMode.EXPANDED))
        // A tap on a hidden bubble shows it collapsed, not expanded.
        assertEquals(VisibilityMode.COLLAPSED, VisibilityReducer.tap(VisibilityMode.HIDDEN))
    }

    @Test fun ticTacToeAnswersBlocksWinsAndRefusesBadMoves() {
        val game = TicTacToe()
        // A legal move is accepted and the opponent replies at once in cell 0.
        assertTrue(game.play(4))
        assertEquals('O', game.board[0])
        // Playing a taken cell and playing index 9, outside the 0..8 board, both return false.
        assertFalse(game.play(4))
        assertFalse(game.play(9))
        // X always takes the first free cell: O blocks 7 and 6, then wins on 6-7-8.
        while (!game.finished) game.play(game.board.indexOf(' '))
        assertEquals('O', game.winner)
        assertEquals(listOf(0, 6, 7, 8), game.board.indices.filter { game.board[it] == 'O' })
        // Once the game is finished every move is refused, and reset clears the board and the
        // finished flag.
        assertFalse(game.play(game.board.indexOf(' ')))
        game.reset()
        assertTrue(game.board.all { it == ' ' } && !game.finished)
    }
}
