/*
 * Maps a Note, a content string and a TropoNotesController onto one note row. Each setter stores
 * its value, sets its own dirty bit (content 0x1, handler 0x2, data 0x4) and requests a rebind.
 * executeBindings then takes and clears the bits under the lock and updates only the views whose
 * inputs changed. invalidateAll's bit 0x8 is part of every mask, so a full refresh reaches every
 * view. The handler supplies a reusable row click listener and, through its mod's fonts, the text
 * fonts; the note supplies the bullet color, the root tag and the HTML title.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.BR;
import com.ralnotor.troposphere.troponotes.R;

public class NoteItemBindingImpl extends NoteItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Views with ids but no expressions get slots 5 to 8; slots 0 to 4 are the root, bullet
        // positioner, bullet, title and content, as the constructor's casts show.
        sViewsWithIds.put(R.id.delete_background, 5);
        sViewsWithIds.put(R.id.delete_label, 6);
        sViewsWithIds.put(R.id.view_foreground, 7);
        sViewsWithIds.put(R.id.divider2, 8);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    // variables
    @Nullable
    private OnClickListenerImpl mHandlerOnNoteClickAndroidViewViewOnClickListener;

    public NoteItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots cover indices 0 through 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private NoteItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of zero means no observables are watched, so onFieldChange returns
        // false.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.view.View) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.view.View) bindings[8]
            , (android.widget.TextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            );
        // Once the views are captured their tags are set to null; the root's tag is later set to
        // the note's url in executeBindings.
        this.bullet.setTag(null);
        this.bulletPositioner.setTag(null);
        this.contentView.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        // invalidateAll sets only bit 0x8, and each mask below (0xd, 0xa, 0x9, 0xc) contains it,
        // so the first pass binds every view before any setter runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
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
        // Dispatches the content, handler and data ids to their setters; any other id returns
        // false.
        if (BR.content == variableId) {
            setContent((java.lang.String) variable);
        }
        else if (BR.handler == variableId) {
            setHandler((com.ralnotor.troposphere.troponotes.TropoNotesController) variable);
        }
        else if (BR.data == variableId) {
            setData((com.ralnotor.troposphere.troponotes.database.Note) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setContent(@Nullable java.lang.String content) {
        this.mContent = content;
        synchronized(this) {
            // Bit 0x1 reaches only the bullet (mask 0xd) and the content text (mask 0x9).
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.content);
        super.requestRebind();
    }
    @Override
    public void setHandler(@Nullable com.ralnotor.troposphere.troponotes.TropoNotesController handler) {
        this.mHandler = handler;
        synchronized(this) {
            // Bit 0x2 reaches only the fonts and the row click listener (mask 0xa).
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.handler);
        super.requestRebind();
    }
    @Override
    public void setData(@Nullable com.ralnotor.troposphere.troponotes.database.Note data) {
        this.mData = data;
        synchronized(this) {
            // Bit 0x4 reaches the bullet color (mask 0xd) and the root tag and title (mask 0xc).
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.data);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The flags are cleared before the work, so a setter called meanwhile sets a fresh bit
            // and schedules another pass.
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        java.lang.String content = mContent;
        com.ralnotor.troposphere.troponotes.TropoNotesController handler = mHandler;
        com.ralnotor.troposphere.troponotes.database.Note data = mData;
        com.ralnotor.troposphere.troponotes.Fonts handlerModFonts = null;
        com.ralnotor.troposphere.troponotes.Mod handlerMod = null;
        java.lang.String dataColor = null;
        java.lang.String dataUrl = null;
        com.ralnotor.troposphere.utils.Font handlerModFontsChapterTitle = null;
        java.lang.String dataTitle = null;
        com.ralnotor.troposphere.utils.Font handlerModFontsText = null;
        OnClickListenerImpl handlerOnNoteClickAndroidViewViewOnClickListener = null;

        // 0xd means content, data or a full refresh, and the color is read in each of these cases
        // because bindBulletColor needs both values. For example, setContent alone gives 0x1; 0x1
        // & 0xc is 0, so the url and title are skipped, but the color is still read.
        if ((dirtyFlags & 0xdL) != 0) {
            if ((dirtyFlags & 0xcL) != 0) {
                if (data != null) {
                    // read data.url
                    dataUrl = data.getUrl();
                    // read data.title
                    dataTitle = data.getTitle();
                }
            }
                if (data != null) {
                    // read data.color
                    dataColor = data.getColor();
                }
        }
        // 0xa means handler or a full refresh; each step of handler.mod.fonts is null-checked, so
        // a null handler, mod or fonts leaves the font locals null.
        if ((dirtyFlags & 0xaL) != 0) {



                // A null handler leaves the listener local null, so the setOnClickListener call
                // below clears any earlier row listener.
                if (handler != null) {
                    // read handler::onNoteClick(android.view.View)
                    handlerOnNoteClickAndroidViewViewOnClickListener = (((mHandlerOnNoteClickAndroidViewViewOnClickListener == null) ? (mHandlerOnNoteClickAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mHandlerOnNoteClickAndroidViewViewOnClickListener).setValue(handler));
                    // read handler.mod
                    handlerMod = handler.getMod();
                }


                // read handler.mod.fonts
                if (handlerMod != null) {
                    handlerModFonts = handlerMod.getFonts();
                }


                // read handler.mod.fonts.text and handler.mod.fonts.chapterTitle
                if (handlerModFonts != null) {
                    handlerModFontsText = handlerModFonts.getText();
                    handlerModFontsChapterTitle = handlerModFonts.getChapterTitle();
                }
        }
        if ((dirtyFlags & 0xdL) != 0) {

            // Recomputed from the color and the content together, so a change in either one
            // re-runs it.
            com.ralnotor.troposphere.troponotes.BindingsKt.bindBulletColor(this.bullet, dataColor, content);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.bulletPositioner, handlerModFontsChapterTitle, null);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.contentView, handlerModFontsText, null);
            // The title and bullet positioner share the chapterTitle font while the content uses
            // the text font, and a row click reaches handler.onNoteClick.
            this.rootLayout.setOnClickListener(handlerOnNoteClickAndroidViewViewOnClickListener);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.titleView, handlerModFontsChapterTitle, null);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            // 0x9 means content or a full refresh, so the content text is rewritten only then.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.contentView, content);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // 0xc means data or a full refresh: the note's url becomes the root's tag, replacing
            // the null set in the constructor, and the title is shown through setHtmlText.
            this.rootLayout.setTag(dataUrl);
            com.ralnotor.troposphere.utils.TropoBindingUtilsKt.setHtmlText(this.titleView, dataTitle);
        }
    }
    // callback impls
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.troponotes.TropoNotesController value;
        /**
         * Returns null for a null controller, so no listener is installed; otherwise it returns
         * this, letting the single cached instance be reused.
         */
        public OnClickListenerImpl setValue(com.ralnotor.troposphere.troponotes.TropoNotesController value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View v) {
            // Forwards the row click to the controller stored by the most recent setValue call.
            this.value.onNoteClick(v); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): content
        flag 1 (0x2L): handler
        flag 2 (0x4L): data
        flag 3 (0x8L): null
    flag mapping end*/
}
