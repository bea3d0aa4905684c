// Stand-in for androidx.loader's LoaderManager, the base class of the library fragment loader/LoaderManagerImpl.
package loader;

public abstract class LoaderManager {
}
