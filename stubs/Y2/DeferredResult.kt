// Stand-in for React Native's bolts Task and the continuation that forwards its result, as app/task/DispatchTask.kt
// names them. No job runs them.
package Y2

import G1.Promise2

abstract class DeferredResult<T> {
  val lock = Any()
  var isFinished = false
  val callbacks = mutableListOf<ResultCallback>()
}

class ResultCallback(promise: Promise2, index: Int) {
  fun onResult(task: DeferredResult<*>) {}
}
