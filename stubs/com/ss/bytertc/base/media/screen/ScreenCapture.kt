// Stand-in for the Volcengine RTC SDK's screen capture classes: only the lambda bodies (R8 names) that the library
// fragments react/runtime/ActionRunnable and app/task/DispatchTask.kt call. No job runs them.
package com.ss.bytertc.base.media.screen

import android.media.projection.MediaProjection

class RXScreenCaptureService {
  companion object {
    @JvmStatic fun a() {}

    @JvmStatic fun b() {}

    @JvmStatic fun e() {}
  }
}

class ScreenAudioCaptureAndroidManager {
  companion object {
    @JvmStatic fun b(manager: ScreenAudioCaptureAndroidManager?, projection: MediaProjection?) {}
  }
}
