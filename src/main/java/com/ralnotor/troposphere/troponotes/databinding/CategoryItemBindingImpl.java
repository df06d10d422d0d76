/*
 * Tracks pending work in mDirtyFlags: bit 0x1 stands for data, 0x2 for handler and 0x4 for
 * everything. executeBindings redoes only what those bits ask for. setVariable sets a bit and
 * requests a rebind, and invalidateAll sets 0x4 so that both the text and the font are applied.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnotor.troposphere.BR;
import com.ralnotor.troposphere.troponotes.BindingsKt;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.model.Category;

/** Shows the category's title in the category label font. */
public class CategoryItemBindingImpl extends CategoryItemBinding {
    /**
     * -1 marks every bit dirty until the constructor's invalidateAll narrows it to 0x4.
     */
    private long mDirtyFlags = -1L;

    public CategoryItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Slot 0 of the mapped views is the root and slot 1 the title, hence a size of 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, null));
    }

    private CategoryItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextView) bindings[1]);
        root.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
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
        if (BR.data == variableId) {
            mData = (Category) variable;
        } else if (BR.handler == variableId) {
            mHandler = (TropoNotesController) variable;
        } else {
            return false;
        }
        synchronized (this) {
            mDirtyFlags |= BR.data == variableId ? 0x1L : 0x2L;
        }
        notifyPropertyChanged(variableId);
        super.requestRebind();
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Flags are taken and cleared under the lock, so a variable set while bindings run
            // marks a fresh bit for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x5L) != 0) {
            title.setText(mData != null ? mData.getTitle() : null);
        }
        // Setting only the handler gives flags 0x2: 0x2 & 0x5 is 0, so the text stays, while 0x2 &
        // 0x6 rebinds the font; a null handler leaves the old font.
        if ((dirtyFlags & 0x6L) != 0 && mHandler != null) {
            BindingsKt.bindFont(title, mHandler.getMod().getFonts().getCategory(), null);
        }
    }
}
