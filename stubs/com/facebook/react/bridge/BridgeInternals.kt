// Stand-in for React Native bridge internals that only the library fragments (react/runtime/, app/) name: performance
// markers, the memory-pressure listener, the UI manager and its provider, the native map, and the bridge's context,
// bundle loader and executor factory. No job runs them.
package com.facebook.react.bridge

import android.content.Context

enum class ReactMarkerConstants {
  REACT_BRIDGELESS_LOADING_END,
  CHANGE_THREAD_PRIORITY,
  REACT_CONTEXT_THREAD_END,
  VM_INIT,
  PRE_SETUP_REACT_CONTEXT_START,
}

object ReactMarker {
  @JvmStatic @JvmOverloads fun logMarker(name: ReactMarkerConstants, tag: String? = null) {}

  @JvmStatic fun logMarker(name: ReactMarkerConstants, instanceKey: Int) {}
}

interface MemoryPressureListener {
  fun handleMemoryPressure(level: Int)
}

interface UIManager

fun interface UIManagerProvider {
  fun createUIManager(context: ReactApplicationContext): UIManager
}

class WritableNativeMap : JavaOnlyMap()

abstract class JSBundleLoader

abstract class JavaScriptExecutor

fun interface JavaScriptExecutorFactory {
  fun create(): JavaScriptExecutor
}

class BridgeReactContext(base: Context) : ReactApplicationContext(base)
