// Stand-in for the Volcengine RTC SDK's com.ss.bytertc.base.media renderers: only the lambda bodies (R8 names) that
// the library fragments react/runtime/DispatchRunnable and app/task/DispatchTask.kt call. No job runs them.
package com.ss.bytertc.base.media

import android.os.Looper
import java.util.concurrent.CountDownLatch

class SurfaceTextureHelper {
  companion object {
    @JvmStatic fun d(helper: SurfaceTextureHelper?, value: Int) {}
  }
}

class EglRenderer {
  companion object {
    @JvmStatic fun d(renderer: EglRenderer?, runnable: Runnable?) {}

    @JvmStatic fun f(renderer: EglRenderer?, latch: CountDownLatch?) {}

    @JvmStatic fun h(renderer: EglRenderer?, looper: Looper?) {}
  }
}
