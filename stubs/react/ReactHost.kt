// Stand-in for React Native's ReactHost (the code names it in package "react"): the host that
// DefaultReactNativeHost.toCyviRix makes for the application's packages.
package react

interface ReactHost
