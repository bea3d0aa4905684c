// Stand-in for an R8-merged React Native Runnable as app/task/DispatchTask.kt names it (index 9: the
// ReactInstanceManager's recreate-context runnable). No job runs it.
package C2

class IndexedTask(index: Int, target: Any?) : Runnable {
  override fun run() {}
}
