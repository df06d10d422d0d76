/*
 * Supplies the sorting dropdown: two fixed options, all notes and recently added, followed by one
 * color option per configured color. The constructor measures the widest color label in the
 * sort-option font. Each inflated row gets that width plus 40 dp as its bullet margin.
 */
package com.ralnotor.troposphere.troponotes.model

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.ralnotor.troposphere.troponotes.LABEL
import com.ralnotor.troposphere.troponotes.TropoNotesController
import com.ralnotor.troposphere.troponotes.anim.notesController
import com.ralnotor.troposphere.troponotes.databinding.SortingItemBinding
import com.ralnotor.troposphere.utils.Utils

class SortingAdapter(val controller: TropoNotesController): BaseAdapter() {

    private val items = ArrayList<SortingItem>()

    private val bulletMargin: Int

    init {
        items.add(SortingItem(0, controller.mod.lang.allNotes))
        items.add(SortingItem(1, controller.mod.lang.recentlyAdded))
        val paint = Paint().also {
            it.typeface = controller.mod.fonts.sortOption.typeface
            it.textSize = controller.mod.fonts.sortOption.height.toFloat()
        }
        var width = 0
        // The index starts at 0, and the loop ends at the first index where colors.get returns
        // null, so only colors numbered contiguously from 0 are listed.
        var index = 0
        // Adds one item per configured color and measures the widest label
        while (controller.mod.colors.get(index++)?.also {
            items.add(SortingItem(2, it.getString(LABEL)))
            it.getString(LABEL).let { text ->
                val measureText = paint.measureText(text)
                if (measureText > width)
                    width = measureText.toInt()
            }
        } != null);
        bulletMargin = width + Utils.dp2px(40f)
    }

    override fun getView(index: Int, view: View?, viewGroup: ViewGroup): View {
        val binding = if (view == null) SortingItemBinding.inflate(
            controller.layoutInflater, viewGroup, false
        ).also {
            it.controller = viewGroup.notesController()
            it.bulletMargin = bulletMargin
            // Storing the binding in the tag lets a recycled view skip inflation in the else
            // branch.
            it.root.tag = it
        } else view.tag as SortingItemBinding
        binding.item = items[index]
        binding.executePendingBindings()
        return binding.root
    }

    override fun getItem(index: Int): SortingItem = items[index]

    override fun getCount(): Int = items.size

    /**
     * Ids are positions, since items change only in the constructor.
     */
    override fun getItemId(index: Int): Long = index.toLong()

}
