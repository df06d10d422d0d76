// Stand-in for androidx.databinding (its runtime artifact is not served), written from the project's callers.
package androidx.databinding;

/** An int that notifies its observers (field id 0) when it changes. */
public class ObservableInt extends BaseObservable {
    private int mValue;

    public ObservableInt(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }

    public void set(int value) {
        if (mValue != value) {
            mValue = value;
            notifyChange();
        }
    }
}
