/*
 * Connects JavaScript to MeetingBackgroundService. It starts the service with a microphone flag,
 * pushes display state through update, and turns the overlay on and off. It also relays service
 * actions and audio-becoming-noisy broadcasts to JavaScript as events. Start and stop coordinate
 * through shared static fields on the service (requestGeneration and readyListener), and most work
 * is queued onto the UI queue thread. A start promise is settled by exactly one of three things: a
 * ready callback, a 5-second timeout, or a failure to launch.
 */
package com.galvivo.meeting

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.galvivo.NotificationPermission
import com.galvivo.PromiseRunnable

class MeetingBackgroundModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  /**
   * Runs the start timeout on the main looper, so the ready callback can cancel it with
   * removeCallbacks.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Lets watchBecomingNoisy skip a register or unregister that would repeat the current state.
   */
  private var noisyRegistered = false

  init {
    // Overwrites any listener set by an earlier module instance; invalidate clears it. Actions
    // that arrive while no React instance is active are dropped.
    MeetingBackgroundService.actionListener = { action ->
      if (context.hasActiveReactInstance()) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("MeetingBackgroundAction", Arguments.createMap().apply {
            putString("action", action)
          })
      }
    }
  }

  private val noisyReceiver = object : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context?, intent: Intent?) {
      // Any other intent is ignored.
      if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
      if (!context.hasActiveReactInstance()) return
      Log.i("MeetingBackground", "ACTION_AUDIO_BECOMING_NOISY")
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("MeetingAudioBecomingNoisy", null)
    }
  }

  override fun getName() = "MeetingBackground"

  /**
   * Empty; present so the JavaScript event emitter can call it.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  @ReactMethod
  fun start(promise: Promise) {
    // Only start watches for noisy audio; prepareMicrophone does not. The registration is queued
    // ahead of the service start.
    context.runOnUiQueueThread { watchBecomingNoisy(true) }
    startService(microphone = false, promise = promise)
  }

  @ReactMethod
  fun prepareMicrophone(promise: Promise) {
    startService(microphone = true, promise = promise)
  }

  @ReactMethod
  fun update(state: ReadableMap) {
    // Absent or null text keys pass null. code falls back to an empty string and caption to a
    // fixed placeholder.
    MeetingBackgroundService.update(
      state.updateText("name"),
      state.getString("code").orEmpty(),
      state.getString("caption") ?: "等待发言",
      state.getBoolean("microphone"),
      state.getBoolean("playback"),
      state.updateText("style"),
      state.updateText("micState"),
      state.updateText("micLabel"),
      state.updateText("displayCode")
    )
  }

  @ReactMethod
  fun setVisible(visible: Boolean) {
    MeetingBackgroundService.setVisible(visible)
  }

  private fun watchBecomingNoisy(enabled: Boolean) {
    // Makes repeated calls harmless; for example, calling start twice registers the receiver once.
    if (enabled == noisyRegistered) return
    try {
      if (enabled) {
        context.registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
      } else {
        context.unregisterReceiver(noisyReceiver)
      }
      noisyRegistered = enabled
    } catch (err: Exception) {
      Log.w("MeetingBackground", "BECOMING_NOISY receiver ${if (enabled) "register" else "unregister"} failed", err)
      // A failed unregister still clears the flag, so a later enable tries registering again; a
      // failed register leaves the flag false.
      if (!enabled) {
        noisyRegistered = false
      }
    }
  }

  @ReactMethod
  fun enableOverlay(promise: Promise) {
    context.runOnUiQueueThread(ModuleCallTask(promise, this, 0))
  }

  fun enableOverlayOnUi(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.resolve(false)
      return
    }
    // If permission is already granted, the overlay is enabled at once. Otherwise the settings
    // screen is opened and false is returned, so the caller must call again after the user comes
    // back. With no current activity, nothing opens but the result is still false.
    if (Settings.canDrawOverlays(context)) {
      MeetingBackgroundService.overlayEnabled = true
      MeetingBackgroundService.refreshOverlay()
      promise.resolve(true)
      return
    }
    try {
      context.currentActivity?.startActivity(
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
      )
      promise.resolve(false)
    } catch (err: Exception) {
      promise.reject("OVERLAY_PERMISSION", "请在系统设置中允许悬浮窗", err)
    }
  }

  @ReactMethod
  fun disableOverlay(promise: Promise) {
    MeetingBackgroundService.overlayEnabled = false
    MeetingBackgroundService.refreshOverlay()
    promise.resolve(true)
  }

  @ReactMethod
  fun overlayPermission(promise: Promise) {
    // Only reports the permission; overlayEnabled is left as it is.
    promise.resolve(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(context))
  }

  @ReactMethod
  fun openOverlaySettings(promise: Promise) {
    context.runOnUiQueueThread(ModuleCallTask(promise, this, 2))
  }

  fun openOverlaySettingsOnUi(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.resolve(false)
      return
    }
    try {
      val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
      val activity = context.currentActivity
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      promise.resolve(true)
    } catch (err: Exception) {
      promise.reject("OVERLAY_PERMISSION", "请在系统设置中允许悬浮窗", err)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    context.runOnUiQueueThread(ModuleCallTask(promise, this))
  }

  fun stopOnUi(promise: Promise) {
    watchBecomingNoisy(false)
    // Moving the generation on means a pending start's timeout no longer matches, so it will not
    // stop a later service. Calling readyListener with an error rejects that pending start.
    MeetingBackgroundService.requestGeneration += 1
    MeetingBackgroundService.readyListener?.invoke(IllegalStateException("Meeting stopped"))
    MeetingBackgroundService.readyListener = null
    context.stopService(Intent(context, MeetingBackgroundService::class.java))
    promise.resolve(true)
  }

  override fun invalidate() {
    // Unlike stopOnUi, this neither changes the generation nor notifies readyListener.
    watchBecomingNoisy(false)
    MeetingBackgroundService.actionListener = null
    context.stopService(Intent(context, MeetingBackgroundService::class.java))
    super.invalidate()
  }

  private fun startService(microphone: Boolean, promise: Promise) {
    context.runOnUiQueueThread(PromiseRunnable(this, promise, microphone, 1))
  }

  fun startServiceOnUi(microphone: Boolean, promise: Promise) {
    if (context.lifecycleState != LifecycleState.RESUMED || context.currentActivity == null) {
      promise.reject("MEETING_NOT_VISIBLE", "请回到应用后开启会议音频")
      return
    }
    // Example: if the generation is 4, this request is 5 and is sent to the service as the
    // "request" extra. A stop or a newer start raises the generation to 6, so this request's
    // timeout leaves the newer service alone.
    val request = ++MeetingBackgroundService.requestGeneration
    // Ensures only one of timeout, ready callback or start failure settles the promise
    var settled = false
    val timeout = Runnable {
      if (!settled) {
        settled = true
        if (MeetingBackgroundService.requestGeneration == request) {
          MeetingBackgroundService.requestGeneration += 1
          MeetingBackgroundService.readyListener = null
          context.stopService(Intent(context, MeetingBackgroundService::class.java))
        }
        promise.reject("MEETING_BACKGROUND_TIMEOUT", "后台会议音频启动超时，请重试")
      }
    }
    // This replaces any earlier pending listener. The earlier promise then settles only through
    // its own timeout, which sees a generation mismatch and just rejects.
    MeetingBackgroundService.readyListener = { error: Exception? ->
      if (!settled) {
        settled = true
        handler.removeCallbacks(timeout)
        if (error == null) {
          // Notification permission is requested only after a non-microphone start succeeds.
          if (!microphone) {
            NotificationPermission.requestIfNeeded(context)
          }
          promise.resolve(true)
        } else {
          promise.reject("MEETING_BACKGROUND", "无法开启后台会议音频", error)
        }
      }
    }
    handler.postDelayed(timeout, 5000L)
    try {
      val intent = Intent(context, MeetingBackgroundService::class.java)
        .putExtra("microphone", microphone)
        .putExtra("request", request)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(context, intent)
      } else {
        context.startService(intent)
      }
    } catch (err: Exception) {
      // A launch that fails right away settles the promise now and cancels the timeout.
      settled = true
      handler.removeCallbacks(timeout)
      MeetingBackgroundService.readyListener = null
      promise.reject("MEETING_BACKGROUND", "无法开启后台会议音频", err)
    }
  }

  companion object {
    /**
     * Returns null for a key that is absent or explicitly null, instead of reading it.
     */
    private fun ReadableMap.updateText(key: String) = if (hasKey(key) && !isNull(key)) getString(key) else null
  }
}
