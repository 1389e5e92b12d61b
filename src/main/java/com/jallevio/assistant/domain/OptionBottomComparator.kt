/*
 * Orders option indices by a previous comparator, breaking its ties so options with larger box
 * bottoms come first.
 */
package com.jallevio.assistant.domain

class OptionBottomComparator(private val previous: Comparator<Int>, private val options: List<Option>) : Comparator<Int> {
    override fun compare(a: Int, b: Int) = previous.compare(a, b).let { if (it != 0) it else compareValues(options[b].box!!.bottom, options[a].box!!.bottom) }
}
