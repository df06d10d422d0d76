/*
 * Implementers receive the bitmap itself through onImageReady.
 */
package com.ralnotor.troposphere.troponotes.photo

import android.graphics.Bitmap

/** Told when a note image has been loaded. */
interface NoteImageListener {
    fun onImageReady(bitmap: Bitmap)
}
