/*
 * Binds a note-editing screen's views to three variables: a NotesView, a TropoNotesController and
 * an ObservableBoolean keyboard flag. It also binds an included color chooser layout. Each setter
 * stores its variable, ORs a bit into mDirtyFlags and requests a rebind. The observable fields
 * registered under local ids 0 to 6 set their own bits through onFieldChange. executeBindings
 * takes and clears the flags under the lock, recomputes only the values whose masks meet those
 * bits, writes them to the views and then runs the included binding. User actions flow back
 * through small listener objects that forward to the NotesView or the controller, and the done
 * button ends in controller.collapse().
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.ralnotor.troposphere.BR;
import com.ralnotor.troposphere.troponotes.Fonts;
import com.ralnotor.troposphere.troponotes.Mod;
import com.ralnotor.troposphere.troponotes.NotesView;
import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.utils.Font;

import org.telvono.JSONObject;

/**
 * Implements the click Listener interface so that the single done-button callback, built with
 * source id 1, arrives in _internalCallbackOnClick.
 */
public class NotesEditViewBindingImpl extends NotesEditViewBinding implements com.ralnotor.troposphere.troponotes.generated.callback.OnClickListener.Listener {

    /**
     * Layout includes: the view in slot 1, the NoteEditLayout, contains the color_chooser layout,
     * and its binding is stored in slot 14 of the bindings array.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots 15 to 19, for views located by id rather than by binding tag; nothing
     * in executeBindings writes to these five views.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The size 20 must equal the slot count that the public constructor passes to mapBindings,
        // because both describe the same bindings array.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(20);
        sIncludes.setIncludes(1, 
            new String[] {"color_chooser"},
            new int[] {14},
            new int[] {R.layout.color_chooser});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.bg, 15);
        sViewsWithIds.put(R.id.guideline, 16);
        sViewsWithIds.put(R.id.noteBackground, 17);
        sViewsWithIds.put(R.id.guideline2, 18);
        sViewsWithIds.put(R.id.share, 19);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout rootLayout;
    // listeners
    @Nullable
    private OnViewDetachedFromWindowImpl mCloseEditViewListener;
    /**
     * Listener objects are created lazily on first use and then kept, so later binding passes only
     * retarget the existing instance instead of allocating a new one.
     */
    @Nullable
    private AddPhotoListener mAddPhotoListener;
    @Nullable
    private CloseColorChooserListener mCloseColorChooserListener;
    @Nullable
    private OnTextChangedImpl mTextChangedListener;
    @Nullable
    private ShowColorChooserListener mShowColorChooserListener;
    @Nullable
    private ToggleKeyboardListener mToggleKeyboardListener;
    // dirty flag
    private long mDirtyFlags = -1L;
    /**
     * Created once in the constructor and never replaced; it is attached to the done button only
     * on a full refresh.
     */
    private final android.view.View.OnClickListener mDoneCallback;

    /**
     * mapBindings walks the root view and fills a 20-slot array from the tags, sIncludes and
     * sViewsWithIds; the private constructor then casts each slot to its view type.
     */
    public NotesEditViewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private NotesEditViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 7 is the number of local observable field ids, 0 to 6, that onFieldChange dispatches
        // on.
        super(bindingComponent, root, 7
            , (android.widget.ImageButton) bindings[9]
            , (android.widget.ImageView) bindings[2]
            , (android.view.View) bindings[15]
            , (android.widget.ImageView) bindings[4]
            , (com.ralnotor.troposphere.troponotes.databinding.ColorChooserBinding) bindings[14]
            , (android.view.View) bindings[8]
            , (android.widget.TextView) bindings[6]
            , (com.ralnotor.troposphere.troponotes.ui.NoteEditText) bindings[7]
            , (android.view.View) bindings[12]
            , (androidx.constraintlayout.widget.Guideline) bindings[16]
            , (androidx.constraintlayout.widget.Guideline) bindings[18]
            , (android.widget.ImageButton) bindings[11]
            , (com.ralnotor.troposphere.troponotes.ui.NoteScrollView) bindings[17]
            , (com.ralnotor.troposphere.troponotes.ui.NoteEditLayout) bindings[1]
            , (android.view.View) bindings[13]
            , (android.widget.ImageButton) bindings[10]
            , (android.widget.ImageButton) bindings[19]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[5]
            );
        // The tags used to find views during mapping are cleared once the views have been captured
        // into fields.
        this.addPhoto.setTag(null);
        this.arrow.setTag(null);
        this.bullet.setTag(null);
        // Registers the included color chooser binding as a child of this binding.
        setContainedBinding(this.colorChooserLayout);
        this.divider.setTag(null);
        this.done.setTag(null);
        this.editText.setTag(null);
        this.gestureHandler.setTag(null);
        this.keyboard.setTag(null);
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.noteEditLayout.setTag(null);
        this.overlay.setTag(null);
        this.selectColor.setTag(null);
        this.textShort.setTag(null);
        this.title.setTag(null);
        // Links the root view to this binding.
        setRootTag(root);
        // listeners
        mDoneCallback = new com.ralnotor.troposphere.troponotes.generated.callback.OnClickListener(this, 1);
        // Sets the full-refresh bit, so the first executeBindings pass binds every view and
        // attaches the done listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Flag bits: 0x1 is edit-enabled, 0x2 hasKeyboard, 0x4 color chooser, 0x8 text, 0x10 short
        // text, 0x20 gravity, 0x40 selected color, 0x80 view and 0x200 controller. 0x400 is the
        // full refresh, and every mask tested in executeBindings includes it.
        synchronized(this) {
                // Assigns rather than ORs, which also replaces the initial -1 with exactly the
                // full-refresh bit.
                mDirtyFlags = 0x400L;
        }
        // The included binding is invalidated too, so it refreshes in step with this one.
        colorChooserLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads the flags under the same lock the setters write under; the result is also true
        // while the included binding still has work pending.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (colorChooserLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // An unknown id returns false, so the caller can tell that the variable does not belong to
        // this layout. A known id given a value of the wrong type fails at the cast.
        boolean variableSet = true;
        if (BR.hasKeyboard == variableId) {
            setHasKeyboard((androidx.databinding.ObservableBoolean) variable);
        }
        else if (BR.view == variableId) {
            setView((com.ralnotor.troposphere.troponotes.NotesView) variable);
        }
        else if (BR.note == variableId) {
            setNote((org.telvono.JSONObject) variable);
        }
        else if (BR.controller == variableId) {
            setController((com.ralnotor.troposphere.troponotes.TropoNotesController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHasKeyboard(@Nullable androidx.databinding.ObservableBoolean hasKeyboard) {
        // Moves the observation for local id 1 to the new ObservableBoolean, so that later toggles
        // reach onChangeHasKeyboard through onFieldChange.
        updateRegistration(1, hasKeyboard);
        this.mHasKeyboard = hasKeyboard;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Notifies listeners on this binding first, then schedules executeBindings, where bit 0x2
        // selects the keyboard icon work.
        notifyPropertyChanged(BR.hasKeyboard);
        super.requestRebind();
    }
    @Override
    public void setView(@Nullable com.ralnotor.troposphere.troponotes.NotesView view) {
        // The NotesView itself is not observed; its observable children are registered during
        // executeBindings under ids 3 to 6.
        this.mView = view;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(BR.view);
        super.requestRebind();
    }
    @Override
    public void setNote(@Nullable org.telvono.JSONObject note) {
        // Only stores the note: no dirty bit is set and no rebind is requested, and
        // executeBindings never reads mNote.
        this.mNote = note;
    }
    @Override
    public void setController(@Nullable com.ralnotor.troposphere.troponotes.TropoNotesController controller) {
        // The controller's editEnabled observable is registered later, in executeBindings, under
        // local id 0.
        this.mController = controller;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The owner is forwarded so the included color chooser binding observes with the same
        // lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        colorChooserLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the id that was given to updateRegistration. Each case marks its own
        // dirty bit, and the boolean result tells the base class whether a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeControllerEditEnabled((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeHasKeyboard((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeColorChooserLayout((com.ralnotor.troposphere.troponotes.databinding.ColorChooserBinding) object, fieldId);
            case 3 :
                return onChangeViewText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeViewTextShort((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeViewTextGravity((androidx.databinding.ObservableInt) object, fieldId);
            case 6 :
                return onChangeViewSelectedColor((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    /**
     * Only a whole-object change (BR._all) marks the field dirty; a change reported with any other
     * field id returns false and triggers nothing.
     */
    private boolean onChangeControllerEditEnabled(androidx.databinding.ObservableBoolean controllerEditEnabled, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeHasKeyboard(androidx.databinding.ObservableBoolean hasKeyboard, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeColorChooserLayout(com.ralnotor.troposphere.troponotes.databinding.ColorChooserBinding colorChooserLayout, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewText(androidx.databinding.ObservableField<java.lang.String> viewText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewTextShort(androidx.databinding.ObservableField<java.lang.String> viewTextShort, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewTextGravity(androidx.databinding.ObservableInt viewTextGravity, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewSelectedColor(androidx.databinding.ObservableField<java.lang.String> viewSelectedColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Snapshots and clears the flags in one locked step, so a setter that runs during this
        // pass leaves its bit for the next pass instead of losing it.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Fields are copied into locals once, so every part of this pass sees the same variables
        // even if a setter swaps one midway.
        androidx.databinding.ObservableBoolean hasKeyboard = mHasKeyboard;
        com.ralnotor.troposphere.troponotes.NotesView view = mView;
        com.ralnotor.troposphere.troponotes.TropoNotesController controller = mController;
        boolean hasKeyboardGet = false;
        Drawable keyboardDrawable = null;
        androidx.databinding.ObservableField<java.lang.String> viewText = null;
        androidx.databinding.ObservableField<java.lang.String> viewSelectedColor = null;
        java.lang.String viewTextGet = null;
        java.lang.String viewSelectedColorGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewTextShort = null;
        java.lang.String textShort = null;
        androidx.databinding.ObservableInt viewTextGravity = null;
        int viewTextGravityGet = 0;
        androidx.databinding.ObservableBoolean controllerEditEnabled = null;
        boolean controllerEditEnabledGet = false;
        int controllerEditEnabledGetViewVISIBLEViewGONE = 0;
        Mod controllerMod = null;
        JSONObject controllerMetadata = null;
        OnViewDetachedFromWindowImpl closeEditViewListener = null;
        boolean controllerModHidden = false;
        Fonts controllerModFonts = null;
        java.lang.String controllerMetadataOptStringTitle = null;
        int controllerModHiddenViewVISIBLEViewGONE = 0;
        int controllerModHiddenViewGONEViewVISIBLE = 0;
        int controllerModHiddenViewINVISIBLEViewVISIBLE = 0;
        java.lang.String controllerModHidden10dp0dp = null;
        Font controllerModFontsChapterTitle = null;
        Font controllerModFontsText = null;
        Font controllerModFontsDone = null;

        // Runs on a hasKeyboard change or a full refresh. For example, true selects
        // ic_keyboard_hide_24dp, while false or a null observable selects ic_keyboard_24dp.
        if ((dirtyFlags & 0x402L) != 0) {



                if (hasKeyboard != null) {
                    // read hasKeyboard.get()
                    hasKeyboardGet = hasKeyboard.get();
                }
            if((dirtyFlags & 0x402L) != 0) {
                if(hasKeyboardGet) {
                        dirtyFlags |= 0x100000L;
                }
                else {
                        dirtyFlags |= 0x80000L;
                }
            }
                // read hasKeyboard.get() ? @drawable/ic_keyboard_hide_24dp : @drawable/ic_keyboard_24dp
                keyboardDrawable = AppCompatResources.getDrawable(this.keyboard.getContext(), (hasKeyboardGet) ? (R.drawable.ic_keyboard_hide_24dp) : (R.drawable.ic_keyboard_24dp));
        }
        // Text and selected color are read together because bindBulletColor needs both. They are
        // recomputed when the view is swapped, when either observable changes, or on a full
        // refresh.
        if ((dirtyFlags & 0x4c8L) != 0) {



                if (view != null) {
                    // read view.getText()
                    viewText = view.getText();
                    // read view.getSelectedColor()
                    viewSelectedColor = view.getSelectedColor();
                }
                // Registering again on each pass tracks the current ObservableFields, so a view
                // that returns different instances is followed correctly.
                updateRegistration(3, viewText);
                updateRegistration(6, viewSelectedColor);


                if (viewText != null) {
                    // read view.getText().get()
                    viewTextGet = viewText.get();
                }
                if (viewSelectedColor != null) {
                    // read view.getSelectedColor().get()
                    viewSelectedColorGet = viewSelectedColor.get();
                }
        }
        // Mask 0x490 covers a view swap, a short-text change or a full refresh; with a null view
        // or observable, textShort stays null.
        if ((dirtyFlags & 0x490L) != 0) {



                if (view != null) {
                    // read view.getTextShort()
                    viewTextShort = view.getTextShort();
                }
                updateRegistration(4, viewTextShort);


                if (viewTextShort != null) {
                    // read view.getTextShort().get()
                    textShort = viewTextShort.get();
                }
        }
        // Mask 0x4a0 covers the gravity observable; with a null view or observable, the gravity
        // written is 0.
        if ((dirtyFlags & 0x4a0L) != 0) {



                if (view != null) {
                    // read view.getTextGravity()
                    viewTextGravity = view.getTextGravity();
                }
                updateRegistration(5, viewTextGravity);


                if (viewTextGravity != null) {
                    // read view.getTextGravity().get()
                    viewTextGravityGet = viewTextGravity.get();
                }
        }
        // Mask 0x601 covers a controller swap, an edit-enabled change or a full refresh. A null
        // controller leaves the flag false, which maps to GONE.
        if ((dirtyFlags & 0x601L) != 0) {


                // read controller.getEditEnabled()
                controllerEditEnabled = controller != null ? controller.getEditEnabled() : null;
                updateRegistration(0, controllerEditEnabled);


                if (controllerEditEnabled != null) {
                    // read controller.getEditEnabled().get()
                    controllerEditEnabledGet = controllerEditEnabled.get();
                }
            if((dirtyFlags & 0x601L) != 0) {
                if(controllerEditEnabledGet) {
                        dirtyFlags |= 0x40000L;
                }
                else {
                        dirtyFlags |= 0x20000L;
                }
            }
                // read controller.getEditEnabled().get() ? View.VISIBLE : View.GONE
                controllerEditEnabledGetViewVISIBLEViewGONE = ((controllerEditEnabledGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        // Values derived from the controller are recomputed only on setController or a full
        // refresh. Changes inside its Mod, fonts or metadata are not observed, so they show up
        // only after one of those calls.
        if ((dirtyFlags & 0x600L) != 0) {



                if (controller != null) {
                    // read controller.getMod()
                    controllerMod = controller.getMod();
                    // View.OnAttachStateChangeListener exists from API level 12; below that,
                    // closeEditViewListener stays null and no detach handler is attached.
                    if (getBuildSdkInt() >= 12) {
                        // read (controller.closeEditView)
                        closeEditViewListener = ((mCloseEditViewListener == null) ? (mCloseEditViewListener = new OnViewDetachedFromWindowImpl()) : mCloseEditViewListener).setValue(controller);
                    }
                    // read controller.getMetadata()
                    controllerMetadata = controller.getMetadata();
                }
                if (controllerMod != null) {
                    // read controller.getMod().isHidden()
                    controllerModHidden = controllerMod.isHidden();
                    // read controller.getMod().getFonts()
                    controllerModFonts = controllerMod.getFonts();
                }
            // Example: when hidden is true, done is VISIBLE, arrow is GONE, gestureHandler is
            // INVISIBLE and the title's top margin is "10dp". When it is false, the three
            // visibilities flip and the margin is "0dp".
            if((dirtyFlags & 0x600L) != 0) {
                if(controllerModHidden) {
                        dirtyFlags |= 0x400000L;
                        dirtyFlags |= 0x10000L;
                        dirtyFlags |= 0x4000L;
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x200000L;
                        dirtyFlags |= 0x8000L;
                        dirtyFlags |= 0x2000L;
                        dirtyFlags |= 0x800L;
                }
            }
                // With a null controller or null metadata, the title text passed to setHtmlText
                // stays null.
                if (controllerMetadata != null) {

                    // read controller.getMetadata().optString("title")
                    controllerMetadataOptStringTitle = controllerMetadata.optString("title");
                }
                // read controller.getMod().isHidden() ? View.VISIBLE : View.GONE
                controllerModHiddenViewVISIBLEViewGONE = ((controllerModHidden) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read controller.getMod().isHidden() ? "10dp" : "0dp"
                controllerModHidden10dp0dp = ((controllerModHidden) ? ("10dp") : ("0dp"));
                // read controller.getMod().isHidden() ? View.GONE : View.VISIBLE
                controllerModHiddenViewGONEViewVISIBLE = ((controllerModHidden) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                // read controller.getMod().isHidden() ? View.INVISIBLE : View.VISIBLE
                controllerModHiddenViewINVISIBLEViewVISIBLE = ((controllerModHidden) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
                // With a null Mod or null fonts, all three Font values stay null when they reach
                // bindFont.
                if (controllerModFonts != null) {

                    // read controller.getMod().getFonts().getChapterTitle()
                    controllerModFontsChapterTitle = controllerModFonts.getChapterTitle();
                    // read controller.getMod().getFonts().getText()
                    controllerModFontsText = controllerModFonts.getText();
                    // read controller.getMod().getFonts().getDone()
                    controllerModFontsDone = controllerModFonts.getDone();
                }
        }
        // batch finished

        if ((dirtyFlags & 0x480L) != 0) {

            // Each listener is retargeted to the current view. With a null view, null is passed
            // instead, which clears that listener.
            this.addPhoto.setOnClickListener(view != null ? (((mAddPhotoListener == null) ? (mAddPhotoListener = new AddPhotoListener()) : mAddPhotoListener).setValue(view)) : (null));
            // Only the onTextChanged slot is filled; the before-change and after-change watchers
            // are passed as null.
            TextViewBindingAdapter.setTextWatcher(this.editText, null, view != null ? (((mTextChangedListener == null) ? (mTextChangedListener = new OnTextChangedImpl()) : mTextChangedListener).setValue(view)) : (null), null, null);
            this.keyboard.setOnClickListener(view != null ? (((mToggleKeyboardListener == null) ? (mToggleKeyboardListener = new ToggleKeyboardListener()) : mToggleKeyboardListener).setValue(view)) : (null));
            this.overlay.setOnClickListener(view != null ? (((mCloseColorChooserListener == null) ? (mCloseColorChooserListener = new CloseColorChooserListener()) : mCloseColorChooserListener).setValue(view)) : (null));
            this.selectColor.setOnClickListener(view != null ? (((mShowColorChooserListener == null) ? (mShowColorChooserListener = new ShowColorChooserListener()) : mShowColorChooserListener).setValue(view)) : (null));
        }
        // Edit mode shows or hides the addPhoto, divider, keyboard and selectColor controls
        // together.
        if ((dirtyFlags & 0x601L) != 0) {

            this.addPhoto.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
            this.divider.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
            // Both focus flags follow the same value, so turning editing off also prevents the
            // text from taking focus by touch.
            this.editText.setFocusable(controllerEditEnabledGet);
            this.editText.setFocusableInTouchMode(controllerEditEnabledGet);
            this.keyboard.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
            this.selectColor.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
        }
        // All of these writes come from values derived from the controller and its Mod, so they
        // share mask 0x600.
        if ((dirtyFlags & 0x600L) != 0) {

            this.arrow.setVisibility(controllerModHiddenViewGONEViewVISIBLE);
            this.done.setVisibility(controllerModHiddenViewVISIBLEViewGONE);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.done, controllerModFontsDone, null);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.editText, controllerModFontsText, true);
            this.gestureHandler.setVisibility(controllerModHiddenViewINVISIBLEViewVISIBLE);
            // Only the detach handler is set: when noteEditLayout leaves the window,
            // controller.closeEditView is called. A null handler removes any earlier one.
            ViewBindingAdapter.setOnAttachStateChangeListener(this.noteEditLayout, closeEditViewListener, null);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.textShort, controllerModFontsText, null);
            com.ralnotor.troposphere.utils.BindingAdapters.setMarginTop(this.title, controllerModHidden10dp0dp);
            com.ralnotor.troposphere.utils.TropoBindingUtilsKt.setHtmlText(this.title, controllerMetadataOptStringTitle);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.title, controllerModFontsChapterTitle, true);
        }
        // The bullet's color depends on both the selected color and the current text, so either
        // change rebinds it.
        if ((dirtyFlags & 0x4c8L) != 0) {

            com.ralnotor.troposphere.troponotes.BindingsKt.bindBulletColor(this.bullet, viewSelectedColorGet, viewTextGet);
        }
        // Needed only on a full refresh, because mDoneCallback never changes after construction.
        if ((dirtyFlags & 0x400L) != 0) {

            this.done.setOnClickListener(mDoneCallback);
        }
        // Swaps the keyboard button icon computed above from the hasKeyboard state.
        if ((dirtyFlags & 0x402L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.keyboard, keyboardDrawable);
        }
        if ((dirtyFlags & 0x4a0L) != 0) {

            this.textShort.setGravity(viewTextGravityGet);
        }
        if ((dirtyFlags & 0x490L) != 0) {

            TextViewBindingAdapter.setText(this.textShort, textShort);
        }
        // Runs the included color chooser binding last, after this layout's own views are updated.
        executeBindingsOn(colorChooserLayout);
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View view) {
        // localize variables for thread safety
        // controller
        com.ralnotor.troposphere.troponotes.TropoNotesController controller = mController;



        // sourceId is not checked because only one callback, id 1, exists. The controller is read
        // once, and while it is null a click does nothing.
        if (controller != null) {


            controller.collapse();
        }
    }

    // Listener Stub Implementations
    public static class ShowColorChooserListener implements View.OnClickListener {
        /**
         * Holds the NotesView that clicks are forwarded to; setValue replaces it on each binding
         * pass.
         */
        private NotesView value;

        @Override
        public void onClick(View v) {
            // Calls showColorChooser on the stored NotesView with the clicked view.
            value.showColorChooser(v);
        }

        /**
         * Returns null for a null view, so the caller can pass the result straight to
         * setOnClickListener and clear the listener; this way onClick is only reachable with a
         * value set.
         */
        public ShowColorChooserListener setValue(NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
    }

    public static class CloseColorChooserListener implements View.OnClickListener {
        /**
         * Same pattern as above, forwarding overlay clicks to closeColorChooser.
         */
        private NotesView value;

        @Override
        public void onClick(View v) {
            value.closeColorChooser(v);
        }

        /**
         * A null result clears the overlay's click listener.
         */
        public CloseColorChooserListener setValue(NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
    }

    public static class OnTextChangedImpl implements TextViewBindingAdapter.OnTextChanged {
        /**
         * Adapts TextViewBindingAdapter.OnTextChanged so that edits in editText reach the
         * NotesView.
         */
        private NotesView value;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Passes the arguments through unchanged: the new text, the start offset, the replaced
            // length and the inserted count.
            value.onTextChanged(s, start, before, count);
        }

        public OnTextChangedImpl setValue(NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
    }

    public static class AddPhotoListener implements View.OnClickListener {
        /**
         * Forwards addPhoto button clicks to NotesView.addPhoto.
         */
        private NotesView value;

        @Override
        public void onClick(View v) {
            value.addPhoto(v);
        }

        /**
         * Returns null when there is no view, which removes the click listener from addPhoto.
         */
        public AddPhotoListener setValue(NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
    }

    public static class ToggleKeyboardListener implements View.OnClickListener {
        /**
         * Forwards keyboard button clicks to NotesView.toggleKeyboard; the icon itself follows
         * hasKeyboard.
         */
        private NotesView value;

        @Override
        public void onClick(View v) {
            value.toggleKeyboard(v);
        }

        /**
         * Returns null when there is no view, so the keyboard button gets no listener.
         */
        public ToggleKeyboardListener setValue(NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
    }

    public static class OnViewDetachedFromWindowImpl implements ViewBindingAdapter.OnViewDetachedFromWindow {
        /**
         * Holds the controller that is told when noteEditLayout is detached from the window.
         */
        private TropoNotesController value;

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Calls closeEditView with the detached view.
            value.closeEditView(v);
        }

        /**
         * Returns null for a null controller, which leaves noteEditLayout with no detach handler.
         */
        public OnViewDetachedFromWindowImpl setValue(TropoNotesController value) {
            this.value = value;
            return value == null ? null : this;
        }
    }
}
