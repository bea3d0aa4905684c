// Stand-in for the Volcengine RTC SDK's com.ss.bytertc.engine.mediaio renderers: only the lambda bodies (R8 names)
// that the library fragment app/task/DispatchTask.kt calls. No job runs them.
package com.ss.bytertc.engine.mediaio

import android.view.SurfaceView
import android.view.TextureView
import java.util.concurrent.CountDownLatch

class CountDownLatchI420Buffer {
  companion object {
    @JvmStatic fun a(buffer: CountDownLatchI420Buffer?, runnable: Runnable?) {}
  }
}

class SurfaceEglRender {
  companion object {
    @JvmStatic fun i(render: SurfaceEglRender?, view: SurfaceView?) {}
  }
}

class TextureEglRenderer {
  companion object {
    @JvmStatic fun k(runnable: Runnable?, latch: CountDownLatch?) {}

    @JvmStatic fun i(renderer: TextureEglRenderer?, view: TextureView?) {}
  }
}
