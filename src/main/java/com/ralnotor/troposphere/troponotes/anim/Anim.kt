/*
 * Small view helpers to reach the hosting notes controller and to fade views.
 */
package com.ralnotor.troposphere.troponotes.anim

import android.view.View
import com.ralnotor.troposphere.troponotes.TropoNotesController

/**
 * The view's context must be a TropoNotesController, or the cast throws.
 */
fun View.notesController(): TropoNotesController = context as TropoNotesController

fun fadeIn(v: View) {
    v.visibility = View.VISIBLE
    v.alpha = 0.2f
    v.animate().alpha(1f)
}

fun fadeOut(v: View) {
    v.animate().alpha(0.2f)
        .withEndAction { v.visibility = View.GONE }
}
