// Stand-in for React Native's DefaultReactNativeHost: a ReactNativeHost that keeps the
// architecture settings the application gives it and makes its ReactHost.
package com.facebook.react.defaults

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) : ReactNativeHost(application) {
  protected open val isNewArchEnabled: Boolean = false
  protected open val isHermesEnabled: Boolean? = true
  private var host: ReactHost? = null

  fun toReactHost(context: Context, jsRuntimeFactory: Any?): ReactHost =
    host ?: object : ReactHost {}.also { host = it }
}
