// Stand-in for React Native's ReactFeatureFlags: the one flag the library fragment react/runtime/DispatchRunnable
// reads.
package com.facebook.react.config

object ReactFeatureFlags {
  @JvmField var dispatchPointerEvents = false
}
