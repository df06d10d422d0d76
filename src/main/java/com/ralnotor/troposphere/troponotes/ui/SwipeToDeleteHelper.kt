/*
 * Plugs into ItemTouchHelper. getSwipeDirs lets only note rows move, onChildDraw and clearView act
 * on the row's foreground view alone, and onSwiped passes the row's adapter position on. Every
 * holder must be a NoteHolder, or the casts throw.
 */
package com.ralnotor.troposphere.troponotes.ui

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ralnotor.troposphere.troponotes.databinding.NoteItemBinding
import com.ralnotor.troposphere.troponotes.model.NoteHolder

/**
 * Swipes note rows (not category rows) aside; only the row's foreground moves, uncovering the
 * delete background, and the listener is told which position was swiped.
 */
class SwipeToDeleteHelper(
    dragDirs: Int,
    swipeDirs: Int,
    private val listener: SwipeToDeleteListener
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    interface SwipeToDeleteListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }

    /**
     * Returning false means a drag never reorders rows.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ) = false

    /**
     * Category rows get 0, no direction, so they cannot be swiped; this also confines foreground's
     * NoteItemBinding cast to note rows.
     */
    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if ((viewHolder as NoteHolder).binding is NoteItemBinding) super.getSwipeDirs(recyclerView, viewHolder) else 0

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        // The default UI util translates just the foreground by dX, leaving the background in
        // place.
        getDefaultUIUtil().onDraw(c, recyclerView, foreground(viewHolder), dX, dY, actionState, isCurrentlyActive)
    }

    // The row stays in the list until the observed notes change, so its foreground is put back.
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        getDefaultUIUtil().clearView(foreground(viewHolder))
    }

    private fun foreground(viewHolder: RecyclerView.ViewHolder) =
        ((viewHolder as NoteHolder).binding as NoteItemBinding).viewForeground
}
