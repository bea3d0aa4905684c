// Stand-in for React Native's bridgeless runtime (ReactHostImpl, ReactInstance, JSTimerExecutor) with the members,
// under R8's names, that the library fragments in react/runtime/ use. No job runs them.
package com.facebook.react.runtime

import android.app.Activity
import com.facebook.react.bridge.ReactContext
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import tasks.DeferredResult

abstract class ReactHostImpl {
  @JvmField val o = AtomicReference<WeakReference<Activity>?>()
  @JvmField var d: Executor? = null
  @JvmField var y: DeferredResult? = null

  abstract fun b(): ReactContext?

  abstract fun h(method: String, message: String)

  abstract fun e(): DeferredResult

  abstract fun m(attempt: Int): Any?

  companion object {
    @JvmField val z = AtomicInteger()
  }
}

abstract class ReactInstance {
  abstract fun f(level: Int)

  companion object h {
    @JvmStatic fun a(): JSTimerExecutor = JSTimerExecutor()

    fun createJSTimerExecutor(): JSTimerExecutor = a()
  }
}

class JSTimerExecutor
