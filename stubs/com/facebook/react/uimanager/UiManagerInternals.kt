// Stand-in for React Native uimanager types that the library fragments name: ReactRoot, the touch and pointer
// dispatchers, ViewManagerRegistry and StateWrapper.
package com.facebook.react.uimanager

import com.facebook.react.bridge.WritableMap
import com.facebook.react.ReactRootView
import v4.ViewManagerFactory

interface ReactRoot

class JSTouchDispatcher(root: ReactRootView)

class JSPointerDispatcher(root: ReactRootView)

class ViewManagerRegistry {
  constructor(resolver: ViewManagerFactory)

  constructor(viewManagers: List<ViewManager<*, *>>)
}

interface StateWrapper {
  fun updateState(state: WritableMap)
}

