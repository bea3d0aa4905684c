// Stand-in for the owner of a serial executor (an unknown library) that app/task/DispatchTask.kt releases after a job.
package a0

fun interface Releasable {
  fun release()
}
