/*
 * Wires the two buttons of the photo-type dialog to a PhotoHandler. setHandler stores the handler,
 * sets dirty bit 0x1 and requests a rebind. executeBindings later snapshots and clears the dirty
 * bits under the object lock. When the handler changed or a full invalidation is pending, it
 * reuses two small listener objects that forward clicks to handler.launchCameraApp or
 * handler.selectPhotoFromGallery. The constructor maps the layout's views into an eight-slot array
 * and calls invalidateAll, so the first pass runs even if no handler is ever set.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.BR;
import com.ralnotor.troposphere.troponotes.R;

public class DialogSelectPhotoTypeBindingImpl extends DialogSelectPhotoTypeBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that have ids but no binding expressions get the fixed slots 3 to 7 here; slots 0
        // to 2 hold the root and the two buttons, as the constructor's casts show.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.textView, 3);
        sViewsWithIds.put(R.id.takePhotoIcon, 4);
        sViewsWithIds.put(R.id.chooseImageIcon, 5);
        sViewsWithIds.put(R.id.takePhotoLabel, 6);
        sViewsWithIds.put(R.id.chooseImageLabel, 7);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    // variables
    @Nullable
    private LaunchCameraAppListener mHandlerLaunchCameraAppAndroidViewViewOnClickListener;
    @Nullable
    private SelectPhotoFromGalleryListener mHandlerSelectPhotoFromGalleryAndroidViewViewOnClickListener;

    public DialogSelectPhotoTypeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The slot count of eight is the highest index used, 7, plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private DialogSelectPhotoTypeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of zero means no observable objects are watched, which is why
        // onFieldChange returns false; takePhoto comes from slot 1 and chooseImage from slot 2.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[2]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.TextView) bindings[7]
            , (android.widget.Button) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[3]
            );
        // Once the views are captured in the array their tags are set to null, and the root view
        // then receives this binding through setRootTag.
        this.chooseImage.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.takePhoto.setTag(null);
        setRootTag(root);
        // Sets dirty bit 0x2, so the first executeBindings pass applies the listeners even when
        // setHandler is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment replaces any pending bits; 0x2 alone still matches the 0x3 mask
                // in executeBindings, so a full pass follows.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit, whether from setHandler or from invalidateAll, means
            // executeBindings still has work to do.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Handler is the only variable this layout knows; any other id returns false, so the
        // caller can tell that the value was not applied.
        if (BR.handler == variableId) {
            setHandler((com.ralnotor.troposphere.troponotes.photo.PhotoHandler) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHandler(@Nullable com.ralnotor.troposphere.troponotes.photo.PhotoHandler handler) {
        this.mHandler = handler;
        synchronized(this) {
            // OR keeps a pending invalidation bit; the update is locked because executeBindings
            // reads and clears the flags under the same lock.
            mDirtyFlags |= 0x1L;
        }
        // Reports BR.handler to the registered property-change callbacks before requestRebind
        // schedules the binding pass.
        notifyPropertyChanged(BR.handler);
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
            // The flags are cleared before the work starts, so a setHandler call made during this
            // pass sets a fresh bit and causes another pass instead of being lost.
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        com.ralnotor.troposphere.troponotes.photo.PhotoHandler handler = mHandler;
        LaunchCameraAppListener handlerLaunchCameraAppAndroidViewViewOnClickListener = null;
        SelectPhotoFromGalleryListener handlerSelectPhotoFromGalleryAndroidViewViewOnClickListener = null;

        // Mask 0x3 combines the handler bit (0x1) and the full-invalidation bit (0x2); with either
        // one set, both listeners are recomputed.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null handler both listener locals stay null, so the
                // setOnClickListener(null) calls below remove any earlier listeners.
                if (handler != null) {
                    // read handler::launchCameraApp(android.view.View)
                    handlerLaunchCameraAppAndroidViewViewOnClickListener = (((mHandlerLaunchCameraAppAndroidViewViewOnClickListener == null) ? (mHandlerLaunchCameraAppAndroidViewViewOnClickListener = new LaunchCameraAppListener()) : mHandlerLaunchCameraAppAndroidViewViewOnClickListener).setValue(handler));
                    // read handler::selectPhotoFromGallery(android.view.View)
                    handlerSelectPhotoFromGalleryAndroidViewViewOnClickListener = (((mHandlerSelectPhotoFromGalleryAndroidViewViewOnClickListener == null) ? (mHandlerSelectPhotoFromGalleryAndroidViewViewOnClickListener = new SelectPhotoFromGalleryListener()) : mHandlerSelectPhotoFromGalleryAndroidViewViewOnClickListener).setValue(handler));
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.chooseImage.setOnClickListener(handlerSelectPhotoFromGalleryAndroidViewViewOnClickListener);
            // Both buttons are reassigned in the same pass: the gallery listener goes on
            // chooseImage and the camera listener on takePhoto.
            this.takePhoto.setOnClickListener(handlerLaunchCameraAppAndroidViewViewOnClickListener);
        }
    }
    // callback impls
    public static class LaunchCameraAppListener implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.troponotes.photo.PhotoHandler value;
        /**
         * Returns null for a null handler, so no listener is installed; otherwise it returns this,
         * letting one cached instance serve every pass.
         */
        public LaunchCameraAppListener setValue(com.ralnotor.troposphere.troponotes.photo.PhotoHandler value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View v) {
            // Forwards the click to the handler stored by the most recent setValue call.
            this.value.launchCameraApp(v); 
        }
    }
    /**
     * Follows the same reuse pattern as LaunchCameraAppListener, but the click goes to
     * selectPhotoFromGallery.
     */
    public static class SelectPhotoFromGalleryListener implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.troponotes.photo.PhotoHandler value;
        public SelectPhotoFromGalleryListener setValue(com.ralnotor.troposphere.troponotes.photo.PhotoHandler value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View v) {
            this.value.selectPhotoFromGallery(v); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): handler
        flag 1 (0x2L): null
    flag mapping end*/
}
