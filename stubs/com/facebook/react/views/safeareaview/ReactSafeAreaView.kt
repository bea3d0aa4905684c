// Stand-in for React Native's ReactSafeAreaView: the state wrapper and context app/bridge/CallbackDispatcher.kt reads.
package com.facebook.react.views.safeareaview

import com.facebook.react.uimanager.StateWrapper
import com.facebook.react.uimanager.ThemedReactContext

abstract class ReactSafeAreaView {
  abstract val stateWrapper: StateWrapper?
  abstract val context: ThemedReactContext
}
