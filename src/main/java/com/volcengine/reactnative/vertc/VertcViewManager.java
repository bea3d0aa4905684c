/*
 * Registers VertcView with React Native under the name in NAME and maps the JS props onto each
 * instance. The kind prop adds a plain, surface or texture child view, viewId is passed to the
 * view, and setVisible switches between visible and invisible. The native vertcLoad event is
 * declared as a bubbling event that JS receives through the onViewLoad prop.
 */
package com.volcengine.reactnative.vertc;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.volcengine.VolcApiEngine.view.VolcViewManagerInterface;

import java.util.HashMap;
import java.util.Map;

public class VertcViewManager extends SimpleViewManager<VertcView> implements VolcViewManagerInterface<VertcView> {
  public static final String NAME = "VertcView";

  /**
   * Holds the context from the most recent createViewInstance call; setKind builds child views
   * from it, so at least one instance must have been created first.
   */
  private ThemedReactContext context;

  @Override
  public Map getExportedCustomBubblingEventTypeConstants() {
    Map<String, Object> map = new HashMap<>();
    map.put("vertcLoad", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onViewLoad")));
    return map;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public VertcView createViewInstance(ThemedReactContext reactContext) {
    this.context = reactContext;
    return new VertcView(reactContext);
  }

  @Override
  @ReactProp(name = "kind")
  public void setKind(VertcView view, String kind) {
    // An unknown kind adds nothing, and a null kind throws NullPointerException in the string
    // switch. Each call appends one more child, so setting kind twice leaves two children.
    switch (kind) {
      case "View":
        view.addView(new View(this.context));
        break;
      case "SurfaceView":
        view.addView(new SurfaceView(this.context));
        break;
      case "TextureView":
        view.addView(new TextureView(this.context));
        break;
    }
  }

  @Override
  @ReactProp(name = "viewId")
  public void setViewId(VertcView view, String viewId) {
    view.setViewId(viewId);
  }

  @Override
  @ReactMethod
  public void setVisible(VertcView view, Boolean visible) {
    // INVISIBLE rather than GONE keeps the view's layout space. A null visible throws
    // NullPointerException when unboxed.
    if (!visible) {
      view.setVisibility(View.INVISIBLE);
    } else {
      view.setVisibility(View.VISIBLE);
    }
  }
}
