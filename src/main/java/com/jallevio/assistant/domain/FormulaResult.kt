package com.jallevio.assistant.domain

import kotlinx.serialization.Serializable

/** LaTeX 公式识别结果。 */
@Serializable
data class FormulaResult(
    val latex: String,
    val box: Box,
    val elapsedMs: Long,
    val engine: String = "RapidLaTeXOCR",
    /** 该公式所属题目 id。 */
    val questionId: Int? = null,
    /** 选项标签。 */
    val optionLabel: String? = null,
)
