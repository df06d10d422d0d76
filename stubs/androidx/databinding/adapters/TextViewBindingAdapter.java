// Stand-in for androidx.databinding's adapters (the runtime artifact is not served), written from the project's bindings.
package androidx.databinding.adapters;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.databinding.InverseBindingListener;

import java.util.Map;
import java.util.WeakHashMap;

/** Text and text-watcher setters the bindings call. */
public class TextViewBindingAdapter {
    private static final Map<TextView, TextWatcher> WATCHERS = new WeakHashMap<>();

    /** Sets the text unless the view already shows these characters, so the cursor is not reset. */
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        // TextUtils.equals compares characters only, so new text with the same characters but
        // other spans is skipped here. androidx compares Spanned text with equals, so a change of
        // spans alone still sets the text.
        if (text == null ? old.length() == 0 : TextUtils.equals(text, old)) {
            return;
        }
        view.setText(text);
    }

    /** Installs one watcher calling the given callbacks, in place of the one installed before. */
    public static void setTextWatcher(TextView view, final BeforeTextChanged before, final OnTextChanged on,
            final AfterTextChanged after, final InverseBindingListener textAttrChanged) {
        TextWatcher watcher = before == null && on == null && after == null && textAttrChanged == null ? null
                : new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int afterCount) {
                        if (before != null) {
                            before.beforeTextChanged(s, start, count, afterCount);
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int beforeCount, int count) {
                        if (on != null) {
                            on.onTextChanged(s, start, beforeCount, count);
                        }
                        if (textAttrChanged != null) {
                            textAttrChanged.onChange();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (after != null) {
                            after.afterTextChanged(s);
                        }
                    }
                };
        TextWatcher old = watcher == null ? WATCHERS.remove(view) : WATCHERS.put(view, watcher);
        if (old != null) {
            view.removeTextChangedListener(old);
        }
        if (watcher != null) {
            view.addTextChangedListener(watcher);
        }
    }

    public interface BeforeTextChanged {
        void beforeTextChanged(CharSequence s, int start, int count, int after);
    }

    public interface OnTextChanged {
        void onTextChanged(CharSequence s, int start, int before, int count);
    }

    public interface AfterTextChanged {
        void afterTextChanged(Editable s);
    }
}
