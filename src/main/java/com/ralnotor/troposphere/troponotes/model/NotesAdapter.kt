/*
 * Shows notes in a RecyclerView, grouped under category headers and ordered or filtered by a
 * sorting choice. setNotesList splits the notes into sections. filterByItemType then flattens each
 * non-empty section into its header followed by its notes and stores the result in current, which
 * every adapter callback reads. The last sorting choice is kept, so a new notes list is shown with
 * it already applied. Layout resource ids double as view types.
 */
package com.ralnotor.troposphere.troponotes.model

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.ralnotor.troposphere.BR
import com.ralnotor.troposphere.troponotes.R
import com.ralnotor.troposphere.troponotes.analytics.NotesAnalytics
import com.ralnotor.troposphere.troponotes.anim.notesController
import com.ralnotor.troposphere.troponotes.database.Note

class NotesAdapter(

    private val categories: List<Category>?,

    ): RecyclerView.Adapter<NoteHolder>() {

    private var sorting: SortingItem? = null
    private var sections: List<Section> = emptyList()
    private var current: List<Any> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteHolder {
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.context), viewType, parent, false
        )
        binding.setVariable(BR.handler, parent.notesController())
        return NoteHolder(binding)
    }

    override fun onBindViewHolder(holder: NoteHolder, position: Int) {
        current[position].let {
            if (it is Note)
                // Note content starting with an image tag is shown as an ellipsis instead of
                // markup.
                holder.binding.setVariable(BR.content, it.content.let { content ->
                    if (content.startsWith("<img")) "..." else content
                })
            holder.binding.setVariable(BR.data, it)
        }
        holder.binding.executePendingBindings()
    }

    override fun getItemCount(): Int = current.size

    override fun getItemViewType(position: Int): Int =
        if (current[position] is Note) R.layout.note_item else R.layout.category_item

    fun getItem(position: Int): Any = current[position]

    // Notes use their creation date, category headers a non-positive index
    override fun getItemId(position: Int): Long {
        val item = current[position]
        return when (item) {
            is Note -> item.creationDate.toLong()
            else -> (categories ?: emptyList()).indexOf(item) * -1L
        }
    }

    init {
        setHasStableIds(true)
    }

    fun setNotesList(notes: List<Note>?) {
        sections = getSections(notes)
        filterByItemType(sorting)
    }

    private fun getSections(update: List<Note>?): List<Section> {
        val notes = (update ?: emptyList()).toMutableList()
        // Without categories, or with no notes, everything goes into one headerless section, and
        // notes whose category matches no id are left out.
        if (categories != null && notes.isNotEmpty()) {
            return categories.map { Section(it, notes.filter { note -> note.category == it.id }) }
        }
        return listOf(Section(null, notes))
    }

    fun filterByItemType(item: SortingItem?) {
        // Analytics are sent only when an earlier sorting existed and the label changed, so the
        // first choice is not reported.
        if (sorting != null && sorting?.label != item?.label) {
            item?.let { NotesAnalytics.onSortBy(it.label) }
        }
        sorting = item
        current = sections.map {
            val notes = it.filter(item)
            val objects = mutableListOf<Any>()
            // A section whose filtered notes are empty adds nothing, not even its header.
            if (notes.isNotEmpty()) {
                it.header?.let { header -> objects.add(header) }
                objects.addAll(notes)
            }
            objects
        }.flatten()
        notifyDataSetChanged()
    }
}
