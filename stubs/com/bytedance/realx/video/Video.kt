// Stand-in for the Volcengine RTC SDK's realx video classes: the types and lambda bodies (R8 names) that the library
// fragments react/runtime/DispatchRunnable and app/task/DispatchTask.kt name. No job runs them.
package com.bytedance.realx.video

import android.os.Looper
import java.util.concurrent.CountDownLatch

interface EglBase {
  interface Context
}

class VideoFrame

class SurfaceTextureHelper {
  companion object {
    @JvmStatic fun b(helper: SurfaceTextureHelper?, value: Int) {}
  }
}

class TextureBufferImpl {
  companion object {
    @JvmStatic fun b(buffer: TextureBufferImpl?, value: Int) {}
  }
}

class EglRenderer {
  companion object {
    @JvmStatic fun b(renderer: EglRenderer?, runnable: Runnable?) {}

    @JvmStatic fun f(renderer: EglRenderer?, latch: CountDownLatch?) {}

    @JvmStatic fun h(renderer: EglRenderer?, looper: Looper?) {}
  }
}
