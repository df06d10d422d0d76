// Stand-in for androidx.databinding's adapters (the runtime artifact is not served), written from the project's bindings.
package androidx.databinding.adapters;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/** The attach-state setter the bindings call. */
public class ViewBindingAdapter {
    private static final Map<View, View.OnAttachStateChangeListener> LISTENERS = new WeakHashMap<>();

    /** Installs one attach-state listener calling the given callbacks, in place of the one installed before. */
    public static void setOnAttachStateChangeListener(View view, final OnViewDetachedFromWindow detach,
            final OnViewAttachedToWindow attach) {
        View.OnAttachStateChangeListener listener = detach == null && attach == null ? null
                : new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (attach != null) {
                            attach.onViewAttachedToWindow(v);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        if (detach != null) {
                            detach.onViewDetachedFromWindow(v);
                        }
                    }
                };
        View.OnAttachStateChangeListener old = listener == null ? LISTENERS.remove(view) : LISTENERS.put(view, listener);
        if (old != null) {
            view.removeOnAttachStateChangeListener(old);
        }
        if (listener != null) {
            view.addOnAttachStateChangeListener(listener);
        }
    }

    public interface OnViewDetachedFromWindow {
        void onViewDetachedFromWindow(View v);
    }

    public interface OnViewAttachedToWindow {
        void onViewAttachedToWindow(View v);
    }
}
