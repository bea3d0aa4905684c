package com.galvivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.galvivo.audio.AudioCallbackEpoch
import com.galvivo.audio.AudioSessionState
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.BluetoothWaitEpoch
import com.galvivo.audio.BoundedChunkQueue
import com.galvivo.audio.ConversationSpeakerHold
import com.galvivo.audio.DualMediaPlayback
import com.galvivo.audio.GuestHistoryAudioStore
import com.galvivo.audio.PlaybackClockEvent
import com.galvivo.audio.VolumeControlLeases
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class SimulAudioModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  internal val stateMachine = AudioStateMachine()

  private val listenerCount = AtomicInteger(0)
  private val capturePaused = AtomicBoolean(false)
  private var ownsAudioEnvironment: Boolean = false
  private val volumeOwners = java.util.Collections.synchronizedSet(mutableSetOf<String>())
  private val speakerHold = ConversationSpeakerHold(volumeControls)

  @Volatile
  private var captureSourceName: String? = null

  private val playbackTrackLock = Any()

  /**
   * The cost estimate per chunk is PCM bytes, plus two bytes per UTF-16 char of id and language,
   * plus 96 bytes of fixed overhead. A 4800-byte chunk with a 10-char id and a 2-char language
   * costs 4800 + 20 + 4 + 96 = 4920.
   */
  private val playbackQueue = BoundedChunkQueue<PlaybackChunk>(24, chunkBytes = 256 * 1024) {
    it.pcm.size + it.id.length * 2 + it.language.length * 2 + 96
  }
  private val focusEpoch = AudioCallbackEpoch()
  private val btWaitLock = Any()
  private val btWaitEpoch = BluetoothWaitEpoch()
  @Volatile private var scoState: String = ""
  /**
   * The store is built only on first access.
   */
  private val guestHistoryAudioDelegate = lazy {
    GuestHistoryAudioStore(File(reactApplicationContext.noBackupFilesDir, "guest-meeting-audio"))
  }
  private val guestHistoryAudio: GuestHistoryAudioStore by guestHistoryAudioDelegate
  private val firstPlaybackEnqueueMs = AtomicLong(0L)
  private val firstPlaybackStartLogged = AtomicBoolean(false)

  private fun emitPlaybackEvent(id: String, language: String, state: String) {
    // Events with an empty id or language are dropped before the latency log and the emit.
    if (id.isEmpty()) return
    if (language.isEmpty()) return
    // compareAndSet logs the first "started" only once per module instance, even if several
    // threads emit it at the same time.
    if (state == "started" && firstPlaybackStartLogged.compareAndSet(false, true)) {
      val enqueueMs = firstPlaybackEnqueueMs.get()
      if (enqueueMs > 0L) {
        val nativeMs = android.os.SystemClock.elapsedRealtime() - enqueueMs
        Log.i("SimulAudio", "first playback head advanced: nativeQueueMs=$nativeMs")
      }
    }
    val app = reactApplicationContext
    // With no React instance or no JS listeners, the event is discarded, but the latency log above
    // has already run.
    if (!app.hasActiveReactInstance() || listenerCount.get() <= 0) return
    try {
      val params = Arguments.createMap().apply {
        putString("segmentId", id)
        putString("language", language)
        putString("state", state)
      }
      app.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("SimulAudioPlayback", params)
    } catch (e: Exception) {
      Log.w("SimulAudio", "emit SimulAudioPlayback failed", e)
    }
  }

  private fun emitPlaybackEvents(events: List<PlaybackClockEvent>) {
    events.forEach { emitPlaybackEvent(it.segmentId, it.language, it.state) }
  }

  private fun emitRouteEvent(route: String, reason: String, scoStateNow: String) {
    // The route is logged even when no event is emitted.
    Log.i("SimulAudio", "route event: route=$route reason=$reason scoState=$scoStateNow scoWaitMs=$scoWaitMs")
    val app = reactApplicationContext
    if (!app.hasActiveReactInstance() || listenerCount.get() <= 0) return
    try {
      val params = Arguments.createMap().apply {
        putString("route", route)
        putString("reason", reason)
        putString("outputDevice", if (route == "Speaker") "speaker" else "system")
        putString("outputRoute", outputRouteForRouteName(route))
        // Capture details are included only while the session is RUNNING.
        if (stateMachine.state == AudioSessionState.RUNNING) {
          putString("inputDeviceId", actualInputId())
          putString("captureMode", captureModeName)
          putString("captureSource", captureSourceName)
          putString("aec", aecMode)
          putString("ns", nsMode)
        }
        putString("scoState", scoStateNow)
      }
      app.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("SimulAudioRoute", params)
    } catch (e: Exception) {
      Log.w("SimulAudio", "emit SimulAudioRoute failed", e)
    }
  }

  private var activePlaybackTrack: AudioTrack? = null
  @Volatile private var audioRecord: AudioRecord? = null
  @Volatile private var dualPlayback: DualMediaPlayback? = null

  @Volatile private var captureModeName: String? = null
  @Volatile private var aecMode: String = "off"
  @Volatile private var nsMode: String = "off"
  @Volatile private var mediaRouteFailed = false

  @Volatile private var callVolumeActive: Boolean = false
  @Volatile private var focusInterrupted: Boolean = false
  private var pausedBeforeFocusLoss: Boolean = false
  private var systemVolumeObserving: Boolean = false
  private var systemVolumeKey: String? = null
  private val systemVolumeReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      refreshSystemVolume()
    }
  }
  private val systemVolumeSettingsObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean) {
      refreshSystemVolume()
    }
  }
  private val systemVolumeDeviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
      refreshSystemVolume()
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
      refreshSystemVolume()
    }
  }

  private fun endSystemVolumeObservation() {
    // This is a no-op when not observing. Each unregister is tried on its own, so one failure does
    // not skip the rest.
    if (!systemVolumeObserving) return
    systemVolumeObserving = false
    systemVolumeKey = null
    try {
      reactApplicationContext.unregisterReceiver(systemVolumeReceiver)
    } catch (_: Exception) {
    }
    try {
      reactApplicationContext.contentResolver.unregisterContentObserver(systemVolumeSettingsObserver)
    } catch (_: Exception) {
    }
    try {
      audioManager().unregisterAudioDeviceCallback(systemVolumeDeviceCallback)
    } catch (_: Exception) {
    }
  }

  private fun failMediaRoute(reason: String = "Independent audio route changed; playback stopped") {
    // The flag makes repeated route failures a no-op until it is reset. Queued chunks are dropped
    // before the track is paused and flushed.
    if (mediaRouteFailed) return
    mediaRouteFailed = true
    playbackQueue.clear()
    synchronized(playbackTrackLock) {
      try {
        activePlaybackTrack?.pause()
        activePlaybackTrack?.flush()
      } catch (_: Exception) {
      }
    }
    emitPlaybackErrorThrottled("media_route_unavailable", reason)
    // The stop runs on the control queue, not on the caller's thread.
    submitControl { stopInternal(null) }
  }

  private fun fatalCaptureError(message: String) {
    Log.e("SimulAudio", "fatal capture error: $message")
    emitErrorWithCode("capture_failed", message)
    submitControl { stopInternal(null) }
  }

  private var btWaitStartMs: Long = 0L
  @Volatile private var scoWaitMs: Int = 0

  internal fun finishBluetoothWait(epoch: Long, targetSco: String, routeReason: String) {
    synchronized(btWaitLock) {
      // complete() rejects an epoch that is stale or already finished, so only one caller per wait
      // measures scoWaitMs and opens the route gate.
      if (!btWaitEpoch.complete(epoch)) return
      // This is elapsed time since the wait began. A start at 1000 ms and a finish at 1850 ms
      // gives 850.
      scoWaitMs = (android.os.SystemClock.elapsedRealtime() - btWaitStartMs).toInt()
    }
    scoState = targetSco
    clearBluetoothWaitCallbacks()
    openRouteGate()
    // If the route lookup throws, the event still goes out with "Unknown".
    val route = try { currentRouteName(audioManager()) } catch (_: Exception) { "Unknown" }
    emitRouteEvent(route, routeReason, targetSco)
  }

  private fun focusListener(epoch: Long): AudioManager.OnAudioFocusChangeListener =
    AudioManager.OnAudioFocusChangeListener { change ->
      // The epoch is checked on the control queue, so a callback from an older session is ignored.
      submitControl {
      if (!focusEpoch.isCurrent(epoch) || !ownsAudioEnvironment || stateMachine.state == AudioSessionState.IDLE) {
        return@submitControl
      }
      when (change) {
        AudioManager.AUDIOFOCUS_LOSS -> {
          Log.w("SimulAudio", "audio focus lost ($change) — stopping session")
          emitErrorWithCode("audio_focus_lost", "audio focus lost ($change)")
          stopInternal(null)
        }
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
          // This acts only on the first transient loss; repeated losses before a gain keep the
          // original saved pause state.
          if (stateMachine.state == AudioSessionState.RUNNING && !focusInterrupted) {
            focusInterrupted = true
            // This records whether capture was already paused before the loss, so regaining focus
            // restores that state instead of always unpausing.
            pausedBeforeFocusLoss = capturePaused.getAndSet(true)
            synchronized(playbackTrackLock) {
              try {
                activePlaybackTrack?.pause()
              } catch (_: IllegalStateException) {}
            }
            emitErrorWithCode("capture_interrupted", "audio focus lost ($change)")
          }
        }
        AudioManager.AUDIOFOCUS_GAIN -> {
          // 錄音處於被瞬態中斷狀態 — 恢復。
          if (stateMachine.state == AudioSessionState.RUNNING) {
            // The owned environment is reapplied on every gain while running, even when no
            // interruption was recorded.
            recoverOwnedAudioEnvironment("focus_gain")
            if (focusInterrupted) {
              focusInterrupted = false
              // This puts back the pause state saved at the transient loss.
              capturePaused.set(pausedBeforeFocusLoss)
              synchronized(playbackTrackLock) {
                try {
                  activePlaybackTrack?.play()
                } catch (_: IllegalStateException) {}
              }
              emitErrorWithCode("capture_resumed", "audio focus regained")
            }
          }
        }
      }
    }
    }

  /**
   * The preferences are looked up again on each access, not cached.
   */
  private val prefs: SharedPreferences
    get() = reactApplicationContext.getSharedPreferences("simul_audio", Context.MODE_PRIVATE)

  /**
   * These are shared by every module instance, so volume leases and history IO outlive a single
   * module.
   */
  companion object {
    private val volumeControls = VolumeControlLeases()
    private val historyExecutor = Executors.newCachedThreadPool { runnable ->
      Thread(runnable, "HistoryAudioIO")
    }
  }

  private fun hasBluetoothCommunicationDevice(manager: AudioManager): Boolean {
    return try {
      // API 31 and above use the communication-device API. Older versions fall back to the
      // deprecated SCO flags and the output device list.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val current = manager.communicationDevice
        if (current?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
          current?.type == AudioDeviceInfo.TYPE_BLE_HEADSET
        ) {
          true
        } else {
          manager.availableCommunicationDevices.any {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
              it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
          }
        }
      } else {
        @Suppress("DEPRECATION")
        manager.isBluetoothScoOn || (
          manager.isBluetoothScoAvailableOffCall &&
            manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
              it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            }
          )
      }
    } catch (e: Exception) {
      // Any probe failure is reported as no Bluetooth communication device.
      Log.w("SimulAudio", "Bluetooth communication device probe failed", e)
      false
    }
  }

  private fun hasRecordPermission(): Boolean {
    return reactApplicationContext.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
  }

}
