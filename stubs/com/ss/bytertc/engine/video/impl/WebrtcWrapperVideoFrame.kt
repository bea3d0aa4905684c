// Stand-in for the Volcengine RTC SDK's WebrtcWrapperVideoFrame: only the lambda body (R8 name) that the library
// fragment app/task/DispatchTask.kt calls. No job runs it.
package com.ss.bytertc.engine.video.impl

import com.bytedance.realx.video.VideoFrame

class WebrtcWrapperVideoFrame {
  companion object {
    @JvmStatic fun c(frame: WebrtcWrapperVideoFrame?, webrtcFrame: VideoFrame?) {}
  }
}
