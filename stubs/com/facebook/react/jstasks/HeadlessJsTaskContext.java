// Stand-in for React Native's HeadlessJsTaskContext: one per React context, it hands out task ids and
// keeps the tasks that run until they are finished. No JavaScript runs here, so a task runs until
// it is finished.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class HeadlessJsTaskContext {
  private static final Map<ReactContext, HeadlessJsTaskContext> INSTANCES = new WeakHashMap<>();

  private final ReactContext reactContext;
  private final Map<Integer, HeadlessJsTaskConfig> activeTasks = new HashMap<>();
  private int lastTaskId;

  private HeadlessJsTaskContext(ReactContext reactContext) {
    this.reactContext = reactContext;
  }

  public static synchronized HeadlessJsTaskContext getInstance(ReactContext context) {
    HeadlessJsTaskContext instance = INSTANCES.get(context);
    if (instance == null) {
      instance = new HeadlessJsTaskContext(context);
      INSTANCES.put(context, instance);
    }
    return instance;
  }

  /** Starts the task and returns its id; a task not allowed in the foreground fails while the app is resumed. */
  public synchronized int startTask(HeadlessJsTaskConfig config) {
    if (reactContext.getLifecycleState() == LifecycleState.RESUMED && !config.isAllowedInForeground()) {
      throw new IllegalStateException("Tried to start task " + config.getTaskKey() + " while in foreground, but this is not allowed.");
    }
    int taskId = ++lastTaskId;
    activeTasks.put(taskId, config);
    return taskId;
  }

  public synchronized boolean isTaskRunning(int taskId) {
    return activeTasks.containsKey(taskId);
  }

  public synchronized void finishTask(int taskId) {
    activeTasks.remove(taskId);
  }
}
