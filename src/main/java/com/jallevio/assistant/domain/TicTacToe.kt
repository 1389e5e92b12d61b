/*
 * Plays tic-tac-toe with the user as X against a minimax bot as O on a 9-cell board. Each accepted
 * play places X and then answers with the best O move unless X ended the game.
 */
package com.jallevio.assistant.domain

class TicTacToe {
    private val cells = CharArray(9) { ' ' }
    val board: List<Char> get() = cells.toList(); val winner: Char? get() = winner(cells); val finished: Boolean get() = winner != null || cells.all { it != ' ' }
    fun reset() { cells.fill(' ') }
    /**
     * Returns false for out-of-range, occupied or after-game moves. Candidates are tried centre,
     * corners, then edges, and maxBy keeps the first of equal scores, so ties favour that order.
     */
    fun play(index: Int): Boolean { if (index !in cells.indices || cells[index] != ' ' || finished) return false; cells[index] = 'X'; if (!finished) { val m = listOf(4,0,2,6,8,1,3,5,7).filter { cells[it] == ' ' }.maxBy { move -> cells[move] = 'O'; score(cells, false, 0).also { cells[move] = ' ' } }; cells[m] = 'O' }; return true }
    /**
     * Scores from O's view: a win scores 10 minus depth and a loss depth minus 10, so quicker wins
     * and slower losses rank higher, while draws score 0.
     */
    private fun score(board: CharArray, bot: Boolean, depth: Int): Int { winner(board)?.let { return if (it == 'O') 10-depth else depth-10 }; if (board.all{it!=' '}) return 0; val scores = board.indices.filter{board[it]==' '}.map { m -> board[m]=if(bot)'O' else 'X'; score(board,!bot,depth+1).also{board[m]=' '} }; return if (bot) scores.max() else scores.min() }
    private fun winner(b: CharArray) = lines.firstNotNullOfOrNull { (a,x,c)-> b[a].takeIf{it!=' ' && it==b[x] && it==b[c]} }
    private companion object { val lines = listOf(intArrayOf(0,1,2),intArrayOf(3,4,5),intArrayOf(6,7,8),intArrayOf(0,3,6),intArrayOf(1,4,7),intArrayOf(2,5,8),intArrayOf(0,4,8),intArrayOf(2,4,6)) }
}
