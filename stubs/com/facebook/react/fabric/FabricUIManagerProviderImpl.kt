// Stand-in for React Native's FabricUIManagerProviderImpl, which app/bridge/CallbackDispatcher.kt hands the registry.
package com.facebook.react.fabric

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerProvider
import com.facebook.react.uimanager.P0_2

class FabricUIManagerProviderImpl(componentFactory: ComponentFactory, index: Int, registry: P0_2) : UIManagerProvider {
  override fun createUIManager(context: ReactApplicationContext): UIManager = object : UIManager {}
}
