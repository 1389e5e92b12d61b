/*
 * Sorts options ascending by label using the label's natural ordering.
 */
package com.jallevio.assistant.domain

class OptionLabelComparator : Comparator<Option> { override fun compare(a: Option, b: Option) = compareValues(a.label, b.label) }
