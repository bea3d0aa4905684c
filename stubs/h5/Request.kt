// Stand-in for an unknown library's request as app/task/DispatchTask.kt names it.
package h5

class Request
