// Stand-in for React Native's ViewManager: creates the native views that JavaScript names and sets their props.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
    return null;
  }

  /** As React Native creates a view: the instance, then each prop through the setter that @ReactProp names. */
  public T createView(ThemedReactContext reactContext, ReadableMap props) {
    T view = createViewInstance(reactContext);
    for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
      for (Method method : getClass().getMethods()) {
        ReactProp annotation = method.getAnnotation(ReactProp.class);
        if (method.isBridge() || annotation == null || !annotation.name().equals(prop.getKey())) continue;
        try {
          method.invoke(this, view, prop.getValue());
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e);
        }
      }
    }
    return view;
  }
}
