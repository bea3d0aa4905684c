// Stand-in for React Native's DefaultNewArchitectureEntryPoint (the code names it NewArchitectureEntryPoint): the
// release level, whose ordinal picks the feature-flag defaults, and whether the new
// renderer is on.
package com.facebook.react.defaults

object NewArchitectureEntryPoint {
  enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }

  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  @JvmStatic var fabricEnabled: Boolean = false
}
