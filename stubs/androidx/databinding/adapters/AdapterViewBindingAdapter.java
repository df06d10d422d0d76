// Stand-in for androidx.databinding's adapters (the runtime artifact is not served), written from the project's bindings.
package androidx.databinding.adapters;

import android.view.View;
import android.widget.AdapterView;

import androidx.databinding.InverseBindingListener;

/** The selection-listener setter the bindings call. */
public class AdapterViewBindingAdapter {

    /** Installs one selection listener calling the given callbacks; all null removes it. */
    public static void setOnItemSelectedListener(AdapterView<?> view, final OnItemSelected selected,
            final OnNothingSelected nothingSelected, final InverseBindingListener attrChanged) {
        view.setOnItemSelectedListener(selected == null && nothingSelected == null && attrChanged == null ? null
                : new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        if (selected != null) {
                            selected.onItemSelected(parent, v, position, id);
                        }
                        if (attrChanged != null) {
                            attrChanged.onChange();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        if (nothingSelected != null) {
                            nothingSelected.onNothingSelected(parent);
                        }
                        if (attrChanged != null) {
                            attrChanged.onChange();
                        }
                    }
                });
    }

    public interface OnItemSelected {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnNothingSelected {
        void onNothingSelected(AdapterView<?> parent);
    }
}
