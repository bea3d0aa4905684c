// Stand-in for the Volcengine RTC SDK's texture utilities: only the lambda bodies (R8 names) that the library
// fragments react/runtime/DispatchRunnable and app/task/DispatchTask.kt call. No job runs them.
package com.ss.bytertc.engine.utils

class TextureHelper {
  companion object {
    @JvmStatic fun g(helper: TextureHelper?, value: Int) {}

    @JvmStatic fun h(helper: TextureHelper?, matrix: IntArray?) {}
  }
}

class VideoFrameConverter {
  companion object {
    @JvmStatic fun a(converter: VideoFrameConverter?, value: Int) {}
  }
}
