/*
 * Turns OCR results into formula crop areas and LaTeX edits on a question. candidates keeps
 * equation-like OCR lines, merges nearby ones, pads them and passes each through crop. validate
 * normalizes LaTeX before attach appends it as a marked block to the question text or writes it
 * into an answer option. revise rebuilds that same block from the earlier result to remove it, so
 * annotation, validate and attach must stay consistent.
 */
package com.jallevio.assistant.domain

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Converts validated formula crops/LaTeX into the editable question representation. */
object FormulaSupport {

    /**
     * Returns the box with its corners ordered, rounded outward to whole pixels and clamped to the
     * image, or null for a non-positive image size, a non-finite coordinate or a result under 8 in
     * either dimension. For example, left 10.4, top 5.2, right 3.7 and bottom 20.9 in a 100×100
     * image give 3, 5, 11, 21.
     */
    fun crop(box: Box, width: Int, height: Int): Box? {
        if (width <= 0 || height <= 0 || !box.left.isFinite() || !box.top.isFinite()
            || !box.right.isFinite() || !box.bottom.isFinite()) return null
        val candidate = Box(
            floor(min(box.left, box.right)).coerceIn(0f, width.toFloat()),
            floor(min(box.top, box.bottom)).coerceIn(0f, height.toFloat()),
            ceil(max(box.left, box.right)).coerceIn(0f, width.toFloat()),
            ceil(max(box.top, box.bottom)).coerceIn(0f, height.toFloat()),
        )
        return candidate.takeIf { it.width >= 8f && it.height >= 8f }
    }

    /** Normalizes whitespace and rejects blank, oversized, token-bearing, control-character or unbalanced LaTeX. */
    fun validate(latex: String): String {
        // Whitespace is collapsed first, so the 8000 limit counts the normalized text, and tabs or
        // newlines never reach the control-character check.
        val normalized = latex.trim().replace(Regex("\\s+"), " ")
        if (normalized.isBlank() || normalized.length > 8000 || normalized.contains(Regex("\\[(PAD|BOS|EOS|UNK)]"))
            || normalized.any { it < ' ' }) throw IllegalArgumentException(
            "Rumus belum terbaca andal. Pilih satu rumus dengan lebih rapat dan coba lagi.",
        )
        var braceDepth = 0
        // A brace counts only after an even number of backslashes: in \{ one backslash escapes it,
        // while in \\{ two leave it structural.
        normalized.forEachIndexed { index, character ->
            val escapes = generateSequence(index - 1) { next -> next - 1 }
                .takeWhile { next -> next >= 0 && normalized[next] == '\\' }
                .count()
            if (escapes % 2 == 0) when (character) {
                '{' -> braceDepth++
                '}' -> {
                    // A closing brace with no open one fails at once, so "}{" is rejected even
                    // though its count ends at zero.
                    braceDepth--
                    if (braceDepth < 0) throw IllegalArgumentException(
                        "Struktur LaTeX tidak lengkap. Pilih ulang area rumus.",
                    )
                }
            }
        }
        if (braceDepth != 0) throw IllegalArgumentException(
            "Struktur LaTeX tidak lengkap. Pilih ulang area rumus.",
        )
        return normalized
    }

    /**
     * revise rebuilds this exact string to find the earlier block, so its wording and spacing must
     * match what attach appended.
     */
    private fun annotation(latex: String) = "\n\nRumus dari gambar (LaTeX; periksa hasil OCR):\n\\[ $latex \\]"

    fun revise(question: Question, original: FormulaResult, replacement: FormulaResult): Question {
        require(original.questionId == question.id) { "Rumus tidak cocok dengan soal ini." }
        if (original.optionLabel != null) return attach(question, replacement, original.optionLabel)

        // Revalidating reproduces the normalization that attach applied, and the literal
        // replaceFirst removes only the first matching block.
        val marker = annotation(validate(original.latex))
        require(question.text.contains(marker)) { "Teks rumus sudah berubah. Periksa soal dan baca ulang area rumus." }
        return attach(question.copy(text = question.text.replaceFirst(marker, "")), replacement)
    }

    /**
     * With no label, appends the annotated block to the text. With a label, it sets every option
     * with that label to the bare LaTeX and keeps the option's box only if that box fully holds
     * the formula's box.
     */
    fun attach(question: Question, formula: FormulaResult, optionLabel: String? = null): Question {
        val latex = validate(formula.latex)
        if (optionLabel == null) return question.copy(text = question.text + annotation(latex))
        require(question.options.any { it.label == optionLabel }) { "Pilihan jawaban tidak ditemukan." }
        return question.copy(options = question.options.map { option ->
            if (option.label != optionLabel) option else option.copy(
                text = latex,
                box = option.box?.takeIf { contains(it, formula.box) },
            )
        })
    }

    fun contains(outer: Box, inner: Box) = inner.left >= outer.left && inner.top >= outer.top
        && inner.right <= outer.right && inner.bottom <= outer.bottom

    /** Finds up to two crop areas around OCR lines that look like equations rather than prose or option labels. */
    fun candidates(lines: List<OcrLine>, width: Int, height: Int): List<Box> {
        val choice = Regex("^\\s*(?:[A-Ea-e\\uFF21-\\uFF25\\uFF41-\\uFF45][.\\uFF0E):\\uFF1A]|[\\uFF08(][A-Ea-e\\uFF21-\\uFF25\\uFF41-\\uFF45][)\\uFF09]|[\\u2460-\\u2464])")
        val mathLine = Regex("[=+×÷√∫∑^²³]|\\\\(?:frac|sqrt|int|sum)")
        val formulaLines = lines.filter { line ->
            val text = line.text.trim()
            !choice.containsMatchIn(text) && !Regex("^\\d{1,3}[.)]").containsMatchIn(text)
                && mathLine.containsMatchIn(text)
                && !Regex("[\\p{IsHiragana}\\p{IsKatakana}\\p{IsHan}]").containsMatchIn(text)
                && !Regex("[\\p{L}\\p{M}]{4,}").containsMatchIn(text.replace(Regex("\\\\[A-Za-z]+"), ""))
                && line.box.valid()
        }.sortedBy { it.box.top }.fold(mutableListOf<Box>()) { boxes, line ->
            val previous = boxes.lastOrNull()
            // Lines sorted by top join the previous group when the vertical gap is at most 0.7 of
            // the larger height and they overlap horizontally. For example, previous bottom 100
            // with height 20 and next top 110 with height 18 give gap 10 ≤ 14, so they merge. Only
            // the first two groups are kept.
            if (previous != null && line.box.top - previous.bottom <= max(previous.height, line.box.height) * .7f
                && line.box.left < previous.right && line.box.right > previous.left
            ) boxes[boxes.lastIndex] = previous.union(line.box) else boxes += line.box
            boxes
        }.take(2)

        // Each group is padded by 6 sideways and 35% of its height vertically, but not past the
        // nearest horizontally overlapping OCR line above or below, or the image edges if there is
        // none. For example, top 200 with height 40 pads to 186, unless a line above ends at 190.
        return formulaLines.mapNotNull { formula ->
            val lower = lines.filter { it.box.bottom <= formula.top && it.box.right > formula.left
                && it.box.left < formula.right }.maxOfOrNull { it.box.bottom } ?: 0f
            val upper = lines.filter { it.box.top >= formula.bottom && it.box.right > formula.left
                && it.box.left < formula.right }.minOfOrNull { it.box.top } ?: height.toFloat()
            crop(Box(
                formula.left - 6f,
                max(lower, formula.top - formula.height * .35f),
                formula.right + 6f,
                min(upper, formula.bottom + formula.height * .35f),
            ), width, height)
        }
    }
}
