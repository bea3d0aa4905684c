// Stand-in for the Volcengine React Native binding runtime's FloatingWindowHelper: it keeps the picture-in-picture
// service and the surface the video is drawn on, and hands the window's clicks to JavaScript as events (as
// BeanFactory's EventEmitter sends them).
package com.volcengine.VolcApiEngine.pip

import android.view.SurfaceView
import com.facebook.react.bridge.ReactContext
import com.volcengine.VolcApiEngine.BeanFactory

class FloatingWindowHelper private constructor(context: ReactContext) {
  private val events = BeanFactory.EventEmitter(context)
  var service: FloatingWindowService? = null
  var surfaceView: SurfaceView? = null

  fun onStartService() {}

  fun onStopService() = closeFloatingWindow(service)

  /** The video is no longer drawn in the window. */
  fun closeFloatingWindow(service: FloatingWindowService?) {
    this.service = null
    surfaceView = null
  }

  fun onClickFloatingWindow(service: FloatingWindowService) = events.sendEvent("onClickFloatingWindow")

  fun onClickFloatingWindowCloseBtn(service: FloatingWindowService) = events.sendEvent("onClickFloatingWindowCloseBtn")

  fun onClickFloatingWindowRestoreBtn(service: FloatingWindowService) = events.sendEvent("onClickFloatingWindowRestoreBtn")

  fun triggerCustomBtnClickEvent(service: FloatingWindowService, button: String, data: Any?) =
    events.sendEvent("onClickFloatingWindowCustomBtn", button, data)

  companion object {
    private var instance: FloatingWindowHelper? = null

    @JvmStatic fun getInstance() = instance

    /** The helper of the app's React context, as the binding makes it when JavaScript starts picture-in-picture. */
    @JvmStatic fun init(context: ReactContext) {
      instance = FloatingWindowHelper(context)
    }
  }
}
