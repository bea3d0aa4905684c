// Stand-in for React Native's FabricUIManagerProviderImpl, which app/bridge/CallbackDispatcher.kt hands the registry.
package com.facebook.react.fabric

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerProvider
import com.facebook.react.uimanager.ViewManagerRegistry

/**
 * Ignores its arguments and gives an empty UIManager, where React Native builds a FabricUIManager.
 */
class FabricUIManagerProviderImpl(componentFactory: ComponentFactory, index: Int, registry: ViewManagerRegistry) : UIManagerProvider {
  override fun createUIManager(context: ReactApplicationContext): UIManager = object : UIManager {}
}
