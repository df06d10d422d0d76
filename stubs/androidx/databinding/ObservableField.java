// Stand-in for androidx.databinding (its runtime artifact is not served), written from the project's callers.
package androidx.databinding;

import java.util.Objects;

/** A value that notifies its observers (field id 0) when it changes. */
public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (!Objects.equals(mValue, value)) {
            mValue = value;
            notifyChange();
        }
    }
}
