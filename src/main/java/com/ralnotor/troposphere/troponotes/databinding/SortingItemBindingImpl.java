/*
 * Keeps the sorting row's views in step with three variables: an item, a bullet margin and a
 * controller. Each setter stores its value, sets one dirty bit under the object lock and requests
 * a rebind. executeBindings then snapshots and clears the bits and rewrites only the views whose
 * inputs changed. Bits 0x1, 0x2 and 0x4 stand for item, bullet margin and controller, and 0x8
 * means refresh everything. The masks 0x9, 0xa and 0xc each pair one variable with that full
 * refresh. Null variables fall back to defaults (type 0, margin 0, null font) instead of failing.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.BR;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.model.SortingItem;

public class SortingItemBindingImpl extends SortingItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // There are no included layouts and no id-only views, so every view is found through the
        // binding tags the layout places on it.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public SortingItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots: 0 is the root ConstraintLayout, 1 text, 2 bullet, 3 divider and 4 arrow,
        // matching the casts in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private SortingItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[2]
            , (android.view.View) bindings[3]
            , (android.widget.TextView) bindings[1]
            );
        // Clears the tags that were used to locate the views. setRootTag then marks the root so
        // that bind() can find this binding again.
        this.arrow.setTag(null);
        this.bullet.setTag(null);
        this.divider.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.text.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with the full-refresh bit, so the first pass writes
        // every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is assignment, not OR. Dropping pending per-variable bits loses nothing,
                // because every mask in executeBindings includes 0x8.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from any setter or invalidateAll until the next executeBindings resets
            // the flags to 0.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns false for any id this layout does not declare, so a caller can offer a variable
        // without knowing whether the layout uses it.
        if (BR.item == variableId) {
            setItem((com.ralnotor.troposphere.troponotes.model.SortingItem) variable);
        }
        else if (BR.bulletMargin == variableId) {
            setBulletMargin((java.lang.Integer) variable);
        }
        else if (BR.controller == variableId) {
            setController((com.ralnotor.troposphere.troponotes.TropoNotesController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The dirty bit is set before the rebind is requested, so the scheduled pass is sure to see
     * it. notifyPropertyChanged tells listeners on this binding's own item property.
     */
    public void setItem(@Nullable SortingItem item) {
        this.mItem = item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }
    public void setBulletMargin(@Nullable Integer bulletMargin) {
        this.mBulletMargin = bulletMargin;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.bulletMargin);
        super.requestRebind();
    }
    public void setController(@Nullable TropoNotesController controller) {
        this.mController = controller;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The base was given zero local fields, so no observable is registered and no field change
        // can require a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes a snapshot and resets the flags under the lock. A setter that runs during the
            // pass sets fresh bits and triggers another rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralnotor.troposphere.troponotes.model.SortingItem item = mItem;
        java.lang.Integer bulletMargin = mBulletMargin;
        com.ralnotor.troposphere.troponotes.TropoNotesController controller = mController;

        int androidxDatabindingViewDataBindingSafeUnboxBulletMargin = 0;
        java.lang.String itemLabel = null;
        int itemType = 0;
        boolean itemTypeEquals2 = false;
        java.lang.String itemTypeEquals2ItemLabelNull = null;
        boolean itemTypeEquals0 = false;
        com.ralnotor.troposphere.utils.Font controllerModFontsSortOption = null;
        com.ralnotor.troposphere.troponotes.Fonts controllerModFonts = null;
        com.ralnotor.troposphere.troponotes.Mod controllerMod = null;
        int itemTypeEquals0ViewVisibleViewGone = 0;

        // Example: type 0 gives arrow and divider View.VISIBLE. Type 2 with label "Work" gives
        // bindBulletColor("Work", "Work") and hides both. Type 1 gives ("Work", null) and hides
        // both.
        if ((dirtyFlags & 0x9L) != 0) {

                // A null item leaves the label null and the type 0, so the row is drawn as a type
                // 0 row with no text.
                if (item != null) {
                    // read item.label
                    itemLabel = item.getLabel();
                    // read item.type
                    itemType = item.getType();
                }

                // read item.type == 2
                itemTypeEquals2 = (itemType) == (2);
                // read item.type == 0
                itemTypeEquals0 = (itemType) == (0);
            if((dirtyFlags & 0x9L) != 0) {
                if(itemTypeEquals2) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(itemTypeEquals0) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
                // read item.type == 2 ? item.label : null
                itemTypeEquals2ItemLabelNull = ((itemTypeEquals2) ? (itemLabel) : (null));
                // read item.type == 0 ? View.VISIBLE : View.GONE
                itemTypeEquals0ViewVisibleViewGone = ((itemTypeEquals0) ? ((android.view.View.VISIBLE)) : ((android.view.View.GONE)));
        }

        // safeUnbox turns a null bulletMargin into 0, so bindMarginStart always receives a plain
        // int.
        if ((dirtyFlags & 0xaL) != 0) {

                // read androidx.databinding.ViewDataBinding.safeUnbox(bulletMargin)
                androidxDatabindingViewDataBindingSafeUnboxBulletMargin = androidx.databinding.ViewDataBinding.safeUnbox(bulletMargin);
        }
        if ((dirtyFlags & 0xcL) != 0) {

                // Each link of controller.mod.fonts is null-checked. A null anywhere leaves
                // sortOption null, and that null is passed on to bindFont.
                if (controller != null) {
                    // read controller.mod
                    controllerMod = controller.getMod();
                }

                if (controllerMod != null) {
                    // read controller.mod.fonts
                    controllerModFonts = controllerMod.getFonts();
                }

                if (controllerModFonts != null) {
                    // read controller.mod.fonts.sortOption
                    controllerModFontsSortOption = controllerModFonts.getSortOption();
                }
        }
        // Views are written only after all values are computed. Each group is guarded by the same
        // mask that computed its inputs.
        if ((dirtyFlags & 0x9L) != 0) {

            // The arrow and the divider share one computed visibility, so they always show or hide
            // together.
            this.arrow.setVisibility(itemTypeEquals0ViewVisibleViewGone);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindBulletColor(this.bullet, itemLabel, itemTypeEquals2ItemLabelNull);
            this.divider.setVisibility(itemTypeEquals0ViewVisibleViewGone);
            // The label is set even when it is null, which clears any text left from a previous
            // item.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.text, itemLabel);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            com.ralnotor.troposphere.troponotes.BindingsKt.bindMarginStart(this.bullet, androidxDatabindingViewDataBindingSafeUnboxBulletMargin);
        }
        // The sortOption font goes to the text view only. The bullet and the arrow are not touched
        // by controller changes.
        if ((dirtyFlags & 0xcL) != 0) {

            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.text, controllerModFontsSortOption, null);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
