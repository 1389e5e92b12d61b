/*
 * Links a half-open range of line text, start to end, with its box.
 */
package com.jallevio.assistant.domain

data class OcrSpan(val start: Int, val end: Int, val box: Box)
