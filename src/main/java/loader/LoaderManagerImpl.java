/*
 * LoaderManager bound to a LifecycleOwner. Construction looks up the store's LoaderViewModel
 * through its factory, and toString renders the owner and the identity hashes for debugging.
 */
package loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;

import androidx.lifecycle.ViewModelProvider;

public final class LoaderManagerImpl extends LoaderManager {
    public final LifecycleOwner owner;

    public LoaderManagerImpl(LifecycleOwner t, ViewModelStore store) {
        LoaderViewModel loaderViewModel;
        this.owner = t;
        loaderViewModel = new ViewModelProvider(store, LoaderViewModel.FACTORY).get(LoaderViewModel.class);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        LifecycleOwner t = this.owner;
        // A null owner skips the brace section, giving for example LoaderManager{1f2e in null}}.
        if (t == null) {
            sb.append("null");
        } else {
            String simpleName = t.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the full class name is used, cut
            // after its last '.' (char 46); for example a.b.Main$1 becomes Main$1, while a name
            // with no dot is kept whole.
            if (simpleName.length() <= 0) {
                simpleName = t.getClass().getName();
                int lastIndexOf = simpleName.lastIndexOf(46);
                if (lastIndexOf > 0) {
                    simpleName = simpleName.substring(lastIndexOf + 1);
                }
            }
            sb.append(simpleName);
            sb.append('{');
            sb.append(Integer.toHexString(System.identityHashCode(t)));
        }
        sb.append("}}");
        return sb.toString();
    }
}
