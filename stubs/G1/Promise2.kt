// Stand-in for React Native's bolts TaskCompletionSource as app/task/DispatchTask.kt names it.
package G1

abstract class Promise2 {
  abstract fun markCancelled()

  abstract fun markFailed(error: Exception)
}
