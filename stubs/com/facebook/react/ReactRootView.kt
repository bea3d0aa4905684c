// Stand-in for React Native's ReactRootView with the touch and pointer dispatchers that the library fragment
// react/runtime/DispatchRunnable sets.
package com.facebook.react

import com.facebook.react.uimanager.JSPointerDispatcher
import com.facebook.react.uimanager.JSTouchDispatcher
import com.facebook.react.uimanager.ReactRoot

open class ReactRootView : ReactRoot {
  @JvmField var touchDispatcher: JSTouchDispatcher? = null
  @JvmField var pointerDispatcher: JSPointerDispatcher? = null
}
