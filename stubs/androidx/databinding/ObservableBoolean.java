// Stand-in for androidx.databinding (its runtime artifact is not served), written from the project's callers.
package androidx.databinding;

/** A boolean that notifies its observers (field id 0) when it changes. */
public class ObservableBoolean extends BaseObservable {
    private boolean mValue;

    public ObservableBoolean(boolean value) {
        mValue = value;
    }

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        if (mValue != value) {
            mValue = value;
            notifyChange();
        }
    }
}
