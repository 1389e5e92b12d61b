/*
 * Chooses the better of two OCR passes for one page: CJK text found in only one pass decides,
 * otherwise the higher score wins.
 */
package com.jallevio.assistant.domain

object OcrQuality {
    private val cjk = Regex("[\\p{IsHiragana}\\p{IsKatakana}\\p{IsHan}]")
    fun cjkCount(lines: List<OcrLine>): Int = lines.sumOf { line -> cjk.findAll(line.text).count() }

    fun score(lines: List<OcrLine>): Int {
        val questions = QuestionParser().parse(lines)
        // Each line adds at most 100 letters or digits, so long noisy lines cannot outweigh parsed
        // structure.
        val characters = lines.sumOf { line -> line.text.count { it.isLetterOrDigit() }.coerceAtMost(100) }
        val structured = questions.sumOf { question ->
            val options = question.options.count { it.text.isNotBlank() } * 35
            val completeQuestion = if (question.complete) 70 else 0
            options + completeQuestion
        }
        return characters + structured
    }

    fun choose(first: List<OcrLine>, second: List<OcrLine>): List<OcrLine> {
        val firstCjk = cjkCount(first)
        val secondCjk = cjkCount(second)
        if (secondCjk >= 2 && firstCjk == 0) return second
        if (firstCjk >= 2 && secondCjk == 0) return first
        // On a tie the first pass is kept.
        return if (score(second) > score(first)) second else first
    }
}
