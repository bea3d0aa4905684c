// Stand-in for React Native uimanager types under R8's names, as the library fragments name them: J_2 ReactRoot,
// k_2/j_2 the touch and pointer dispatchers, P0_2 ViewManagerRegistry, W_2 StateWrapper, X_2 ThemedReactContext.
package com.facebook.react.uimanager

import android.content.Context
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import rootview.RootView
import v4.ViewManagerFactory

interface J_2

class k_2(root: RootView)

class j_2(root: RootView)

class P0_2 {
  constructor(resolver: ViewManagerFactory)

  constructor(viewManagers: List<ViewManager<*, *>>)
}

interface W_2 {
  fun updateState(state: WritableMap)
}

class X_2(base: Context) : ReactContext(base)
