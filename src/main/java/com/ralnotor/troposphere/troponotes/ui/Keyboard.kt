package com.ralnotor.troposphere.troponotes.ui

import android.util.SparseIntArray
import androidx.databinding.ObservableBoolean

/** Whether the soft keyboard is shown, as NoteEditLayout measures it; one value for the process. */
val hasKeyboard = ObservableBoolean(false)

/** The largest note layout height seen, by layout width. */
val maximumHeight = SparseIntArray()
