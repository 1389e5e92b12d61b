/*
 * Checks QuestionParser on typed text through parseText and on positioned OCR lines through parse.
 * The typed-text assertions show boxes given as row ranges: an option alone on its line gets left
 * 0, right 1 and its line index as top and bottom minus one. Options split from a shared line get
 * no box. With OCR lines, option boxes come from the character spans of their labels and text.
 */
package com.jallevio.assistant.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QuestionParserTest {
    /**
     * Every line is 20 high; the default width is 200.
     */
    private fun line(text: String, left: Float, top: Float, right: Float = left + 200f, spans: List<OcrSpan> = emptyList()) =
        OcrLine(text, Box(left, top, right, top + 20f), spans)

    @Test
    fun numbersLabelsAndSplitOptions() {
        // Mixes a heading, inline options, "(c)", a full-width digit, a circled number, a
        // full-width letter and a decimal "1.5 kg".
        val questions = QuestionParser().parseText(
            "Latihan Bab 3\n1. Hitung 2 + 2\nA.3 B.4\n(c) 5\n２) Ibu kota\nIndonesia?\n① Jakarta\nｂ． Bandung\n1.5 kg"
        )
        assertEquals(listOf(1, 2), questions.map { it.id })
        assertEquals("Hitung 2 + 2", questions[0].text)
        // "(c) 5" is on row 3 (counting from the heading as 0), hence Box(0, 3, 1, 4); A and B
        // share row 2 and get no box.
        assertEquals(listOf(Option("A", "3"), Option("B", "4"), Option("C", "5", Box(0f, 3f, 1f, 4f))), questions[0].options)
        assertEquals("Ibu kota Indonesia?", questions[1].text)
        // A line that is not a number or a label continues the lowest option in typed text.
        assertEquals(listOf("A" to "Jakarta", "B" to "Bandung 1.5 kg"), questions[1].options.map { it.label to it.text })
        // Without a number, the whole text is question 1.
        assertEquals(listOf(Question(1, "Berapa 2 + 2?", listOf(Option("A", "4", Box(0f, 1f, 1f, 2f))), Box(0f, 0f, 1f, 2f))),
            QuestionParser().parseText("Berapa 2 + 2?\nA. 4"))
    }

    @Test
    fun continuationGoesToTheNearestOptionAndBoxesComeFromSpans() {
        // Character ranges in "B. 5   A. 4": 0..2 is "B.", 3..4 "5", 7..9 "A." and 10..11 "4".
        val spans = listOf(OcrSpan(0, 2, Box(10f, 100f, 30f, 120f)), OcrSpan(3, 4, Box(35f, 100f, 50f, 120f)),
            OcrSpan(7, 9, Box(300f, 100f, 320f, 120f)), OcrSpan(10, 11, Box(325f, 100f, 340f, 120f)))
        val questions = QuestionParser().parse(listOf(
            line("3. Pilih", 10f, 60f),
            line("B. 5   A. 4", 10f, 100f, 340f, spans),
            line("meter", 300f, 130f),
        ))
        // Options come back ordered A then B, although B is first on the line.
        val (a, b) = questions.single().options
        // "meter" starts at x 300, where A starts, so it joins A; the box is A's spans (300..340,
        // 100..120) merged with that line (300..500, 130..150).
        assertEquals(Option("A", "4 meter", Box(300f, 100f, 500f, 150f)), a)
        assertEquals(Option("B", "5", Box(10f, 100f, 50f, 120f)), b)
        // The question box is the union of all three lines.
        assertEquals(Box(10f, 60f, 500f, 150f), questions.single().box)
        // Without spans, options split from one line have no box.
        assertNull(QuestionParser().parse(listOf(line("A. 1 B. 2", 0f, 0f))).single().options[0].box)
    }
}
