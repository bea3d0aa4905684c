// Stand-in for the Volcengine React Native binding's video event handler: the implementation that ClassHelper
// registers for IRTCVideoEventHandler (the stand-in SDK's video handler has no callbacks).
package com.volcengine.reactnative.vertc.events

import com.ss.bytertc.engine.handler.IRTCVideoEventHandler
import com.volcengine.VolcApiEngine.BeanFactory

class IRTCVideoEventHandlerImpl(val ee: BeanFactory.EventEmitter) : IRTCVideoEventHandler(), BeanFactory.EventReceiver
