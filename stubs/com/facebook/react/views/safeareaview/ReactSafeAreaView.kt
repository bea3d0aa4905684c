// Stand-in for React Native's ReactSafeAreaView: the state wrapper and context app/bridge/CallbackDispatcher.kt reads.
package com.facebook.react.views.safeareaview

import com.facebook.react.uimanager.W_2
import com.facebook.react.uimanager.X_2

abstract class ReactSafeAreaView {
  abstract val stateWrapper: W_2?
  abstract val context: X_2
}
