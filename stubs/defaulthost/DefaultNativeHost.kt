// Stand-in for React Native's DefaultReactNativeHost as app/bridge/CallbackDispatcher.kt names it.
package defaulthost

import nativehost.HostState

abstract class DefaultNativeHost : HostState()
