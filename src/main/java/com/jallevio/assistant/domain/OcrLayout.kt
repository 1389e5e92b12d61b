/*
 * order chooses between one pass and a left-then-right pass from where numbered item starts sit,
 * and rows turns any set of lines into rows read top to bottom, then left to right.
 */
package com.jallevio.assistant.domain

/**
 * Reads two-column pages left column first, then right column, when numbered
 * items start in both columns and no line spans across the center.
 */
object OcrLayout {
    fun order(lines: List<OcrLine>, width: Int): List<OcrLine> {
        // Up to three digits in several scripts plus a period or parenthesis, not followed by
        // another digit, so "3.5" starts no item.
        val number = Regex("""^[0-9０-９٠-٩۰-۹०-९]{1,3}[.．)）](?![0-9０-９٠-٩۰-۹०-९])""")
        val questionStarts = lines.filter { number.containsMatchIn(it.text.trim()) }
        val leftStarts = questionStarts.filter { it.box.left < width * .35f }
        val rightStarts = questionStarts.filter { it.box.left > width * .50f }
        val separatedColumns = leftStarts.isNotEmpty() && rightStarts.isNotEmpty()
        // One line crossing from 40% to 65% of the width keeps the page in a single pass.
        val spansAcrossCenter = lines.any { it.box.left < width * .40f && it.box.right > width * .65f }
        if (!separatedColumns || spansAcrossCenter) return rows(lines)
        val left = lines.filter { it.box.left < width * .50f }
        val right = lines.filter { it.box.left >= width * .50f }
        return rows(left) + rows(right)
    }

    private fun rows(lines: List<OcrLine>): List<OcrLine> {
        val result = mutableListOf<MutableList<OcrLine>>()
        for (line in lines.sortedBy { it.box.top }) {
            val row = result.lastOrNull()
            val first = row?.firstOrNull()
            val overlap = if (first == null) 0f else minOf(first.box.bottom, line.box.bottom) - maxOf(first.box.top, line.box.top)
            // A line joins the row when its overlap with the row's first line is at least half the
            // smaller height: spans 10–30 and 22–40 overlap by 8, below 9, so a new row starts.
            val limit = if (first == null) 0f else minOf(first.box.height, line.box.height) * .5f
            if (row != null && first != null && overlap >= limit) row += line else result += mutableListOf(line)
        }
        return result.flatMap { it.sortedBy { line -> line.box.left } }
    }
}
