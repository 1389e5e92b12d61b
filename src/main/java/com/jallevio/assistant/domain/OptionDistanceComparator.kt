/*
 * Orders option indices by how close each option box's left edge is to the OCR line's left edge.
 */
package com.jallevio.assistant.domain

import kotlin.math.abs

class OptionDistanceComparator(private val line: OcrLine, private val options: List<Option>) : Comparator<Int> {
    override fun compare(a: Int, b: Int) = compareValues(abs(line.box.left - options[a].box!!.left), abs(line.box.left - options[b].box!!.left))
}
