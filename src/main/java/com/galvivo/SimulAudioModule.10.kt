package com.galvivo

import android.content.BroadcastReceiver
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.galvivo.audio.AudioSessionState
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.BoundedChunkQueue
import com.galvivo.audio.ConversationPlaybackSettings
import com.galvivo.audio.DualMediaPlayback
import com.galvivo.audio.HistoryAudioPlayer
import com.galvivo.audio.MediaVolumeMirror
import com.galvivo.audio.PlaybackClock
import com.galvivo.audio.PrivateAudioCache
import com.galvivo.audio.VolumeControlLeases
import com.galvivo.audio.VolumeControlTarget

import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SimulAudioModule internal constructor(reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
  private val controlExecutor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "simulaudio-control").apply { isDaemon = true } }
  private var deviceChangeGeneration = 0
  private var modeListener: Any? = null
  internal val stateMachine = AudioStateMachine()
  private val listenerCount = AtomicInteger(0)

  private val recordLock = Any()
  @Volatile private var audioRecord: AudioRecord? = null
  private val captureRunning = AtomicBoolean(false)
  private var captureThread: Thread? = null
  @Volatile private var preferredInputId: String? = null
  private val mediaMirror = MediaVolumeMirror()
  private var mediaMirrorRegistered = false
  @Volatile private var callVolumeActive = false

  private lateinit var mediaMirrorReceiver: BroadcastReceiver
  private lateinit var holdDeviceCallback: AudioDeviceCallback
  private var holdCommListener: Any? = null
  private var commDeviceListener: Any? = null
  private var commDeviceWaitToken: Long? = null
  private var scoReceiver: BroadcastReceiver? = null
  private var jsKeepAliveTask: Int? = null
  private val holdReassert = Runnable { reconcileSpeakerHold() }

  private val playbackTrackLock = Any()
  private val playbackGeneration = AtomicInteger(0)
  private val playbackQueue = BoundedChunkQueue<PlaybackChunk>()
  private val playbackClock = PlaybackClock()
  private val playbackRunning = AtomicBoolean(false)
  private var playbackThread: Thread? = null
  private var playbackClockThread: Thread? = null
  private var activePlaybackTrack: AudioTrack? = null
  private var playbackClockRate = 0
  @Volatile private var verifiedMediaRouteName: String? = null
  @Volatile private var mediaOutputDeviceId: String? = null
  @Volatile private var conversationPlayback: ConversationPlaybackSettings? = null
  @Volatile private var dualPlayback: DualMediaPlayback? = null
  private val routeHandler = Handler(Looper.getMainLooper())
  @Volatile private var noisyReceiverRegistered = false
  private lateinit var noisyReceiver: BroadcastReceiver
  private lateinit var audioCache: PrivateAudioCache
  private val historyExecutor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "simulaudio-history").apply { isDaemon = true } }
  private val historyPlayer = HistoryAudioPlayer(reactApplicationContext)

    private fun stopInternal(promise: Promise?) {
        releaseNativeVolumeKeys()
        verifiedMediaRouteName = null
        // Volume keys are released and the verified route is cleared even when already idle. The
        // promise still resolves.
        if (stateMachine.state == AudioSessionState.IDLE) { promise?.resolve(null); return }
        stateMachine.tryTransition(AudioSessionState.STOPPING)
    stopForegroundService()
    dualPlayback?.close()
    dualPlayback = null
    // Clearing the run flags before AudioRecord.stop lets the capture and playback loops exit once
    // their blocking calls return.
    captureRunning.set(false)
    playbackRunning.set(false)
    abortBluetoothWait()
    openRouteGate()
    synchronized(recordLock) {
      try {
        audioRecord?.stop()
      } catch (error: Exception) {
        android.util.Log.w("SimulAudio", "AudioRecord.stop failed", error)
      }
    }
    // The threads are joined before releaseCapture, so no loop can still be using the record when
    // it is released.
    joinQuietly(captureThread)
    joinQuietly(playbackThread)
    joinQuietly(playbackClockThread)
    captureThread = null
    playbackThread = null
    playbackClockThread = null
    releaseCapture()
    playbackQueue.clear()
    synchronized(playbackTrackLock) {
      playbackClock.reset()
      playbackClockRate = 0
    }
        unregisterNoisyReceiver()
        // The bump lets device-change work tagged with an earlier generation be told apart after a
        // stop.
        deviceChangeGeneration++
        val stoppedManager = audioManager()
        unregisterCommDeviceListener(stoppedManager)
        restoreAudioEnvironment(stoppedManager)
        // IDLE is entered before reconcileSpeakerHold so the hold is reconciled against the
        // stopped state.
        stateMachine.tryTransition(AudioSessionState.IDLE)
        reconcileSpeakerHold()
        promise?.resolve(null)
  }

    private fun stopJsKeepAlive(): Boolean {
        // The task id is cleared on the UI thread before finishing, so a task is finished at most
        // once, and only while it is still running.
        val executed = UiThreadUtil.runOnUiThread { jsKeepAliveTask?.let {
                val task = it; jsKeepAliveTask = null
                val taskContext = HeadlessJsTaskContext.getInstance(reactApplicationContext)
                if (taskContext.isTaskRunning(task)) taskContext.finishTask(task)
            } }
        return executed
    }

  private fun stopMediaMirror() {
    // The mirror stays registered while call volume is active.
    if (callVolumeActive) return
    if (mediaMirrorRegistered) {
      // The flag is cleared first, so a failed unregister is not retried.
      mediaMirrorRegistered = false
      try { reactApplicationContext.unregisterReceiver(mediaMirrorReceiver) } catch (_: Exception) {}
    }
    mediaMirror.reset()
    applyMirrorMute()
  }

  /**
   * All control work runs in order on one thread. False means the executor has been shut down.
   */
  internal fun submitControl(action: () -> Unit): Boolean = try {
    controlExecutor.execute { action() }
    true
  } catch (_: RejectedExecutionException) {
    false
  }

  /**
   * On S and later, the voice-call stream reports the communication device's route. It falls back
   * to the current route when that device is null or the call throws.
   */
  private fun systemVolumeRoute(manager: AudioManager, stream: Int): String = if (
    stream == AudioManager.STREAM_VOICE_CALL &&
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
  ) try {
    manager.communicationDevice?.let { routeNameForDeviceType(it.type) } ?: currentRouteName(manager)
  } catch (_: Exception) {
    currentRouteName(manager)
  } else currentRouteName(manager)

  // Falls back to the media stream when no volume lease is active.
  private fun systemVolumeStream(): Int = volumeControls.currentStream() ?: AudioManager.STREAM_MUSIC

  private fun systemVolumeMap(reading: SystemVolumeReading): WritableMap = Arguments.createMap().apply {
    putDouble("volume", reading.volume)
    putString("route", reading.route)
    putString("output", reading.output)
    putString(
      "stream",
      if (reading.stream == AudioManager.STREAM_VOICE_CALL) "communication" else "media",
    )
  }

  private fun unregisterCallVolumeCallbacks() {
    val manager = audioManager()
    try { manager.unregisterAudioDeviceCallback(holdDeviceCallback) } catch (_: Exception) {}
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val holdCommListener = holdCommListener
      if (holdCommListener != null) {
        try {
          manager.removeOnCommunicationDeviceChangedListener(holdCommListener as AudioManager.OnCommunicationDeviceChangedListener)
        } catch (_: Exception) {}
      }
    }
    this.holdCommListener = null
    routeHandler.removeCallbacks(holdReassert)
    UiThreadUtil.runOnUiThread { stopMediaMirror() }
  }

  private fun unregisterCommDeviceListener(manager: AudioManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val modeListener = modeListener
      if (modeListener != null) {
        try {
          manager.removeOnModeChangedListener(modeListener as AudioManager.OnModeChangedListener)
        } catch (_: Exception) {}
      }
      this.modeListener = null
    }
    // The field is cleared before removal, so the listener is removed at most once. The wait token
    // is cleared only when a listener existed.
    val commDeviceListener = commDeviceListener ?: return
    this.commDeviceListener = null
    commDeviceWaitToken = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        manager.removeOnCommunicationDeviceChangedListener(commDeviceListener as AudioManager.OnCommunicationDeviceChangedListener)
      } catch (error: Exception) {
        Log.w("SimulAudio", "unregistering communication device listener failed", error)
      }
    }
  }

  private fun unregisterNoisyReceiver() {
    if (!noisyReceiverRegistered) return
    noisyReceiverRegistered = false
    try {
      reactApplicationContext.unregisterReceiver(noisyReceiver)
    } catch (error: Exception) {
      Log.w("SimulAudio", "unregistering BECOMING_NOISY receiver failed", error)
    }
  }

  private fun unregisterScoReceiver() {
    val scoReceiver = scoReceiver ?: return
    this.scoReceiver = null
    try {
      reactApplicationContext.unregisterReceiver(scoReceiver)
    } catch (error: Exception) {
      Log.w("SimulAudio", "unregistering SCO state receiver failed", error)
    }
  }

  /**
   * When no track is active this returns true. An explicit media output wins over the speaker, and
   * null clears the preference.
   */
  private fun updateTrackPreferredOutput(): Boolean = synchronized(playbackTrackLock) {
    val activePlaybackTrack = activePlaybackTrack
    activePlaybackTrack?.setPreferredDevice(
      if (mediaOutputDeviceId != null) selectedMediaOutput()
      else if (shouldPreferSpeaker()) speakerDevice() else null,
    ) ?: true
  }

  // Plays 20 ms chunks of silence until the track reports the selected media output as its route.
  private fun verifyMediaRoute(track: AudioTrack, sampleRate: Int): Boolean {
    val output = selectedMediaOutput() ?: return false
    // sampleRate / 50 frames is 20 ms, and each frame is taken as 2 bytes; 48000 Hz gives 960
    // frames, or 1920 bytes. The floor of one frame keeps the buffer non-empty when the rate is
    // below 50.
    val chunkBytes = maxOf(sampleRate / 50, 1) * 2
    val silence = ByteArray(chunkBytes)
    val deadline = SystemClock.elapsedRealtime() + 1500
    track.play()
    while (SystemClock.elapsedRealtime() < deadline) {
      // A negative result is an error code from the track, so verification fails at once rather
      // than waiting out the 1500 ms deadline.
      if (track.write(silence, 0, chunkBytes, AudioTrack.WRITE_NON_BLOCKING) < 0) return false
      val routedDevice = track.routedDevice
      // Success needs both ends: the track must be routed to the selected output, and the actual
      // input must still match the preferred input.
      if (routedDevice != null && routedDevice.id == output.id && actualInputId() == preferredInputId) {
        verifiedMediaRouteName = routeNameForDeviceType(output.type)
        Log.i(
          "SimulAudio",
          "Independent media route verified: input=" + preferredInputId + " output=" + output.id + " type=" + output.type,
        )
        // Pause and flush drop the queued silence, and stop then play restarts the track, so it is
        // left playing with no leading silence.
        track.pause()
        track.flush()
        track.stop()
        track.play()
        return true
      }
      // The wait matches the chunk length, so about one chunk is written per pass.
      Thread.sleep(20L)
    }
    return false
  }

  private fun volumeTarget(): VolumeControlTarget? {
    // Without a current activity there is nothing to direct volume keys to, so null is returned.
    val currentActivity = reactApplicationContext.currentActivity ?: return null
    val reference = WeakReference(currentActivity)
    return object : VolumeControlTarget {
      override fun setVolumeControlStream(stream: Int) {
        currentActivity.runOnUiThread { reference.get()?.volumeControlStream = stream }
      }
    }
  }

    @ReactMethod fun getAudioInputs(promise: Promise) { if (!submitControl { resolveAudioInputs(promise) }) promise.reject("simulaudio_invalidated", "module is shutting down") }
  @ReactMethod fun getAudioRoute(promise: Promise) {
        val submitted = submitControl { resolveAudioRoute(promise) }
        if (!submitted) promise.reject("simulaudio_invalidated", "module is shutting down")
    }
  @ReactMethod fun addListener(eventName: String) { listenerCount.incrementAndGet() }

@ReactMethod
    fun checkIndependentRoutes(returnToPreviousRoute: Boolean, promise: Promise) {
        if (!submitControl { checkIndependentRoutesCheck(returnToPreviousRoute, promise) }) promise.reject("simulaudio_invalidated", "module is shutting down")
    }

    @ReactMethod
    fun cacheAudioFile(name: String, base64: String, promise: Promise) {
        // The ticket is taken on the calling thread before queueing. An invalidate issued after
        // this point makes installIfCurrent return null.
        val generation = audioCache.ticket()

        historyExecutor.execute {
            try {
                // An entry already present is returned without decoding the payload.
                audioCache.claim(name)?.let { promise.resolve(it); return@execute }
                audioCache.installIfCurrent(name, Base64.decode(base64, Base64.DEFAULT), generation)?.let { promise.resolve(it); return@execute }
                // A null install means the cache was invalidated after the ticket was taken.
                promise.reject("cache_evicted", "The audio reference expired before caching finished")
            } catch (error: Exception) {
                promise.reject("cache_failed", error.message, error)
            }
        }
    }

    @ReactMethod
    fun deleteGuestHistoryAudio(key: String, promise: Promise) {
        historyExecutor.execute {
            try {
                // An empty key deletes nothing but still resolves.
                key.takeIf { it.isNotEmpty() }?.let(audioCache::delete)
                promise.resolve(null)
            } catch (error: Exception) {
                promise.reject("cache_failed", error.message, error)
            }
        }
    }

    @ReactMethod
    fun clearHistoryAudioCache(prefix: String, promise: Promise) {
        // Invalidation and player stop happen synchronously, ahead of the queued clear, so cache
        // jobs already queued with older tickets are refused.
        audioCache.invalidate()
        historyPlayer.stop()
        historyExecutor.execute {
            try { audioCache.clearPrefix(prefix); promise.resolve(null) }
            catch (error: Exception) { promise.reject("cache_failed", error.message, error) }
        }
    }

  @ReactMethod fun beginAudioVolumeControl(ownerId: String, stream: String, promise: Promise) {
    // Only "media" and "communication" are accepted; a blank owner is rejected too.
    val normalizedStream = when (stream) {
      "media" -> AudioManager.STREAM_MUSIC
      "communication" -> AudioManager.STREAM_VOICE_CALL
      else -> null
    }
    if (ownerId.isBlank() || normalizedStream == null) {
      promise.reject("invalid_volume_owner", "Invalid audio volume owner or stream")
      return
    }
    UiThreadUtil.runOnUiThread {
      acquireAudioVolumeControl(
        ownerId,
        normalizedStream,
        promise,
      )
    }
  }

  @ReactMethod fun beginConversationCallVolume(ownerId: String, promise: Promise) {
    if (ownerId.isBlank()) {
      promise.reject("invalid_volume_owner", "Invalid conversation volume owner")
      return
    }
    if (!submitControl { activateConversationCallVolume(ownerId, promise) }) {
      promise.reject("audio_unavailable", "Audio module unavailable")
    }
  }

    @ReactMethod fun clearPlaybackQueue() { dualPlayback?.clear()
      synchronized(playbackTrackLock) {
        // Raising the generation under the track lock marks every chunk queued before this clear
        // as stale.
        playbackGeneration.incrementAndGet()
        playbackQueue.clear()
        activePlaybackTrack?.let {
          try {
            it.pause()
            // Pause then flush discards buffered audio. Play resumes only while the playback loop
            // is still running.
            it.flush()
            if (playbackRunning.get()) it.play()
          } catch (_: IllegalStateException) {
          }
        }
        playbackClock.reset()
      }
    }

    /**
     * With dual playback only that language is cleared; otherwise the whole queue is cleared.
     */
    @ReactMethod fun clearPlaybackLanguage(language: String) { dualPlayback?.clear(language) ?: clearPlaybackQueue() }

    @ReactMethod fun configureConversationPlayback(config: ReadableMap?, promise: Promise) {
        val settings = try {
            // A null config yields null settings. A map missing either "top" or "bottom" is
            // rejected.
            config?.let {
                ConversationPlaybackSettings(
                    conversationReceiver(requireNotNull(it.getMap("top"))),
                    conversationReceiver(requireNotNull(it.getMap("bottom"))),
                )
            }
        } catch (error: Exception) {
            promise.reject("invalid_conversation_playback", "对话双方的语言、输出设备或播放音量无效。", error)
            return
        }
        if (!submitControl { activateConversationPlayback(settings, promise) }) {
            promise.reject("audio_unavailable", "Audio module unavailable")
        }
    }

    @ReactMethod
    fun enqueuePlayback(base64: String, options: ReadableMap?) =
        offerPlayback(
            base64,
            options?.takeIf { it.hasKey("sampleRate") }?.getDouble("sampleRate") ?: 0.0,
            options?.takeIf { it.hasKey("segmentId") }?.getString("segmentId").orEmpty(),
            options?.takeIf { it.hasKey("language") }?.getString("language").orEmpty(),
        )

  @ReactMethod fun endAudioVolumeControl(ownerId: String, promise: Promise) {
    UiThreadUtil.runOnUiThread { endAudioVolumeControlNow(ownerId, promise) }
  }

  @ReactMethod fun endConversationCallVolume(ownerId: String, promise: Promise) {
    // A refused submission resolves instead of rejecting, so ending never fails during shutdown.
    if (!submitControl { deactivateConversationCallVolume(ownerId, promise) }) {
      promise.resolve(null)
    }
  }

    @ReactMethod fun flushPlayback() { synchronized(playbackTrackLock) { playbackClock.closeTail() } }

  override fun getConstants(): Map<String, Any> {
    val languageTags = reactApplicationContext.resources.configuration.locales.toLanguageTags()
    return mapOf(
      "preferredLanguages" to languageTags.split(","),
      "releaseEnvironment" to "prod",
      "modernMobileDesign" to true,
      "threeModeScope" to true,
      "releaseEnvironmentLocked" to true,
      "buildSha" to "54f3b648d4405a93c37986b7d781e83ad897ad87",
    )
  }

  @ReactMethod
  fun getConversationPlaybackSettings(promise: Promise) {
    promise.resolve(conversationPlaybackMap(conversationPlayback))
  }

  companion object {
    private val volumeControls = VolumeControlLeases()
  }
}
