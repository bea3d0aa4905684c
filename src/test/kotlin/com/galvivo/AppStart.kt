package com.galvivo

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -B -q test -Dtest=AppStart`), not a test: Robolectric creates MainApplication
 * from the manifest and launches MainActivity; this prints the native modules and view managers it registered.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val activity = launchApp().get()
    println("Native modules: " + activity.reactContext.nativeModules.joinToString { it.name })
    println("View managers: " + activity.viewManagers.joinToString { it.name })
  }
}
