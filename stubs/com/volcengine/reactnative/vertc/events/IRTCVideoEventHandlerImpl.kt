// Stand-in for the Volcengine React Native binding's video event handler: the implementation that ClassHelper
// registers for IRTCVideoEventHandler (the stand-in SDK's video handler has no callbacks).
package com.volcengine.reactnative.vertc.events

import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler
import com.volcengine.VolcApiEngine.BeanFactory

class IRTCVideoEventHandlerImpl(val ee: BeanFactory.EventEmitter) : IRTCVideoEventHandler(), BeanFactory.EventReceiver {
  companion object {
    /** The local-audio-properties lambda body (R8 name b) that app/task/DispatchTask.kt calls; no job runs it. */
    @JvmStatic fun b(handler: IRTCVideoEventHandlerImpl?, infos: Array<LocalAudioPropertiesInfo?>?) {}
  }
}
