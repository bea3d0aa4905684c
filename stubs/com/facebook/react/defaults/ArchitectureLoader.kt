// Stand-in for React Native's loader of the new architecture: nothing native loads here;
// it records that the load ran.
package com.facebook.react.defaults

object ArchitectureLoader {
  var loaded: Boolean = false
    private set

  @JvmStatic fun load() {
    loaded = true
  }
}
