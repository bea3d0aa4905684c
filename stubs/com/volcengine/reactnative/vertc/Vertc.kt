// Stand-in for the parts of the Volcengine React Native binding (com.volcengine.reactnative.vertc) that the tree
// lacks: its package, its video view and its native variables.
package com.volcengine.reactnative.vertc

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.volcengine.reactnative.vertc.events.ClassHelper

/** Registers the VertcView manager; the handlers and JSON classes are registered once, when the host builds modules. */
class VertcPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    ClassHelper.init()
    return emptyList()
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = listOf(VertcViewManager())
}

/** The container the SDK renders a video into, named by its viewId. */
class VertcView(context: Context) : ViewGroup(context) {
  var viewId: String? = null

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    for (i in 0 until childCount) getChildAt(i).layout(0, 0, right - left, bottom - top)
  }
}

/** The native objects that JavaScript names in SDK calls: the application context and the current activity. */
object NativeVariableManager {
  @JvmStatic
  fun getPrimaryVariable(context: ReactApplicationContext, args: Array<Any?>?): Context = context.applicationContext

  @JvmStatic
  fun getSecondaryVariable(context: ReactApplicationContext, args: Array<Any?>?): Activity? = context.currentActivity
}
