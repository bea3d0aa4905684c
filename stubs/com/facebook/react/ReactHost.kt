// Stand-in for React Native's ReactHost: the host that
// DefaultReactNativeHost.toReactHost makes for the application's packages.
package com.facebook.react

interface ReactHost
