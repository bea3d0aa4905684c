// Stand-in for React Native's ReactNativeHost as app/bridge/CallbackDispatcher.kt names it.
package nativehost

import a2.ReactInstanceManager

abstract class HostState {
  abstract fun getLazyViewManagersEnabled(): Boolean

  abstract fun getReactInstanceManager(): ReactInstanceManager
}
