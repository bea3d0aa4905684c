// Stand-in for React Native's ReactApplication: the application that hosts React Native.
// It holds the ReactNativeHost and the ReactHost.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}
