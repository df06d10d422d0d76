/*
 * Finds the dialog's background, close button and image by id and passes them to the base class as
 * typed fields. There are no variables or expressions, so every binding hook is a no-op: nothing
 * is ever pending, and setVariable turns down every id.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.views.TouchImageView;

/** Binding of R.layout.dialog_image: its views only, no variables. */
public class DialogImageBindingImpl extends DialogImageBinding {
    /**
     * Maps view ids to slots 1 to 3; slot 0 is the root, so mapBindings gets 4.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.background, 1);
        sViewsWithIds.put(R.id.close, 2);
        sViewsWithIds.put(R.id.image, 3);
    }

    public DialogImageBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private DialogImageBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (View) bindings[1], (AppCompatImageButton) bindings[2], (TouchImageView) bindings[3]);
        // No invalidateAll follows, since executeBindings has nothing to apply.
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
