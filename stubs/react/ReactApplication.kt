// Stand-in for React Native's ReactApplication (the code names it in package "react"): the application that hosts React Native.
// It holds the ReactNativeHost and the ReactHost (cyviRix, as the code names it).
package react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val cyviRix: ReactHost
}
