// Stand-in for androidx.databinding (its runtime artifact is not served), written from the project's binding classes.
package androidx.databinding;

import android.view.View;

/**
 * Creates the binding of one module's layouts. DataBindingUtil finds the mappers through
 * META-INF/services/androidx.databinding.DataBinderMapper (one class name a line, each with a
 * public no-argument constructor).
 */
public abstract class DataBinderMapper {

    /** Returns the binding for the root view of layoutId, or null when the layout is not this module's. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);
}
