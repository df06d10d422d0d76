/*
 * The call carries no values; only the fact of a change is passed.
 */
package com.ralnotor.troposphere.troponotes.ui

/** Told when the note layout's measured height changes. */
interface NoteLayoutListener {
    fun onLayoutChanged()
}
