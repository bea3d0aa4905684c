// Stand-in for the Volcengine React Native binding's VertcImpl: only the lambda body (R8 name a) that answers a
// JavaScript callback with an API call's return, which app/bridge/CallbackDispatcher.kt calls. No job runs it.
package com.volcengine.reactnative.vertc

import com.facebook.react.bridge.Callback
import com.volcengine.VolcApiEngine.runtime.Spec

class VertcImpl {
  companion object {
    @JvmStatic fun a(callback: Callback, r: Spec.Return) {}
  }
}
