// Stand-in for React Native's FabricUIManagerProviderImpl as app/bridge/CallbackDispatcher.kt names it.
package renderer

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerProvider
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.uimanager.P0_2

class RenderBuilder(componentFactory: ComponentFactory, index: Int, registry: P0_2) : UIManagerProvider {
  override fun createUIManager(context: ReactApplicationContext): UIManager = object : UIManager {}
}
