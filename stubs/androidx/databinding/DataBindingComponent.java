// Stand-in for androidx.databinding (its runtime artifact is not served), written from the project's binding classes.
package androidx.databinding;

/** The component handed to bindings; the project's bindings call their adapters directly and need none. */
public interface DataBindingComponent {
}
