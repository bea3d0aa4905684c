// Stand-in for React Native's ReactSafeAreaView as app/bridge/CallbackDispatcher.kt names it.
package viewinsets

import com.facebook.react.uimanager.W_2
import com.facebook.react.uimanager.X_2

abstract class ViewInsetsHolder {
  abstract val stateWrapper: W_2?
  abstract val context: X_2
}
