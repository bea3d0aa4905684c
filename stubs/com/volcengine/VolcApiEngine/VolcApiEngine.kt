// Stand-in for the Volcengine React Native binding runtime's VolcApiEngine: only the callback of an API call's
// return, which the library fragment app/bridge/CallbackDispatcher.kt implements.
package com.volcengine.VolcApiEngine

import com.volcengine.VolcApiEngine.runtime.Spec

class VolcApiEngine {
  interface CallApiCallback {
    fun onReturn(r: Spec.Return)
  }
}
