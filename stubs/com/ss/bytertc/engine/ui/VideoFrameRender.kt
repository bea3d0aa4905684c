// Stand-in for the Volcengine RTC SDK's VideoFrameRender: only the lambda bodies (R8 names) that the library
// fragments react/runtime/ActionRunnable and app/task/DispatchTask.kt call. No job runs them.
package com.ss.bytertc.engine.ui

import com.bytedance.realx.video.EglBase

class VideoFrameRender {
  companion object {
    @JvmStatic fun b() {}

    @JvmStatic fun c(render: VideoFrameRender?, context: EglBase.Context?) {}
  }
}
