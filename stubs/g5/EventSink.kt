// Stand-in for an unknown library's event sink as app/task/DispatchTask.kt names it.
package g5

import h5.Request

interface EventSink {
  fun send(request: Request?)
}
