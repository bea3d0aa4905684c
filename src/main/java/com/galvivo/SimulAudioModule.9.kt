package com.galvivo

import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Build
import android.os.Handler
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.b_2
import com.galvivo.audio.AudioCallbackEpoch
import com.galvivo.audio.AudioSessionState
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.BoundedChunkQueue
import com.galvivo.audio.ConversationSpeakerHold
import com.galvivo.audio.DualMediaPlayback
import com.galvivo.audio.HistoryAudioPlayer
import com.galvivo.audio.MediaVolumeMirror
import com.galvivo.audio.PlaybackClock
import com.galvivo.audio.SimulAudioForegroundService

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class SimulAudioModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext),
  LifecycleEventListener {
  private val stateMachine = AudioStateMachine()
  private val fgsStarted = AtomicBoolean(false)

  // The AudioRecord in use and its sample rate are published together under recordLock.
  @Volatile private var audioRecord: AudioRecord? = null
  private val recordLock = Any()
  private var captureThread: Thread? = null
  @Volatile private var captureRate = 0
  private val captureRunning = AtomicBoolean(false)
  private val capturePaused = AtomicBoolean(false)

  private val routeEpoch: AudioCallbackEpoch = AudioCallbackEpoch()
  private var routeEpochToken = 0L
  private val routeHandler: Handler
  @Volatile private var scoState = "n/a"
  @Volatile private var scoWaitMs = 0
  private val playbackQueue: BoundedChunkQueue<PlaybackChunk>
  private val playbackTrackLock = Any()
  private val playbackClock: PlaybackClock = PlaybackClock()
  private var playbackClockRate = 0
  private var playbackThread: Thread? = null
  private var playbackClockThread: Thread? = null
  private val playbackRunning = AtomicBoolean(false)
  @Volatile private var fallbackPlaybackRate = 0
  private val playbackErrorLock = Any()
  private val playbackErrorCounts = HashMap<String, Int>()
  private val firstPlaybackEnqueueMs = AtomicLong(0L)
  private val firstPlaybackWriteLogged = AtomicBoolean(false)
  private val firstPlaybackStartLogged = AtomicBoolean(false)

  // Capture details reported back to JS when a session starts.
  @Volatile private var captureModeName: String? = null
  @Volatile private var captureSourceName: String? = null
  @Volatile private var aecMode: String? = null
  @Volatile private var nsMode: String? = null

  // Requested effect preferences, kept so that effects can be attached again with the same config.
  @Volatile private var attachNoiseSuppressorPref = false
  @Volatile private var attachEchoCancelPref = false

  // Preferences:
  // - preferredInputId: "system" -> system default microphone; otherwise a device id.
  // - preferredOutput: "system" follows the system route; "speaker" forces the speaker.
  @Volatile private var preferredInputId: String? = "system"

  @Volatile private var preferredOutput: String? = "system"

  @Volatile private var mediaOutputDeviceId: String? = null
  @Volatile private var mediaRouteFailed = false
  @Volatile private var verifiedMediaRouteName: String? = null
  private var dualOutputMode: String? = null
  private var dualLanguages: List<String> = emptyList()
  @Volatile private var dualPlayback: DualMediaPlayback? = null

  private var previousSpeakerphoneOn = false
  private var previousAudioMode = AudioManager.MODE_NORMAL
  private var hasAudioFocus = false
  private var ownsAudioEnvironment = false
  private var routeStateSaved = false
  private var holdSavedSpeakerphone: Boolean? = null
  private val speakerHold: ConversationSpeakerHold
  private val holdReassert: Runnable

  private var startedBluetoothSco = false
  private var appliedCommunicationDevice = false

  // Mirrors volume changes onto the media stream while call volume is active.
  private val mediaMirror: MediaVolumeMirror
  private val mediaMirrorReceiver: BroadcastReceiver
  private var mediaMirrorRegistered = false
  @Volatile private var callVolumeActive = false

  private val historyPlayer: HistoryAudioPlayer

  // Headless JS task id kept while a session runs.
  private var jsKeepAliveTask: Int? = null

  /**
   * Result of probing: an initialized record together with the sample rate and audio source it was
   * opened with.
   */
  class ProbeResult(
    val record: AudioRecord,
    val sampleRate: Int,
    val source: Int,
  )

  private fun startInternal(
    playbackRate: Double,
    attachNoiseSuppressor: Boolean,
    attachEchoCancel: Boolean,
    captureMode: String?,
    promise: Promise,
  ) {
    /**
     * Calling start while already running resolves with null instead of the route map, so a
     * repeated start never opens a second capture.
     */
    if (stateMachine.state == AudioSessionState.RUNNING) {
      promise.resolve(null)
      return
    }
    if (!hasRecordPermission()) {
      promise.reject("mic_permission_denied", "microphone permission not granted")
      return
    }
    NotificationPermission.requestIfNeeded(reactApplicationContext)
    /**
     * The STARTING transition is what blocks overlapping starts. Any later failure must transition
     * back to IDLE, or the next start is rejected with simulaudio_state.
     */
    if (!stateMachine.tryTransition(AudioSessionState.STARTING)) {
      promise.reject("simulaudio_state", "cannot start from ${stateMachine.state}")
      return
    }
    historyPlayer.stop()
    val manager = audioManager()
    verifiedMediaRouteName = null
    try {
      if (mediaOutputDeviceId != null) {
        if (preferredInputId == "system" || selectedInput() == null) {
          // Independent routing needs an explicit, still-present microphone and a media output
          // that is still connected. Both are checked before the audio mode is touched.
          throw IllegalArgumentException("独立收播需要明确选择麦克风")
        }
        if (selectedMediaOutput() == null) {
          throw IllegalArgumentException("所选耳机已断开，请重新选择")
        }
      }
      if (dualOutputMode != null) {
        throw IllegalStateException("当前版本使用轮流收音与译音播放，请切换发言方")
      }
      captureSourceName = "VOICE_COMMUNICATION"
      aecMode = "none"
      nsMode = "none"
      capturePaused.set(false)
      attachNoiseSuppressorPref = attachNoiseSuppressor
      attachEchoCancelPref = attachEchoCancel
      scoState = "n/a"
      scoWaitMs = 0
      openRouteGate()
      // A Bluetooth microphone only works in communication mode, so such an input forces voice-call.
      val forcedVoiceCallForOsAec: Boolean
      // An explicit voice-call request needs no forcing. Otherwise, voice-call is forced for a
      // selected Bluetooth microphone, or for the system default microphone when a Bluetooth
      // communication device exists and the output is not forced to the speaker.
      forcedVoiceCallForOsAec =
        if (captureMode == "voice-call") {
          false
        } else {
          val selected = selectedInput()
          if (selected != null) {
            isBluetoothInput(selected)
          } else {
            preferredInputId == "system" &&
              preferredOutput != "speaker" &&
              hasBluetoothCommunicationDevice(manager)
          }
        }
      captureModeName =
        if (forcedVoiceCallForOsAec) {
          "voice-call"
        } else {
          captureMode
        }
      if (forcedVoiceCallForOsAec) {
        Log.i(
          "SimulAudio",
          "capture mode forced to voice-call (requested=$captureMode): " +
            "a Bluetooth communication device needs MODE_IN_COMMUNICATION for its microphone",
        )
      }
      // When the speaker hold hands over to this session, on API 31+ its communication device stays
      // applied; on older versions its saved speakerphone state becomes the state to restore.
      if (speakerHold.handOverToSession(isVoiceCallMode())) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          appliedCommunicationDevice = true
        } else {
          holdSavedSpeakerphone?.let {
            previousSpeakerphoneOn = it
            routeStateSaved = true
          }
          holdSavedSpeakerphone = null
        }
      }
      // A pending hold reassert is dropped so it cannot change routing while the session sets it
      // up.
      routeHandler.removeCallbacks(holdReassert)

      // The current mode is saved before it is changed, and ownership is marked before anything
      // can throw, so restoreAudioEnvironment in either failure path has the prior mode to put
      // back.
      previousAudioMode = manager.mode
      ownsAudioEnvironment = true
      routeEpochToken = routeEpoch.begin()
      manager.mode = if (isVoiceCallMode()) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
      hasAudioFocus = requestAudioFocus(manager)
      if (!hasAudioFocus) {
        throw IllegalStateException("无法取得音频焦点，请返回应用后重试")
      }
      bindNativeVolumeKeys()
      if (mediaOutputDeviceId != null && isVoiceCallMode()) {
        applyPlaybackRoute(manager, "independent_start")
      }
      val capture =
        probeAudioRecord() ?: run {
          releaseNativeVolumeKeys()
          restoreAudioEnvironment(manager)
          stateMachine.tryTransition(AudioSessionState.IDLE)
          reconcileSpeakerHold()
          promise.reject("simulaudio_no_input", "麦克风输入不可用（AudioRecord 初始化失败，请检查设备与权限）")
          return
        }
      // A selected microphone that is gone falls back to the system default.
      if (preferredInputId != "system" && selectedInput() == null) {
        preferredInputId = "system"
      }

      // Publishing both under recordLock keeps readers from pairing this record with an older
      // rate.
      synchronized(recordLock) {
        audioRecord = capture.record
        captureRate = capture.sampleRate
      }
      val record = capture.record
      // With no selected input, null is passed, which clears any preferred device so the system
      // default is used.
      if (!record.setPreferredDevice(selectedInput())) {
        throw IllegalStateException("麦克风设备选择失败，请重新连接后重试")
      }
      attachEffects(record.audioSessionId, capture.source)
      // Reset output clock only after AudioRecord succeeds — if no-input we return above.
      fallbackPlaybackRate = if (playbackRate > 0.0) playbackRate.toInt() else 24_000
      // Queue, clock and log flags are reset before the threads start, so no chunk or count from
      // an earlier session leaks into this one.
      playbackQueue.clear()
      synchronized(playbackTrackLock) {
        playbackClock.reset()
        playbackClockRate = 0
      }
      synchronized(playbackErrorLock) {
        playbackErrorCounts.clear()
      }
      firstPlaybackEnqueueMs.set(0L)
      firstPlaybackWriteLogged.set(false)
      firstPlaybackStartLogged.set(false)
      // The probe may already have left the record recording, so startRecording is only called
      // when it is not.
      if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
        record.startRecording()
      }
      // An ignored startRecording() must not pass for a live microphone.
      if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
        throw IllegalStateException("AudioRecord.startRecording did not enter RECORDING state")
      }
      if (dualOutputMode != null) {
        val speakerOutput =
          speakerDevice()
            ?: throw IllegalStateException("Speaker unavailable")
        val mediaOutput =
          selectedMediaOutput()
            ?: throw IllegalStateException("Headset unavailable")
        dualPlayback =
          DualMediaPlayback(
            listOf(speakerOutput, mediaOutput),
            dualLanguages,
            { actualInputId() == "built-in" },
            { events -> emitPlaybackEvents(events) },
            { reason ->
              submitControl {
                failMediaRoute(reason)
                stopInternal(null)
              }
            },
          )
        dualPlayback!!.start(fallbackPlaybackRate)
      } else if (mediaOutputDeviceId != null) {
        // A selected media route must be verified with a short-lived track before the session starts.
        (createTrack(fallbackPlaybackRate) ?: throw IllegalStateException("无法创建耳机播放通道")).also { verification ->
          try {
            if (!verifyMediaRoute(verification, fallbackPlaybackRate)) {
              throw IllegalStateException("系统未采用所选收音与播放组合，请重新选择设备")
            }
          } finally {
            verification.pause()
            verification.flush()
            verification.release()
          }
        }
      }

      // Both flags are raised before the threads start. The catch path lowers them again.
      captureRunning.set(true)
      playbackRunning.set(true)
      captureThread =
        Thread(
          ::captureLoop,
          "SimulAudioCapture",
        ).also { it.start() }
      playbackThread =
        Thread(
          ::playbackLoop,
          "SimulAudioPlayback",
        ).also { it.start() }
      playbackClockThread =
        Thread(
          ::playbackClockLoop,
          "SimulAudioClock",
        ).also { it.start() }
      // RUNNING is entered only after all three threads are started. Route, receivers and
      // callbacks are registered after that.
      stateMachine.tryTransition(AudioSessionState.RUNNING)
      registerModeListener(manager)
      applyPlaybackRoute(manager, "start")
      registerNoisyReceiver()
      registerDeviceCallback()
      startForegroundServiceIfEligible()

      val result =
        Arguments.createMap().apply {
          putString("route", currentRouteName(manager))
          putString("inputDeviceId", actualInputId())
          putString("outputDevice", if (currentRouteName(manager) == "Speaker") "speaker" else "system")
          putString("outputRoute", outputRouteForRouteName(currentRouteName(manager)))
          putString("captureMode", captureModeName)
          putString("captureSource", captureSourceName)
          putString("aec", aecMode)
          putString("ns", nsMode)
          putString("scoState", scoState)
          putInt("scoWaitMs", scoWaitMs)
        }
      promise.resolve(result)
    } catch (error: Exception) {
      // Any step may have thrown, so this path undoes every step, including ones that never ran.
      // Each cleanup call must tolerate state that was never set up.
      Log.e("SimulAudio", "start failed", error)
      releaseNativeVolumeKeys()
      dualPlayback?.close()
      dualPlayback = null
      captureRunning.set(false)
      playbackRunning.set(false)
      releaseCapture()
      unregisterNoisyReceiver()
      abortBluetoothWait()
      unregisterCommDeviceListener(manager)
      restoreAudioEnvironment(manager)
      stateMachine.tryTransition(AudioSessionState.IDLE)
      reconcileSpeakerHold()
      promise.reject("simulaudio_start_failed", error.message ?: "start failed", error)
    }
  }

  // Reads the start options into the session preferences and starts the session.
  private fun applyStartOptions(
    options: ReadableMap?,
    playbackRate: Double,
    attachNoiseSuppressor: Boolean,
    attachEchoCancel: Boolean,
    captureMode: String?,
    promise: Promise,
  ) {
    // A missing key or a null value both mean "system".
    preferredInputId = options?.takeIf { it.hasKey("inputDeviceId") }?.getString("inputDeviceId") ?: "system"
    val outputDevice = options?.takeIf { it.hasKey("outputDevice") }?.getString("outputDevice")
    // Any value other than "speaker", including null, means "system".
    preferredOutput = if (outputDevice == "speaker") "speaker" else "system"
    mediaOutputDeviceId = options?.takeIf { it.hasKey("mediaOutputDeviceId") }?.getString("mediaOutputDeviceId")
    dualOutputMode = options?.takeIf { it.hasKey("dualOutputMode") }?.getString("dualOutputMode")
    val outputLanguages = options?.takeIf { it.hasKey("outputLanguages") }?.getArray("outputLanguages")
    dualLanguages =
      if (outputLanguages == null) {
        emptyList()
      } else {
        (0 until outputLanguages.size()).mapNotNull { outputLanguages.getString(it) }
      }
    // A route failure from an earlier session is cleared so it does not affect this start.
    mediaRouteFailed = false
    startInternal(playbackRate, attachNoiseSuppressor, attachEchoCancel, captureMode, promise)
  }

  private fun stopOnControl(promise: Promise) {
    stopInternal(promise)
  }

  private fun resolveStopFile(promise: Promise) {
    promise.resolve(null)
  }

  private fun stopForegroundService() {
    stopJsKeepAlive()
    // getAndSet lets only one caller stop the service. The JS keep-alive is stopped even when the
    // service was never started.
    if (!fgsStarted.getAndSet(false)) {
      return
    }
    try {
      SimulAudioForegroundService.stop()
    } catch (e: Exception) {
      Log.w("SimulAudio", "stopping foreground service failed", e)
    }
  }

  /**
   * Starts a headless JS task on the UI thread that keeps the JS side active during a session.
   */
  private fun startJsKeepAlive(): Boolean =
    UiThreadUtil.runOnUiThread {
      // While a task id is held, no second task is started.
      if (jsKeepAliveTask != null) {
        return@runOnUiThread
      }
      try {
        val taskContext = W1.d_2.h(reactApplicationContext)
        val taskConfig = t2.a_2(Arguments.createMap(), t2.c_2.a)
        val taskId =
          synchronized(taskContext) {
            val id = taskContext.c.incrementAndGet()
            taskContext.c(taskConfig, id)
            id
          }
        // The id is stored only on success. After a failure the field stays null, so a later call
        // can try again.
        jsKeepAliveTask = taskId
      } catch (e: Exception) {
        Log.w("SimulAudio", "starting JS keep-alive failed", e)
      }
    }

  /**
   * Registers the volume-change receiver while call volume is active and takes the current media
   * volume as the baseline.
   */
  private fun startMediaMirror() {
    // The receiver is registered at most once, and only while call volume is active.
    if (!callVolumeActive || mediaMirrorRegistered) {
      return
    }
    try {
      val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        b_2.x(
          reactApplicationContext,
          mediaMirrorReceiver,
          filter,
        )
      } else {
        reactApplicationContext.registerReceiver(mediaMirrorReceiver, filter)
      }
      // The flag is set only after registration succeeds. On failure the method returns before
      // resetting the mirror, so no baseline is taken.
      mediaMirrorRegistered = true
    } catch (e: Exception) {
      Log.w("SimulAudio", "registering media volume mirror failed", e)
      return
    }
    // The baseline is taken after registration, so the first volume change is measured against the
    // current media volume.
    mediaMirror.reset()
    mediaMirror.baseline(audioManager().getStreamVolume(AudioManager.STREAM_MUSIC))
  }

  private fun stopBluetoothScoIfStarted(manager: AudioManager) {
    if (!startedBluetoothSco) {
      return
    }
    // The flag is cleared before the calls, so a stop that throws is not retried on the next call.
    startedBluetoothSco = false
    try {
      manager.stopBluetoothSco()
      manager.isBluetoothScoOn = false
    } catch (e: Exception) {
      Log.w("SimulAudio", "stopping Bluetooth SCO failed", e)
    }
  }

}
