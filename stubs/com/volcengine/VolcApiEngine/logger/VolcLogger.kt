// Stand-in for the Volcengine React Native binding runtime's VolcLogger: formatted messages to the Android log.
package com.volcengine.VolcApiEngine.logger

import android.util.Log

class VolcLogger private constructor() {
  fun debug(format: String, vararg args: Any?) {
    Log.d(TAG, format.format(*args))
  }

  fun warn(format: String, vararg args: Any?) {
    Log.w(TAG, format.format(*args))
  }

  fun error(format: String, vararg args: Any?) {
    Log.e(TAG, format.format(*args))
  }

  companion object {
    private const val TAG = "VolcApiEngine"
    private val instance = VolcLogger()

    @JvmStatic fun getInstance() = instance
  }
}
