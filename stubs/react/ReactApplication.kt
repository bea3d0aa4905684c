// Stand-in for React Native's ReactApplication (the code names it in package "react"): the application that hosts React Native.
package react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
