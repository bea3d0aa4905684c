// Stand-in for React Native's ReactModuleInfoProvider (R8-renamed) that app/bridge/CallbackDispatcher.kt implements.
package updates

fun interface ParameterUpdater {
  fun map(): Map<*, *>
}
