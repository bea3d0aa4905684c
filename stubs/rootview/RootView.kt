// Stand-in for React Native's ReactRootView as the library fragment react/runtime/DispatchRunnable names it: its touch
// and pointer dispatchers.
package rootview

import com.facebook.react.uimanager.JSPointerDispatcher
import com.facebook.react.uimanager.JSTouchDispatcher
import com.facebook.react.uimanager.ReactRoot

open class RootView : ReactRoot {
  @JvmField var touchDispatcher: JSTouchDispatcher? = null
  @JvmField var pointerDispatcher: JSPointerDispatcher? = null
}
