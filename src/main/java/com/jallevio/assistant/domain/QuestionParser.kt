package com.jallevio.assistant.domain

/**
 * Splits OCR lines, already in reading order, into numbered questions with labelled options.
 * "12." or "12)" starts a question; A-E labels ("A.", "a)", "B:", fullwidth, "(c)", circled
 * digits) start options, several per line. Other lines continue the question text until its first
 * option, then the nearest option.
 */
class QuestionParser {
    // OcrLayout's number rule: one to three digits and '.' or ')', not followed by another digit.
    private val number = Regex("""^\s*([0-9０-９٠-٩۰-۹०-९]{1,3})[.．)）](?![0-9０-９٠-٩۰-۹०-९])""")
    // FormulaSupport's choice rule, found at the line start or after whitespace.
    private val choice = Regex("(?<=^|\\s)(?:[A-Ea-e\\uFF21-\\uFF25\\uFF41-\\uFF45][.\\uFF0E):\\uFF1A]|[\\uFF08(][A-Ea-e\\uFF21-\\uFF25\\uFF41-\\uFF45][)\\uFF09]|[\\u2460-\\u2464])")

    private class Draft(val id: Int, var text: String, var box: Box, val options: MutableList<Option> = mutableListOf())

    fun parse(lines: List<OcrLine>): List<Question> {
        val drafts = mutableListOf<Draft>()
        // Without any numbered line the whole text is one question, numbered 1. Otherwise lines
        // before the first number (titles, headers) are skipped.
        val numbered = lines.any { number.containsMatchIn(it.text) }
        lines.forEach { line ->
            val start = number.find(line.text)
            var from = 0
            if (start != null) {
                drafts += Draft(start.groupValues[1].map { it.digitToInt() }.fold(0) { n, d -> n * 10 + d }, "", line.box)
                from = start.range.last + 1
            } else if (drafts.isEmpty()) {
                if (numbered) return@forEach
                drafts += Draft(1, "", line.box)
            }
            val draft = drafts.last()
            draft.box = draft.box.union(line.box)
            val labels = choice.findAll(line.text, from).toList()
            // Text before the first label continues the question, or the nearest option once the
            // question has options.
            val lead = line.text.substring(from, labels.firstOrNull()?.range?.first ?: line.text.length).trim()
            if (lead.isNotEmpty()) {
                if (draft.options.isEmpty()) draft.text = join(draft.text, lead)
                else continueOption(draft.options, line, lead)
            }
            labels.forEachIndexed { i, label ->
                val end = (labels.getOrNull(i + 1)?.range?.first ?: line.text.length)
                val text = line.text.substring(label.range.last + 1, end).trim()
                val last = line.text.substring(0, end).trimEnd().length
                val box = line.boxForRange(label.range.first, last) ?: line.box.takeIf { labels.size == 1 }
                draft.options += Option(label(label.value), text, box)
            }
        }
        return drafts.map { draft ->
            Question(draft.id, draft.text, draft.options.sortedWith(OptionLabelComparator()), draft.box)
        }
    }

    /** Typed text: each line stands at its own row, so a continuation goes to the lowest option. */
    fun parseText(text: String): List<Question> = parse(
        text.lines().filter(String::isNotBlank).mapIndexed { index, line ->
            OcrLine(line, Box(0f, index.toFloat(), 1f, index + 1f))
        }
    )

    private fun continueOption(options: MutableList<Option>, line: OcrLine, text: String) {
        val boxed = options.indices.filter { options[it].box != null }
        val index = boxed.minWithOrNull(OptionBottomComparator(OptionDistanceComparator(line, options), options)) ?: options.lastIndex
        val option = options[index]
        options[index] = option.copy(text = join(option.text, text), box = option.box?.union(line.box))
    }

    private fun join(first: String, second: String) = if (first.isEmpty()) second else "$first $second"

    private fun label(raw: String): String {
        val c = raw.first { it.isLetter() || it in '\u2460'..'\u2464' }
        return when (c) {
            in '\u2460'..'\u2464' -> 'A' + (c - '\u2460')
            in '\uFF21'..'\uFF25' -> 'A' + (c - '\uFF21')
            in '\uFF41'..'\uFF45' -> 'A' + (c - '\uFF41')
            else -> c.uppercaseChar()
        }.toString()
    }
}
