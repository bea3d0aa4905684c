/*
 * Sets up React Native for the process. The host lists native packages and uses "index" as the
 * JavaScript entry, with developer support off and the new architecture and Hermes on. onCreate
 * must run native setup in order: it sets the SoLoader mapping, initialises SoLoader, and
 * overrides feature flags with the defaults matching the release level. It then enables Fabric and
 * loads the architecture, all before any activity creates its delegate. reactHost is built from
 * the same host object.
 */
package com.galvivo

import android.app.Application
import bundled.BundledPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.ArchitectureLoader
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.defaults.NewArchitectureEntryPoint
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.galvivo.audio.ReadAloudPackage
import com.galvivo.meeting.MeetingBackgroundPackage
import com.volcengine.reactnative.vertc.VertcPackage
import config.RuntimeFlags
import extra.ExtraLinkedPackage
import featureflags.FirstLevelFlagDefaults
import featureflags.SecondLevelFlagDefaults
import featureflags.ThirdLevelFlagDefaults
import java.io.IOException
import java.util.Arrays
import linking.BaseLinkedPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> {
      // Linked and bundled packages come first in this fixed order, followed by the app's own
      // packages added below.
      val packages = ArrayList<ReactPackage>(
        Arrays.asList<ReactPackage>(
          BaseLinkedPackage(), BundledPackage(1), VertcPackage(), ExtraLinkedPackage(), BundledPackage(0), BundledPackage(2)
        )
      )
      // App packages registered by hand.
      packages.add(SimulAudioPackage())
      packages.add(ApkUpdaterPackage())
      packages.add(SimulQRPackage())
      packages.add(ProfileAvatarPackage())
      packages.add(MeetingBackgroundPackage())
      packages.add(ReadAloudPackage())
      return packages
    }

    override fun getJSMainModuleName(): String = "index"
    override fun getUseDeveloperSupport(): Boolean = false
    override val isNewArchEnabled: Boolean = true
    override val isHermesEnabled: Boolean = true
  }

  override val reactHost: ReactHost
    get() {
      val context = applicationContext
      val host = reactNativeHost
      // toReactHost exists only on DefaultReactNativeHost. Any other host type fails here with
      // IllegalArgumentException.
      require(host is DefaultReactNativeHost) {
        "You can call getDefaultReactHost only with instances of DefaultReactNativeHost"
      }
      return host.toReactHost(context, null)
    }

  override fun onCreate() {
    super.onCreate()
    try {
      // Assigned under the SoLoader class lock and before SoLoader.init.
      synchronized(SoLoader::class.java) {
        SoLoader.o = OpenSourceMergedSoMapping
      }
      SoLoader.init(this, 0)
    } catch (e: IOException) {
      // A loader IOException is rethrown unchecked, so application startup fails.
      throw RuntimeException(e)
    }
    // Ordinals 0, 1 and 2 each select a flag defaults class. Any other ordinal throws.
    when (NewArchitectureEntryPoint.releaseLevel.ordinal) {
      0 -> ReactNativeFeatureFlagsCxxInterop.override(FirstLevelFlagDefaults())
      1 -> ReactNativeFeatureFlagsCxxInterop.override(SecondLevelFlagDefaults())
      2 -> ReactNativeFeatureFlagsCxxInterop.override(ThirdLevelFlagDefaults())
      else -> throw NoWhenBranchMatchedException()
    }
    // Set before any activity's createReactActivityDelegate reads it.
    NewArchitectureEntryPoint.fabricEnabled = true
    ArchitectureLoader.load()
    RuntimeFlags.enabled = true
  }
}
