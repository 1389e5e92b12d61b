/*
 * Bundles one OCR pass: extracted questions, raw text, a fingerprint, and optional notices and
 * formulas that default to empty.
 */
package com.jallevio.assistant.data

import com.jallevio.assistant.domain.FormulaResult
import com.jallevio.assistant.domain.Question

data class OcrResult(
    val questions: List<Question>,
    val text: String,
    val fingerprint: String,
    val notices: List<String> = emptyList(),
    val formulas: List<FormulaResult> = emptyList()
)
