// Stand-in for the Volcengine RTC SDK's RTCSurfaceViewListener: only the task that com.galvivo.SurfaceRunnable runs
// for it (a surface of the listener's view, with a time and a name). The SDK renders nothing here, so it does nothing.
package com.ss.bytertc.base.media;

import android.view.Surface;

public class RTCSurfaceViewListener {
  public static void a(RTCSurfaceViewListener listener, Surface surface, long time, String name) {}
}
