// Stand-in for React Native's ReactRootView as the library fragment react/runtime/DispatchRunnable names it: its touch
// and pointer dispatchers.
package rootview

import com.facebook.react.uimanager.J_2
import com.facebook.react.uimanager.j_2
import com.facebook.react.uimanager.k_2

open class RootView : J_2 {
  @JvmField var touchDispatcher: k_2? = null
  @JvmField var pointerDispatcher: j_2? = null
}
