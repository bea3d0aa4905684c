// Stand-in for React Native's ReactContext (React Native is not served). It keeps the native modules, the host
// activity and its lifecycle state, and hands what modules send to JavaScript to the sink that its owner set,
// since no JavaScript runs here.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.common.LifecycleState;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  /** What JavaScript would receive: a JavaScript module's method name, then its arguments. */
  public interface JsCallSink {
    void onCall(String method, Object[] args);
  }

  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final CopyOnWriteArrayList<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  private volatile LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private volatile boolean active = true;
  private volatile JsCallSink jsCallSink;

  public ReactContext(Context base) {
    super(base);
  }

  public void setJsCallSink(JsCallSink sink) {
    jsCallSink = sink;
  }

  public void registerNativeModule(NativeModule module) {
    modules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return modules.get(name);
  }

  public Collection<NativeModule> getNativeModules() {
    return modules.values();
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface}, (proxy, method, args) -> {
      JsCallSink sink = jsCallSink;
      if (sink != null) sink.onCall(method.getName(), args == null ? new Object[0] : args);
      return null;
    });
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public LifecycleState getLifecycleState() {
    return lifecycleState;
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public boolean hasCurrentActivity() {
    return currentActivity.get() != null;
  }

  public void runOnUiQueueThread(Runnable runnable) {
    uiHandler.post(runnable);
  }

  /** No separate native-modules thread here: the work goes to the main looper too. */
  public void runOnNativeModulesQueueThread(Runnable runnable) {
    uiHandler.post(runnable);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    // A listener added while the host is resumed gets no onHostResume here, unlike React Native's
    // ReactContext, which calls it at once on the UI queue.
    lifecycleListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
    lifecycleState = LifecycleState.RESUMED;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
  }

  /** The host is gone: listeners hear of it, then every module is invalidated. */
  public void onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE;
    currentActivity = new WeakReference<>(null);
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
    active = false;
    // React Native's onHostDestroy leaves modules valid and invalidates them only when the context
    // itself is destroyed.
    for (NativeModule module : modules.values()) module.invalidate();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityListeners) listener.onActivityResult(activity, requestCode, resultCode, data);
  }
}
