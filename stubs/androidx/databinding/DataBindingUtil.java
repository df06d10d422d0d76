// Stand-in for androidx.databinding (its runtime artifact is not served), written from the project's binding classes.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Inflates and binds layouts through the modules' mappers, which are listed in
 * META-INF/services/androidx.databinding.DataBinderMapper.
 */
public class DataBindingUtil {
    private static List<DataBinderMapper> sMappers;

    /** No default component is set in this app. */
    public static DataBindingComponent getDefaultComponent() {
        // This is always null and there is no setter. The library returns whatever
        // setDefaultComponent stored.
        return null;
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, getDefaultComponent());
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, DataBindingComponent bindingComponent) {
        boolean attached = parent != null && attachToParent;
        int added = attached ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        // Binds only the first child added to parent. The library binds all added children when a
        // merge layout adds several.
        return bind(bindingComponent, attached ? parent.getChildAt(added) : view, layoutId);
    }

    /** The binding of root as layoutId; a root bound before gets its binding back. Null when no mapper knows the layout. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        ViewDataBinding binding = ViewDataBinding.BOUND.get(root);
        for (Iterator<DataBinderMapper> it = mappers().iterator(); binding == null && it.hasNext(); ) {
            binding = it.next().getDataBinder(bindingComponent, root, layoutId);
        }
        return (T) binding;
    }

    private static synchronized List<DataBinderMapper> mappers() {
        if (sMappers == null) {
            sMappers = new ArrayList<>();
            for (DataBinderMapper mapper : ServiceLoader.load(DataBinderMapper.class, DataBinderMapper.class.getClassLoader())) {
                sMappers.add(mapper);
            }
        }
        return sMappers;
    }
}
