package com.galvivo

import android.app.Application
import com.facebook.react.ReactPackage
import react.ReactApplication
import react.ReactNativeHost

/** Hosts the given packages, as MainApplication will once its own packages are all in the build. */
class TestReactApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = hostedPackages
    override fun getJSMainModuleName(): String = "index"
    override fun getUseDeveloperSupport(): Boolean = false
  }

  override val cyviRix: react.ReactHost get() = error("no host")

  companion object {
    var hostedPackages: List<ReactPackage> = emptyList()
  }
}
