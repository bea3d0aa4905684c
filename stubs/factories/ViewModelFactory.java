// Stand-in for androidx.loader's LoaderViewModel factory (R8-merged, chosen by index; the code names it
// factories.ViewModelFactory): a ViewModelProvider.Factory that makes loader.LoaderViewModel.
package factories;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import loader.LoaderViewModel;

public final class ViewModelFactory implements ViewModelProvider.Factory {
  public ViewModelFactory(int index) {}

  @Override
  public <T extends ViewModel> T create(Class<T> modelClass) {
    return modelClass.cast(new LoaderViewModel());
  }
}
