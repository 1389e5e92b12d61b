package com.jallevio.assistant.domain

data class OcrLine(val text: String, val box: Box, val spans: List<OcrSpan> = emptyList()) {
    /**
     * Start is inclusive and end is exclusive; returns null for an empty or out-of-bounds range.
     */
    fun boxForRange(start: Int, end: Int): Box? {
        if (start < 0 || end > text.length || start >= end) return null
        // Spans that extend past the range are ignored, not clipped.
        val matches = spans.filter { it.start >= start && it.end <= end && it.start < it.end && it.box.valid() }
        if (matches.isEmpty()) return null
        // Every non-whitespace character in the range must be covered by a span;
        // otherwise no box is returned.
        val complete = (start until end).all { index -> text[index].isWhitespace() || matches.any { index >= it.start && index < it.end } }
        return if (!complete) null else matches.map { it.box }.reduce(Box::union)
    }
}
