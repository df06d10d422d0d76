package com.ralnotor.troposphere.troponotes.model

/**
 * Sorting rule to notes and color options data
 *
 * @param type 0 to sort by alphabetical order, 1 for creation date, 2 when sorting by color
 * @param label name or color code
 */
class SortingItem(val type: Int, val label: String)
