package com.ralnotor.troposphere.troponotes.model

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/** A row of the notes list: a note or a category header, with its binding. */
class NoteHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
