/*
 * Checks that the test application is MainApplication and that starting it set up the feature flag
 * defaults and the new architecture. Then a launched activity must register exactly these eight
 * native modules and the single VertcView view manager.
 */
package com.galvivo

import com.facebook.react.defaults.ArchitectureLoader
import com.facebook.react.defaults.NewArchitectureEntryPoint
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import config.RuntimeFlags
import featureflags.ThirdLevelFlagDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startsReactNativeAndRegistersEveryPackagesModulesAndViewManagers() {
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    assertSame(OpenSourceMergedSoMapping, SoLoader.o)
    // The stable release level picks the third set of flag defaults.
    assertTrue(ReactNativeFeatureFlagsCxxInterop.overrides is ThirdLevelFlagDefaults)
    assertTrue(NewArchitectureEntryPoint.fabricEnabled && ArchitectureLoader.loaded && RuntimeFlags.enabled)

    val activity = launchApp().get()
    // Compared as sets, so order is free, but a missing or extra module fails.
    assertEquals(
      setOf("SimulAudio", "SimulMedia", "ApkUpdater", "SimulQR", "ProfileAvatarPicker", "FeedbackMedia", "MeetingBackground", "ReadAloud"),
      activity.reactContext.nativeModules.map { it.name }.toSet(),
    )
    // A list, so exactly one view manager.
    assertEquals(listOf("VertcView"), activity.viewManagers.map { it.name })
  }
}
