/*
 * Sizes the binding from ModKt.DEFAULT_COLOR_COUNT and gives every swatch one shared click
 * listener. setView stores the view and requests a rebind. executeBindings then registers on the
 * view's selectedColor field and repaints every swatch. A later change to that field reaches
 * onFieldChange and triggers another pass.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableField;

import com.ralnotor.troposphere.BR;
import com.ralnotor.troposphere.troponotes.BindingsKt;
import com.ralnotor.troposphere.troponotes.ModKt;
import com.ralnotor.troposphere.troponotes.NotesView;

/**
 * Swatch i shows colour i of the mod (bindColorId), ringed when it is the view's selected colour;
 * a tap hands the swatch to view.setColor. Slot 0 observes view.selectedColor.
 */
public class ColorChooserBindingImpl extends ColorChooserBinding {
    private long mDirtyFlags = -1L;

    public ColorChooserBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // With n colours the mapped array has n + 1 slots, the root first, and swatches drops the
        // root to keep n views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, ModKt.DEFAULT_COLOR_COUNT + 1, null, null));
    }

    private ColorChooserBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1, swatches(bindings));
        root.setTag(null);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mView is read at click time, so a later setView applies without new listeners,
                // and taps made before any view is set are ignored.
                NotesView view = mView;
                if (view != null) {
                    view.setColor(v);
                }
            }
        };
        for (ImageView swatch : swatches) {
            swatch.setTag(null);
            swatch.setOnClickListener(onClick);
        }
        setRootTag(root);
        invalidateAll();
    }

    private static ImageView[] swatches(Object[] bindings) {
        ImageView[] swatches = new ImageView[bindings.length - 1];
        for (int i = 0; i < swatches.length; i++) {
            swatches[i] = (ImageView) bindings[i + 1];
        }
        return swatches;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (BR.view == variableId) {
            setView((NotesView) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setView(@Nullable NotesView view) {
        this.mView = view;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.view);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // ObservableField.set reports BR._all, and returning true makes the base class request a
        // rebind.
        if (localFieldId == 0 && fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Every swatch is repainted on each pass whatever the flags held, so the flags only serve
        // hasPendingBindings.
        synchronized (this) {
            mDirtyFlags = 0;
        }
        NotesView view = mView;
        ObservableField<String> selectedColor = view != null ? view.getSelectedColor() : null;
        // Re-registering slot 0 moves the listener to the current view's field and drops it when
        // there is no view.
        updateRegistration(0, selectedColor);
        String selected = selectedColor != null ? selectedColor.get() : null;
        for (int i = 0; i < swatches.length; i++) {
            BindingsKt.bindColorId(swatches[i], i, selected);
        }
    }
}
