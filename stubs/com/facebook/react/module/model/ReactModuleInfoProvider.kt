// Stand-in for React Native's ReactModuleInfoProvider, which app/bridge/CallbackDispatcher.kt implements.
package com.facebook.react.module.model

fun interface ReactModuleInfoProvider {
  fun getReactModuleInfos(): Map<*, *>
}
