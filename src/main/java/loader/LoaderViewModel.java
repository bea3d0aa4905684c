/*
 * ViewModel that holds an int-keyed array. When cleared with entries present, it throws
 * ClassCastException; otherwise it resets the array's count to zero.
 */
package loader;

import androidx.lifecycle.ViewModel;

import collection.IntKeyArray;
import factories.ViewModelFactory;

public class LoaderViewModel extends ViewModel {
    /**
     * This is the factory that LoaderManagerImpl hands to ViewModelProvider to obtain this model.
     */
    public static final ViewModelFactory FACTORY = new ViewModelFactory(0);
    public final IntKeyArray store = new IntKeyArray();

    @Override
    public final void onCleared() {
        int i = this.store.count;
        if (i > 0) {
            this.store.valueAt(0).getClass();
            throw new ClassCastException();
        }
        Object[] objArr = this.store.values;
        for (int i2 = 0; i2 < i; i2++) {
            objArr[i2] = null;
        }
        this.store.count = 0;
    }
}
