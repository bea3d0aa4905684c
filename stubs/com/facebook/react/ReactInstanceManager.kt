// Stand-in for React Native's ReactInstanceManager, with its ReactContextInitParams, and ReactInstanceEventListener,
// with the members, under R8's names, that the library fragments in app/ use. No job runs them.
package com.facebook.react

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptExecutor
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.DevSupportManager
import com.facebook.react.uimanager.ViewManager

interface ReactInstanceEventListener

abstract class ReactInstanceManager {
  var u = false
  var t = false
  var d: Thread? = null
  var b = LifecycleState.BEFORE_CREATE
  abstract val j: DevSupportManager

  abstract fun c(executor: JavaScriptExecutor, bundleLoader: JSBundleLoader): BridgeReactContext

  abstract fun q(context: BridgeReactContext?)

  abstract fun n(force: Boolean)

  abstract fun getOrCreateViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>>

  class ReactContextInitParams(val executorFactory: Any?, val bundleLoader: Any?)
}
