// Stand-in for React Native's UiThreadUtil: runs work on the main (UI) thread.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
  private static Handler handler;

  private UiThreadUtil() {}

  /** Posts the runnable to the main looper; false when the looper no longer takes work. */
  public static synchronized boolean runOnUiThread(Runnable runnable) {
    if (handler == null || handler.getLooper() != Looper.getMainLooper()) handler = new Handler(Looper.getMainLooper());
    return handler.post(runnable);
  }
}
