// Stand-in for androidx.databinding (its runtime artifact is not served), written from the project's binding classes.
package androidx.databinding;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the layout bindings. A binding marks what changed in its dirty flags and calls
 * requestRebind, which posts one binding pass to the main thread; executePendingBindings runs it
 * at once. Observables and LiveData registered in a slot report back through onFieldChange.
 */
public abstract class ViewDataBinding extends BaseObservable {
    /** Each bound root and its binding (what setRootTag records). */
    static final Map<View, ViewDataBinding> BOUND = new WeakHashMap<>();

    private final View mRoot;
    private final FieldListener[] mLocalFieldObservers;
    private ViewDataBinding mContainingBinding;
    private LifecycleOwner mLifecycleOwner;
    private boolean mPendingRebind;
    private final Runnable mRebindRunnable = () -> {
        synchronized (this) {
            mPendingRebind = false;
        }
        executePendingBindings();
    };

    /**
     * bindingComponent is ignored here, while androidx keeps it in the binding for its adapters.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mLocalFieldObservers = new FieldListener[localFieldCount];
    }

    public View getRoot() {
        return mRoot;
    }

    public abstract boolean setVariable(int variableId, Object value);

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    protected abstract void executeBindings();

    /** Returns true when the change of the observable in slot localFieldId needs a binding pass. */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Runs the pending binding pass now; an included binding runs its container's. */
    public void executePendingBindings() {
        if (mContainingBinding != null) {
            mContainingBinding.executePendingBindings();
        } else {
            executeBindingsInternal();
        }
    }

    private void executeBindingsInternal() {
        // There is no guard against a pass starting inside a running pass; androidx, when
        // executePendingBindings is reached while bindings are executing, requests a new rebind
        // instead of nesting.
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    protected static void executeBindingsOn(ViewDataBinding other) {
        other.executeBindingsInternal();
    }

    /** Posts one binding pass to the main thread; requests made before it runs share it. */
    protected void requestRebind() {
        if (mContainingBinding != null) {
            mContainingBinding.requestRebind();
            return;
        }
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        // This stub always posts through a main-looper Handler and never looks at the lifecycle
        // owner. androidx uses a Choreographer frame callback on API 16 and above, and drops the
        // request while a set lifecycle owner is not yet started.
        new Handler(Looper.getMainLooper()).post(mRebindRunnable);
    }

    protected void setContainedBinding(ViewDataBinding included) {
        if (included != null) {
            included.mContainingBinding = this;
        }
    }

    protected void setRootTag(View root) {
        // androidx stores the binding as a tag on the root view; this stub records it in BOUND
        // instead.
        BOUND.put(root, this);
    }

    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

    /** LiveData in the slots is observed with this owner, also when it was registered before the owner was set. */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        if (mLifecycleOwner == lifecycleOwner) {
            return;
        }
        // androidx also adds an observer to the owner's lifecycle that runs pending bindings when
        // it starts; this stub only re-attaches the LiveData slots.
        mLifecycleOwner = lifecycleOwner;
        for (FieldListener listener : mLocalFieldObservers) {
            if (listener != null && listener.target instanceof LiveData) {
                listener.detach();
                listener.attach(lifecycleOwner);
            }
        }
    }

    /** Puts observable in slot localFieldId in place of what was there; returns whether the slot changed. */
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        return updateSlot(localFieldId, observable);
    }

    protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> liveData) {
        return updateSlot(localFieldId, liveData);
    }

    private boolean updateSlot(int localFieldId, Object target) {
        FieldListener old = mLocalFieldObservers[localFieldId];
        if (old == null ? target == null : old.target == target) {
            return false;
        }
        if (old != null) {
            old.detach();
        }
        FieldListener listener = target == null ? null : new FieldListener(this, localFieldId, target);
        mLocalFieldObservers[localFieldId] = listener;
        if (listener != null) {
            listener.attach(mLifecycleOwner);
        }
        return true;
    }

    private void handleFieldChange(int localFieldId, Object object, int fieldId) {
        // androidx ignores the change a LiveData reports while its observer is being registered.
        // Here the current value that a LiveData delivers on attach also reaches onFieldChange and
        // may request a rebind.
        if (onFieldChange(localFieldId, object, fieldId)) {
            requestRebind();
        }
    }

    protected static int getBuildSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static int safeUnbox(Integer boxed) {
        return boxed == null ? 0 : boxed;
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    /**
     * Finds the views of a layout by their tags: the root's "layout/name_N" and "binding_N" give slot N,
     * an untagged view whose id is in viewsWithIds gets that slot, and an included layout inside a
     * tagged group is bound with its own binding, which fills the slot the includes name.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(bindingComponent, root, bindings, includes, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(DataBindingComponent bindingComponent, View view, Object[] bindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds, boolean isRoot) {
        String tag = view.getTag() instanceof String ? (String) view.getTag() : null;
        int index = -1;
        if (tag != null && (isRoot ? tag.startsWith("layout") : tag.startsWith("binding_"))) {
            index = Integer.parseInt(tag.substring(tag.lastIndexOf('_') + 1));
            bindings[index] = view;
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            int slot = viewsWithIds.get(view.getId(), -1);
            if (slot >= 0) {
                bindings[slot] = view;
            }
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        String[] included = index >= 0 && includes != null ? includes.layouts[index] : null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            int include = included == null ? -1 : includeIndex(included, child.getTag());
            if (include >= 0) {
                bindings[includes.indexes[index][include]] =
                        DataBindingUtil.bind(bindingComponent, child, includes.layoutIds[index][include]);
            } else {
                mapBindings(bindingComponent, child, bindings, includes, viewsWithIds, false);
            }
        }
    }

    /** The position in layouts of the layout whose root carries tag "layout/name_0", or -1. */
    private static int includeIndex(String[] layouts, Object tag) {
        if (tag instanceof String && ((String) tag).startsWith("layout/")) {
            String name = ((String) tag).substring(7, ((String) tag).lastIndexOf('_'));
            for (int i = 0; i < layouts.length; i++) {
                if (name.equals(layouts[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The layouts included in a binding's tagged groups: per group slot, their names, slots and layout ids. */
    public static class IncludedLayouts {
        public final String[][] layouts;
        public final int[][] indexes;
        public final int[][] layoutIds;

        public IncludedLayouts(int bindingCount) {
            layouts = new String[bindingCount][];
            indexes = new int[bindingCount][];
            layoutIds = new int[bindingCount][];
        }

        public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
            this.layouts[index] = layouts;
            this.indexes[index] = indexes;
            this.layoutIds[index] = layoutIds;
        }
    }

    /** Listens to the observable or LiveData of one slot; holds its binding weakly so a dropped binding is freed. */
    private static final class FieldListener extends Observable.OnPropertyChangedCallback implements Observer<Object> {
        private final WeakReference<ViewDataBinding> mBinding;
        private final int mLocalFieldId;
        final Object target;

        FieldListener(ViewDataBinding binding, int localFieldId, Object target) {
            mBinding = new WeakReference<>(binding);
            mLocalFieldId = localFieldId;
            this.target = target;
        }

        void attach(LifecycleOwner owner) {
            if (target instanceof Observable) {
                ((Observable) target).addOnPropertyChangedCallback(this);
            } else if (owner != null) {
                ((LiveData<?>) target).observe(owner, this);
            }
        }

        void detach() {
            if (target instanceof Observable) {
                ((Observable) target).removeOnPropertyChangedCallback(this);
            } else {
                ((LiveData<?>) target).removeObserver(this);
            }
        }

        @Override
        public void onPropertyChanged(Observable sender, int fieldId) {
            notifyBinding(sender, fieldId);
        }

        @Override
        public void onChanged(Object value) {
            notifyBinding(target, 0);
        }

        private void notifyBinding(Object object, int fieldId) {
            ViewDataBinding binding = mBinding.get();
            if (binding == null) {
                detach();
            } else {
                binding.handleFieldChange(mLocalFieldId, object, fieldId);
            }
        }
    }
}
