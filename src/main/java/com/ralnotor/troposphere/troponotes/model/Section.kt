/*
 * Groups notes under an optional category header, and filter either sorts them by title, sorts
 * them newest first, or keeps only notes whose color equals the label.
 */
package com.ralnotor.troposphere.troponotes.model

import com.ralnotor.troposphere.troponotes.database.Note

class Section(
    val header: Category? = null,
    val notes: List<Note>,
) {

    fun filter(sorting: SortingItem?): List<Note> {
        return when (sorting?.type) {
            null, 0 -> notes.sortedBy { it.title }
            1 -> notes.sortedByDescending { it.creationDate }
            else -> notes.filter { note -> note.color == sorting.label }
        }
    }
}
