// Stand-in for a predicate interface (R8-renamed) that app/bridge/CallbackDispatcher.kt implements.
package listeners

fun interface ContentListener {
  fun apply(input: Any): Boolean
}
