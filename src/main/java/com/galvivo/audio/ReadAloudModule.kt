/*
 * Bridges a JavaScript module named "ReadAloud" to an Android text-to-speech engine through a
 * controller. Every bridge method posts its work to the main looper, so listeners, invalidated and
 * the controller are only touched from that one thread. Engine callbacks feed the controller, and
 * the controller's state changes go out as "ReadAloudEvent" events. Host pause stops speech, while
 * invalidate and host destroy dispose the controller.
 */
package com.galvivo.audio

import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlin.math.max

class ReadAloudModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  LifecycleEventListener {
  private val main = Handler(Looper.getMainLooper())
  private val engine = AndroidReadAloudEngine(context, main)
  /**
   * Events are dropped, not queued, while no JS listener is registered or the React instance is
   * inactive.
   */
  internal val controller = ReadAloudController(engine, TextToSpeech.getMaxSpeechInputLength()) { id, state ->
    if (listeners > 0 && context.hasActiveReactInstance()) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("ReadAloudEvent", Arguments.createMap().apply {
          putString("id", id); putString("state", state)
        })
    }
  }
  /**
   * Counts JS subscriptions and is changed only on the main looper.
   */
  internal var listeners = 0
  /**
   * Once set by invalidate, runGetVoiceLanguages and runSpeak reject with read_aloud_unavailable
   * instead of reaching the disposed controller.
   */
  internal var invalidated = false

  init {
    context.addLifecycleEventListener(this)
    // Wired after the controller is built, so engine events reach it directly; losing audio focus
    // stops speech just as stop() does.
    engine.onStarted = controller::started
    engine.onFinished = controller::finished
    engine.onCancelled = controller::cancelled
    engine.onFocusLost = controller::stop
  }

  override fun getName(): String = "ReadAloud"
  @ReactMethod fun addListener(eventName: String) { main.post { listeners++ } }
  /**
   * Clamped at zero: with 1 listener and a count of 3, max(0, -2) leaves 0.
   */
  @ReactMethod fun removeListeners(count: Double) { main.post { listeners = max(0, listeners - count.toInt()) } }

  @ReactMethod
  fun getVoiceLanguages(promise: Promise) {
    main.post(ModuleTask(this, 1, promise))
  }

  /** Runs on the main looper, posted as ModuleTask. */
  fun runGetVoiceLanguages(promise: Promise) {
    if (invalidated) {
      promise.reject("read_aloud_unavailable", "系统语音已关闭")
      return
    }

    controller.languages { result -> onVoiceLanguagesResult(promise, result) }
  }

  // The result lambdas are members so that ModuleCallback can run them: they take the kotlin.Result boxed, as
  // Java holds it.
  @Suppress("UNCHECKED_CAST")
  fun onVoiceLanguagesResult(promise: Promise, boxed: Any?) {
    // On failure getOrNull is null and the error is rejected; a success carrying null still
    // resolves, as an empty array.
    val result = boxed as Result<List<String>>
    val languages = result.getOrNull()
    val error = result.exceptionOrNull()
    if (error == null) {
      val array = Arguments.createArray()
      (languages ?: emptyList()).forEach(array::pushString)
      promise.resolve(array)
    } else reject(promise, error)
  }

  @Suppress("UNCHECKED_CAST")
  fun onSpeakResult(promise: Promise, boxed: Any?) {
    val result = boxed as Result<Boolean>
    val accepted = result.getOrNull()
    val error = result.exceptionOrNull()
    if (error == null) {
      promise.resolve(accepted)
    } else reject(promise, error)
  }

  @ReactMethod
  fun speak(id: String, text: String, language: String, options: ReadableMap?, promise: Promise) {
    main.post(ExecutionTask(this, promise, options, id, text, language, 0))
  }

  /** Runs on the main looper, posted as ExecutionTask's kind 0. */
  fun runSpeak(promise: Promise, options: ReadableMap?, id: String, text: String, language: String) {
    // The lifecycle is checked when the posted task runs, not when JS called, so a pause in
    // between still rejects the request.
    if (invalidated || context.lifecycleState != LifecycleState.RESUMED) {
      promise.reject("read_aloud_unavailable", "请回到应用后朗读")
      return
    }

    // keepSession is false when options is null or lacks the key.
    val keepSession =
      options != null && options.hasKey("keepSession") && options.getBoolean("keepSession")
    controller.speak(id, text, language, keepSession) { result -> onSpeakResult(promise, result) }
  }

  @ReactMethod fun stop() { main.post(controller::stop) }
  /**
   * The listener is removed at once, but the state reset is posted so it runs after main-looper
   * work that is already queued; zeroing listeners silences later events.
   */
  override fun invalidate() {
    context.removeLifecycleEventListener(this)
    main.post {
      invalidated = true
      controller.dispose()
      listeners = 0
    }
    super.invalidate()
  }
  override fun onHostResume() = Unit
  override fun onHostPause() { main.post(controller::stop) }
  override fun onHostDestroy() { main.post(controller::dispose) }
  /**
   * The code comes from a ReadAloudException when the error is one, otherwise read_aloud_failed; a
   * missing message gets a fixed fallback text.
   */
  private fun reject(promise: Promise, error: Throwable) {
    promise.reject(
      (error as? ReadAloudException)?.code ?: "read_aloud_failed",
      error.message ?: "系统语音不可用"
    )
  }
}
