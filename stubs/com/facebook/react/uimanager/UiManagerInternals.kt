// Stand-in for React Native uimanager types that the library fragments name: ReactRoot, the touch and pointer
// dispatchers, ViewManagerRegistry and StateWrapper.
package com.facebook.react.uimanager

import com.facebook.react.bridge.WritableMap
import rootview.RootView
import v4.ViewManagerFactory

interface ReactRoot

class JSTouchDispatcher(root: RootView)

class JSPointerDispatcher(root: RootView)

class ViewManagerRegistry {
  constructor(resolver: ViewManagerFactory)

  constructor(viewManagers: List<ViewManager<*, *>>)
}

interface StateWrapper {
  fun updateState(state: WritableMap)
}

