// Stand-in for React Native's ReactNativeHost as app/bridge/CallbackDispatcher.kt names it.
package nativehost

import com.facebook.react.ReactInstanceManager

abstract class HostState {
  abstract fun getLazyViewManagersEnabled(): Boolean

  abstract fun getReactInstanceManager(): ReactInstanceManager
}
