// Stand-in for React Native's bolts tasks (Task, Continuation, the immediate executor) as the library fragments in
// react/runtime/ name them. No job runs them.
package tasks

import java.util.concurrent.Executor

abstract class DeferredResult {
  abstract fun continueWith(continuation: TaskContinuation, executor: Executor): DeferredResult
}

fun interface TaskContinuation {
  fun then(task: DeferredResult): Any?
}

object TaskExecutors {
  @JvmField val DEFAULT = Executor { it.run() }
}
