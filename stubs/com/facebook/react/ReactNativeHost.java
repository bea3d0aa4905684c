// Stand-in for React Native's ReactNativeHost: the application's list of packages,
// its JavaScript entry module and whether developer support is on.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.ReactPackage;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected final Application getApplication() {
    return application;
  }

  protected abstract List<ReactPackage> getPackages();

  protected abstract String getJSMainModuleName();

  public abstract boolean getUseDeveloperSupport();
}
