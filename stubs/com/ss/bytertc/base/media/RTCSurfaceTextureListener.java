// Stand-in for the Volcengine RTC SDK's RTCSurfaceTextureListener: only the task that com.galvivo.SurfaceRunnable
// runs for it (a texture of the listener's view, with a time and a name). The SDK renders nothing here, so it does
// nothing.
package com.ss.bytertc.base.media;

import android.graphics.SurfaceTexture;

public class RTCSurfaceTextureListener {
  public static void a(RTCSurfaceTextureListener listener, SurfaceTexture texture, long time, String name) {}
}
