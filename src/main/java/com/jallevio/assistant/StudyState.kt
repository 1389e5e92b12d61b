/*
 * Immutable snapshot of the study screen, from image and questions through formula review to the
 * analysis result; updates replace it through copy, as work does for status and busy.
 */
package com.jallevio.assistant

import android.graphics.Bitmap
import com.jallevio.assistant.domain.AnalysisResult
import com.jallevio.assistant.domain.FormulaResult
import com.jallevio.assistant.domain.Question

/**
 * selected defaults to 0 even while questions is empty, so any index into questions needs a bounds
 * check.
 */
data class StudyState(
    val status: String = "",
    val busy: Boolean = false,
    val message: String? = null,
    val bitmap: Bitmap? = null,
    val questions: List<Question> = emptyList(),
    val selected: Int = 0,
    val text: String = "",
    val notices: List<String> = emptyList(),
    val formulas: List<FormulaResult> = emptyList(),
    val pendingFormula: FormulaResult? = null,
    val reviewingFormula: FormulaResult? = null,
    val result: AnalysisResult? = null,
    val savedId: Long? = null,
    val source: String? = null
)
