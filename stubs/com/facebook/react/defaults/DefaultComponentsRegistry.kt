// Stand-in for React Native's DefaultComponentsRegistry, named by the library fragment app/bridge/CallbackDispatcher.
package com.facebook.react.defaults

import com.facebook.react.fabric.ComponentFactory

object DefaultComponentsRegistry {
  @JvmStatic fun register(componentFactory: ComponentFactory) {}
}
