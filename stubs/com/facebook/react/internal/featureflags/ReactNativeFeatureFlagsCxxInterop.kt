// Stand-in for React Native's ReactNativeFeatureFlagsCxxInterop: no native side here; keeps the defaults it is given.
package com.facebook.react.internal.featureflags

object ReactNativeFeatureFlagsCxxInterop {
  var overrides: Any? = null
    private set

  @JvmStatic fun override(defaults: Any) {
    overrides = defaults
  }
}
