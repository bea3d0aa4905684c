// Stand-in for parts of React Native's runtime that the fragments in src/main/java/com/facebook/react/runtime name
// but the tree lacks: BridgelessAtomicRef's state and provider, the instance's context and two reload continuations.
// No job runs them.
package com.facebook.react.runtime

import tasks.DeferredResult
import tasks.TaskContinuation

enum class RefState { Init, Creating, Success, Failure }

fun interface ValueProvider {
  fun get(): Any?
}

abstract class InstanceConfig

class HostContinuation(host: ReactHostImpl, index: Int) : TaskContinuation {
  override fun then(task: DeferredResult): Any? = null
}

class SimpleContinuation(index: Int) : TaskContinuation {
  override fun then(task: DeferredResult): Any? = null
}
