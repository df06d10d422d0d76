/*
 * Maps a layout id and an inflated root view to the generated binding class for that notes layout.
 * getDataBinder checks each known layout in turn. It builds the Impl only when both the id and the
 * root's tag agree. A view inflated from another layout, or one without binding tags, therefore
 * gets no binding.
 */
package com.ralnotor.troposphere.troponotes;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.databinding.CategoryItemBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.ColorChooserBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.DialogImageBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.DialogSelectPhotoTypeBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.ImageDisclaimerDialogBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.NoteItemBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.NotesEditViewBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.SortingItemBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.TropoNotesBindingImpl;

/**
 * The bindings of the notes layouts, found by DataBindingUtil through
 * META-INF/services/androidx.databinding.DataBinderMapper. A layout's root carries the tag
 * "layout/&lt;name&gt;_0"; a root without it is not bound.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // String.valueOf turns a missing tag into "null", which matches no layout, instead of
        // throwing.
        String tag = String.valueOf(view.getTag());
        // Tags must match exactly, including the _0 suffix.
        if (layoutId == R.layout.tropo_notes && tag.equals("layout/tropo_notes_0")) {
            return new TropoNotesBindingImpl(component, view);
        } else if (layoutId == R.layout.note_item && tag.equals("layout/note_item_0")) {
            return new NoteItemBindingImpl(component, view);
        } else if (layoutId == R.layout.category_item && tag.equals("layout/category_item_0")) {
            return new CategoryItemBindingImpl(component, view);
        } else if (layoutId == R.layout.sorting_item && tag.equals("layout/sorting_item_0")) {
            return new SortingItemBindingImpl(component, view);
        } else if (layoutId == R.layout.notes_edit_view && tag.equals("layout/notes_edit_view_0")) {
            return new NotesEditViewBindingImpl(component, view);
        } else if (layoutId == R.layout.color_chooser && tag.equals("layout/color_chooser_0")) {
            return new ColorChooserBindingImpl(component, view);
        } else if (layoutId == R.layout.dialog_select_photo_type && tag.equals("layout/dialog_select_photo_type_0")) {
            return new DialogSelectPhotoTypeBindingImpl(component, view);
        } else if (layoutId == R.layout.dialog_image && tag.equals("layout/dialog_image_0")) {
            return new DialogImageBindingImpl(component, view);
        } else if (layoutId == R.layout.image_disclaimer_dialog && tag.equals("layout/image_disclaimer_dialog_0")) {
            return new ImageDisclaimerDialogBindingImpl(component, view);
        }
        // Null tells the caller that this mapper has no binding for the view: the layout id is
        // unknown, or the tag does not match the id.
        return null;
    }
}
