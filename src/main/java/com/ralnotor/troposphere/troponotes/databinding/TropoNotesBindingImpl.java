/*
 * Keeps the notes screen in step with its controller. Setting the controller sets bit 0x8.
 * executeBindings then reads texts and fonts through controller.mod and wires the spinner's
 * item-selected listener to the controller. It also observes three LiveData visibility values,
 * whose updates return through onFieldChange as bits 0x1, 0x2 and 0x4. Bit 0x10 is the full
 * refresh set by invalidateAll. It alone drives the two fixed config-text lookups. Each group of
 * views is rewritten only when one of its input bits is set.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.BR;
import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;

public class TropoNotesBindingImpl extends TropoNotesBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that have ids but no bound values are found by id and placed in slots 7 to 10. The
        // bound views are found by their layout tags in slots 0 to 6.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline3, 7);
        sViewsWithIds.put(R.id.guideline4, 8);
        sViewsWithIds.put(R.id.notes, 9);
        sViewsWithIds.put(R.id.divider, 10);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    // listeners
    private OnItemSelectedImpl onSortingMethodChangedListener;

    public TropoNotesBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Eleven slots: 0 root, 1 textView3, 2 textView4, 3 options, 4 listParent, 5
        // emptyListTitle, 6 emptyListSubtitle, then guideline3, guideline4, notes and divider.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private TropoNotesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local fields give observer slots 0, 1 and 2, used for the subtitle, title and
        // notes-list visibility LiveData.
        super(bindingComponent, root, 3
            , (android.view.View) bindings[10]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (androidx.constraintlayout.widget.Guideline) bindings[7]
            , (androidx.constraintlayout.widget.Guideline) bindings[8]
            , (com.google.android.material.card.MaterialCardView) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[9]
            , (androidx.appcompat.widget.AppCompatSpinner) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Only tag-located views have their tags cleared. The four id-mapped views are skipped
        // here.
        this.emptyListSubtitle.setTag(null);
        this.emptyListTitle.setTag(null);
        this.listParent.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.options.setTag(null);
        this.textView3.setTag(null);
        this.textView4.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 sets no per-field bit, but every mask in executeBindings includes it, so
                // all groups refresh, including the config texts.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // The controller is the only variable. Any other id returns false.
        if (BR.controller == variableId) {
            setController((com.ralnotor.troposphere.troponotes.TropoNotesController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setController(@Nullable TropoNotesController controller) {
        this.mController = controller;
        synchronized(this) {
            // A controller change satisfies masks 0x18, 0x19, 0x1a and 0x1c, but not the 0x10-only
            // config-text block, so those texts are not looked up again.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The slot numbers match the updateLiveDataRegistration calls in executeBindings. Any
        // other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeControllerEmptyListSubtitleVisibility((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
            case 1 :
                return onChangeControllerEmptyListTitleVisibility((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
            case 2 :
                return onChangeControllerNotesListVisibility((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeControllerEmptyListSubtitleVisibility(androidx.lifecycle.MutableLiveData<java.lang.Integer> controllerEmptyListSubtitleVisibility, int fieldId) {
        // A LiveData update arrives with BR._all. Only then is the bit set and true returned,
        // which makes the base schedule a rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeControllerEmptyListTitleVisibility(androidx.lifecycle.MutableLiveData<java.lang.Integer> controllerEmptyListTitleVisibility, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeControllerNotesListVisibility(androidx.lifecycle.MutableLiveData<java.lang.Integer> controllerNotesListVisibility, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes a snapshot and resets the flags under the lock, so a LiveData update or setter
            // arriving mid-pass starts a new rebind instead of being dropped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Integer controllerEmptyListSubtitleVisibilityValue = null;
        com.ralnotor.troposphere.utils.Font controllerModFontsSortLabel = null;
        com.ralnotor.troposphere.troponotes.TropoNotesController controller = mController;
        androidx.lifecycle.MutableLiveData<java.lang.Integer> controllerEmptyListSubtitleVisibility = null;
        java.lang.Integer controllerNotesListVisibilityValue = null;
        OnItemSelectedImpl controllerOnSortingMethodChanged = null;
        int safeUnboxControllerEmptyListSubtitleVisibility = 0;
        com.ralnotor.troposphere.troponotes.Mod controllerMod = null;
        com.ralnotor.troposphere.utils.Font controllerModFontsTitle = null;
        com.ralnotor.troposphere.utils.Font controllerModFontsEmptyListTitle = null;
        com.ralnotor.troposphere.troponotes.Lang controllerModLang = null;
        com.ralnotor.troposphere.troponotes.Fonts controllerModFonts = null;
        androidx.lifecycle.MutableLiveData<java.lang.Integer> controllerNotesListVisibility = null;
        java.lang.String controllerModEmptyListSubtitle = null;
        java.lang.Integer controllerEmptyListTitleVisibilityValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.Integer> controllerEmptyListTitleVisibility = null;
        java.lang.String controllerModEmptyListTitle = null;
        com.ralnotor.troposphere.utils.Font controllerModFontsEmptyListSubtitle = null;
        int safeUnboxControllerEmptyListTitleVisibility = 0;
        int safeUnboxControllerNotesListVisibility = 0;

        // 0x1f covers every bit. With nothing dirty, all lookups and writes are skipped and the
        // locals keep their null or zero defaults.
        if ((dirtyFlags & 0x1fL) != 0) {


            if ((dirtyFlags & 0x18L) != 0) {

                    // The listener object is created once and reused, and setValue points it at
                    // the current controller. With a null controller this block is skipped, the
                    // listener stays null, and the spinner's listener is cleared further down.
                    if (controller != null) {
                        // read controller::onSortingMethodChanged
                        controllerOnSortingMethodChanged = (((this.onSortingMethodChangedListener) == (null)) ? (this.onSortingMethodChangedListener = new OnItemSelectedImpl()) : this.onSortingMethodChangedListener).setValue(controller);
                        // read controller.mod
                        controllerMod = controller.getMod();
                    }


                    // A null mod leaves lang and fonts null, so every text and font below becomes
                    // null.
                    if ((controllerMod) != (null)) {
                        // read controller.mod.lang
                        controllerModLang = controllerMod.getLang();
                        // read controller.mod.fonts
                        controllerModFonts = controllerMod.getFonts();
                    }


                    // A missing lang leaves both empty-list strings null, which clears those text
                    // views.
                    if ((controllerModLang) != (null)) {
                        // read controller.mod.lang.emptyListSubtitle
                        controllerModEmptyListSubtitle = controllerModLang.getEmptyListSubtitle();
                        // read controller.mod.lang.emptyListTitle
                        controllerModEmptyListTitle = controllerModLang.getEmptyListTitle();
                    }


                    // These four fonts feed four bindFont calls. A null fonts object sends null to
                    // all four.
                    if ((controllerModFonts) != (null)) {
                        // read controller.mod.fonts.sortLabel
                        controllerModFontsSortLabel = controllerModFonts.getSortLabel();
                        // read controller.mod.fonts.emptyListSubtitle
                        controllerModFontsEmptyListSubtitle = controllerModFonts.getEmptyListSubtitle();
                        // read controller.mod.fonts.emptyListTitle
                        controllerModFontsEmptyListTitle = controllerModFonts.getEmptyListTitle();
                        // read controller.mod.fonts.title
                        controllerModFontsTitle = controllerModFonts.getTitle();
                    }
            }
            // Reading the LiveData again on each pass moves the observer to the current
            // controller's object. A null controller passes null, which drops the slot 0 observer.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (controller != null) {
                        // read controller.emptyListSubtitleVisibility
                        controllerEmptyListSubtitleVisibility = controller.getEmptyListSubtitleVisibility();
                    }
                    // The library only observes LiveData while a lifecycle owner is set on the
                    // binding. Without an owner, later value changes do not reach onFieldChange.
                    updateLiveDataRegistration(0, controllerEmptyListSubtitleVisibility);


                    if (controllerEmptyListSubtitleVisibility != null) {
                        // read controller.emptyListSubtitleVisibility.getValue()
                        controllerEmptyListSubtitleVisibilityValue = controllerEmptyListSubtitleVisibility.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(controller.emptyListSubtitleVisibility.getValue())
                    safeUnboxControllerEmptyListSubtitleVisibility = androidx.databinding.ViewDataBinding.safeUnbox(controllerEmptyListSubtitleVisibilityValue);
            }
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (controller != null) {
                        // read controller.emptyListTitleVisibility
                        controllerEmptyListTitleVisibility = controller.getEmptyListTitleVisibility();
                    }
                    updateLiveDataRegistration(1, controllerEmptyListTitleVisibility);


                    if (controllerEmptyListTitleVisibility != null) {
                        // read controller.emptyListTitleVisibility.getValue()
                        controllerEmptyListTitleVisibilityValue = controllerEmptyListTitleVisibility.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(controller.emptyListTitleVisibility.getValue())
                    safeUnboxControllerEmptyListTitleVisibility = androidx.databinding.ViewDataBinding.safeUnbox(controllerEmptyListTitleVisibilityValue);
            }
            // Example: notesListVisibility holding View.GONE (8) hides listParent. An unset or
            // null value unboxes to 0, which is View.VISIBLE, so listParent shows.
            if ((dirtyFlags & 0x1cL) != 0) {

                    if (controller != null) {
                        // read controller.notesListVisibility
                        controllerNotesListVisibility = controller.getNotesListVisibility();
                    }
                    updateLiveDataRegistration(2, controllerNotesListVisibility);


                    if (controllerNotesListVisibility != null) {
                        // read controller.notesListVisibility.getValue()
                        controllerNotesListVisibilityValue = controllerNotesListVisibility.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(controller.notesListVisibility.getValue())
                    safeUnboxControllerNotesListVisibility = androidx.databinding.ViewDataBinding.safeUnbox(controllerNotesListVisibilityValue);
            }
        }
        // Example: dirtyFlags of 0x1 (subtitle visibility only) fails this mask, so texts, fonts
        // and the listener stay as they are, and only the 0x19 group runs.
        if ((dirtyFlags & 0x18L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.emptyListSubtitle, controllerModEmptyListSubtitle);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.emptyListSubtitle, controllerModFontsEmptyListSubtitle, null);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.emptyListTitle, controllerModEmptyListTitle);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.emptyListTitle, controllerModFontsEmptyListTitle, null);
            // The two nulls mean there is no nothing-selected callback and no two-way change
            // listener. Only item selection is forwarded.
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.options, controllerOnSortingMethodChanged, null, null);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.textView3, controllerModFontsTitle, null);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.textView4, controllerModFontsSortLabel, null);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            // Each visibility is written straight from its LiveData value, so the controller must
            // supply valid View visibility constants.
            this.emptyListSubtitle.setVisibility(safeUnboxControllerEmptyListSubtitleVisibility);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            this.emptyListTitle.setVisibility(safeUnboxControllerEmptyListTitleVisibility);
        }
        if ((dirtyFlags & 0x1cL) != 0) {

            // listParent, the card around the list, is what gets hidden. The notes RecyclerView
            // itself is never given a visibility here.
            this.listParent.setVisibility(safeUnboxControllerNotesListVisibility);
        }
        // This runs only on a full refresh. The keys are fixed strings, so a controller change has
        // nothing to update here.
        if ((dirtyFlags & 0x10L) != 0) {

                com.ralnotor.troposphere.utils.BindingAdapters.setConfigText(this.textView3, "lang.label.title", false, false, null);
                com.ralnotor.troposphere.utils.BindingAdapters.setConfigText(this.textView4, "lang.label.sort", false, false, null);
        }
    }
    // Listener Stub Implementations
    public static class OnItemSelectedImpl  implements androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected{
        private com.ralnotor.troposphere.troponotes.TropoNotesController value;
        /**
         * Returns this only for a non-null controller. A null controller yields a null listener,
         * so the binding clears the callback rather than keeping a stale one.
         */
        public OnItemSelectedImpl setValue(com.ralnotor.troposphere.troponotes.TropoNotesController value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onItemSelected(android.widget.AdapterView parent, android.view.View view, int position, long id) {
            // Passes the spinner's selection on to the controller with the same four arguments. It
            // relies on value having been set, because no listener is handed out with a null
            // value.
            this.value.onSortingMethodChanged(parent, view, position, id);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
