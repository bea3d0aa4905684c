// Stand-in for React Native's Fabric ComponentFactory, named by the library fragment app/bridge/CallbackDispatcher.
package com.facebook.react.fabric

class ComponentFactory
