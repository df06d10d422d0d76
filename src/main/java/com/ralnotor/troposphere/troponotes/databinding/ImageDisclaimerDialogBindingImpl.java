/*
 * Finds the disclaimer text and its accept and cancel buttons by id and hands them to the base
 * class. There are no variables or expressions, so the binding hooks do nothing and setVariable
 * turns down every id.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnotor.troposphere.troponotes.R;

/** Binding of R.layout.image_disclaimer_dialog: its views only, no variables. */
public class ImageDisclaimerDialogBindingImpl extends ImageDisclaimerDialogBinding {
    /**
     * Slots 1 to 3 follow the ids below; slot 0 is the root, hence 4 for mapBindings.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.info, 1);
        sViewsWithIds.put(R.id.accept, 2);
        sViewsWithIds.put(R.id.cancel, 3);
    }

    public ImageDisclaimerDialogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private ImageDisclaimerDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base constructor takes accept, cancel, then info, so the slots are passed as 2, 3, 1
        // rather than in slot order.
        super(bindingComponent, root, 0, (Button) bindings[2], (Button) bindings[3], (TextView) bindings[1]);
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
