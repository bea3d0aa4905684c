package com.galvivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.galvivo.audio.AudioCallbackEpoch
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.BluetoothWaitEpoch
import com.galvivo.audio.BoundedChunkQueue
import com.galvivo.audio.ConversationPlaybackSettings
import com.galvivo.audio.ConversationSpeakerHold
import com.galvivo.audio.DualMediaPlayback
import com.galvivo.audio.GuestHistoryAudioStore
import com.galvivo.audio.HistoryAudioPlayer
import com.galvivo.audio.MediaVolumeMirror
import com.galvivo.audio.PlaybackClock
import com.galvivo.audio.PrivateAudioCache
import com.galvivo.audio.SimulAudioForegroundService
import com.galvivo.audio.SpeakerRouteSink
import com.galvivo.audio.VolumeControlLeases

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class SimulAudioModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  /**
   * A single thread runs control work one task at a time, in the order it was submitted.
   */
  private val controlExecutor = Executors.newSingleThreadExecutor(AudioThreadFactory(0))
  internal val stateMachine = AudioStateMachine()
  private val listenerCount = AtomicInteger(0)
  private val fgsStarted = AtomicBoolean(false)

  /**
   * Kotlin runs initializers and init blocks in textual order, so this runs before every property
   * declared below it has been assigned.
   */
  init {
    reactContext.addLifecycleEventListener(this)
    SimulAudioForegroundService.setStopRequestListener(::onServiceStopRequest)
  }

  private var activeFocusListener: AudioManager.OnAudioFocusChangeListener? = null
  private var activePlaybackTrack: AudioTrack? = null
  private var aec: AcousticEchoCanceler? = null
  private var noiseSuppressor: NoiseSuppressor? = null
  private var appliedCommunicationDevice = false
  @Volatile private var audioRecord: AudioRecord? = null
  private var captureThread: Thread? = null
  @Volatile private var callVolumeActive = false
  @Volatile private var callVolumeMuted = false
  private var focusRequest: AudioFocusRequest? = null
  private var hasAudioFocus = false
  private var jsKeepAliveTask: Int? = null
  @Volatile private var mediaRouteFailed = false
  @Volatile private var verifiedMediaRouteName: String? = null
  private var modeListener: Any? = null
  private var nativeVolumeOwner: String? = null
  private var nativeVolumeStream: Int? = null
  private var ownsAudioEnvironment = false
  private var playbackClockRate = 0
  private var playbackClockThread: Thread? = null
  private var playbackThread: Thread? = null
  private var previousAudioMode = 0
  private var previousSpeakerphoneOn = false
  private var routeEpochToken = 0L
  private var routeStateSaved = false
  @Volatile private var scoWaitMs = 0
  private var startedBluetoothSco = false
  private var systemVolumeKey: String? = null
  private var systemVolumeObserving = false
  private var deviceChangeGeneration = 0

  private val recordLock = Any()
  /**
   * Capture starts at 16 kHz (TARGET_SAMPLE_RATE) until another rate is set.
   */
  @Volatile private var captureRate = TARGET_SAMPLE_RATE
  private val captureRunning = AtomicBoolean(false)
  private val capturePaused = AtomicBoolean(false)
  @Volatile private var attachNoiseSuppressorPref = true
  @Volatile private var attachEchoCancelPref = true
  // Preferred capture/playback devices.
  @Volatile private var preferredInputId = "system"
  @Volatile private var preferredOutput = "system"
  @Volatile private var phonePlaybackGain = 1f
  @Volatile private var headsetPlaybackGain = 1f
  private val volumeOwners = mutableSetOf<String>()

  /** While held, the conversation is routed to the built-in loudspeaker. */
  private val speakerHold = ConversationSpeakerHold(object : SpeakerRouteSink {
    // Returns false when no built-in speaker is offered as a communication device, leaving the
    // current route unchanged.
    override fun select(): Boolean {
      val am = audioManager()
      val selected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val speaker = am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
          ?: return false
        am.setCommunicationDevice(speaker)
      } else {
        // Saved only on the first select of a hold, so a reassert after the speakerphone is
        // already on cannot overwrite the original state with true.
        if (holdSavedSpeakerphone == null) holdSavedSpeakerphone = am.isSpeakerphoneOn
        @Suppress("DEPRECATION") am.isSpeakerphoneOn = true
        true
      }
      // Switching the route can change which volume applies, so the reported system volume is read
      // again.
      refreshSystemVolume()
      return selected
    }
    override fun restore() {
      val am = audioManager()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.clearCommunicationDevice()
      } else {
        // Clearing the saved state after putting it back lets the next hold record a fresh value.
        holdSavedSpeakerphone?.let { @Suppress("DEPRECATION") am.isSpeakerphoneOn = it }
        holdSavedSpeakerphone = null
      }
      refreshSystemVolume()
    }
  })
  /**
   * Does nothing once the hold is released, so a late post cannot pull the route back to the
   * speaker.
   */
  private val holdReassert = Runnable { if (speakerHold.isHeld()) speakerHold.reassert() }
  private var holdCommListener: Any? = null
  private var holdSavedSpeakerphone: Boolean? = null  // speakerphone state before the hold, put back by restore()
  private val holdDeviceCallback = object : AudioDeviceCallback() {
    // Adding or removing a device can move the route, so the speaker is selected again while the
    // hold lasts.
    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) { if (speakerHold.isHeld()) speakerHold.reassert() }
    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) { if (speakerHold.isHeld()) speakerHold.reassert() }
  }
  private val mediaMirror = MediaVolumeMirror()
  private var mediaMirrorRegistered = false
  private val mediaMirrorReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) { onCallVolumeBroadcast() }
  }

  // Any of these signals re-reads the system volume.
  private val systemVolumeHandler = Handler(Looper.getMainLooper())
  private val systemVolumeReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) { refreshSystemVolume() }
  }
  private val systemVolumeSettingsObserver = object : ContentObserver(systemVolumeHandler) {
    override fun onChange(selfChange: Boolean) { refreshSystemVolume() }
  }
  private val systemVolumeDeviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) { refreshSystemVolume() }
    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) { refreshSystemVolume() }
  }

  @Volatile private var dualPlayback: DualMediaPlayback? = null
  private var dualOutputMode: String? = null
  private var dualLanguages: List<String> = emptyList()
  @Volatile private var captureModeName = CAPTURE_MODE_VOICE_CALL
  @Volatile private var captureSourceName = SOURCE_VOICE_COMMUNICATION
  @Volatile private var aecMode = FX_NONE
  @Volatile private var nsMode = FX_NONE
  private val playbackTrackLock = Any()
  private val playbackGeneration = AtomicInteger(0)
  /**
   * Holds at most 50 chunks (PLAYBACK_QUEUE_CAPACITY).
   */
  private val playbackQueue = BoundedChunkQueue<PlaybackChunk>(PLAYBACK_QUEUE_CAPACITY)
  /**
   * The clock keeps its position for 800 ms (PLAYBACK_TAIL_HOLD_MS) after the last audio.
   */
  private val playbackClock = PlaybackClock(PLAYBACK_TAIL_HOLD_MS)
  private val playbackRunning = AtomicBoolean(false)
  @Volatile private var fallbackPlaybackRate = DEFAULT_PLAYBACK_RATE
  @Volatile private var mediaOutputDeviceId: String? = null
  @Volatile private var conversationPlayback: ConversationPlaybackSettings? = null

  private val focusEpoch = AudioCallbackEpoch()
  @Volatile private var focusInterrupted = false

  @Volatile private var noisyReceiverRegistered = false
  private var pausedBeforeFocusLoss = false

  private val routeGateLock = Any()
  @Volatile private var routeGateOpen = true

  private val routeEpoch = AudioCallbackEpoch()
  private val routeHandler = Handler(Looper.getMainLooper())

  private val btWaitLock = Any()
  private val btWaitEpoch = BluetoothWaitEpoch()
  private var btWaitTargetType: Int = -1
  private var btWaitToken = 0L
  private var btWaitStartMs = 0L
  private var btTimeoutRunnable: Runnable? = null
  private var commDeviceWaitToken: Long? = null

  private var scoReceiver: BroadcastReceiver? = null
  @Volatile private var scoState: String = SCO_NA

  private var commDeviceListener: Any? = null

  private val noisyReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Only the becoming-noisy action counts; any other action delivered here is ignored.
      if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) devicesChanged()
    }
  }
  private var deviceCallbackRegistered = false
  private val deviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = devicesChanged()
    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = devicesChanged()
  }

  // Promises waiting for the permission result.
  private val permissionLock = Any()
  /**
   * Guarded by permissionLock; every promise added here must be settled when the permission result
   * arrives.
   */
  private val pendingPermissionPromises = mutableListOf<Promise>()

  /**
   * Created on first use and stored under filesDir, so saved history audio persists, unlike the
   * cacheDir store below.
   */
  private val guestHistoryAudio: GuestHistoryAudioStore by lazy {
    GuestHistoryAudioStore(File(reactApplicationContext.filesDir, HISTORY_AUDIO_DIR))
  }

  // Playback error counts per category.
  private val playbackErrorLock = Any()
  /**
   * Guarded by playbackErrorLock, because HashMap itself is not thread-safe.
   */
  private val playbackErrorCounts = HashMap<String, Int>()
  private val firstPlaybackEnqueueMs = AtomicLong(0)
  private val firstPlaybackWriteLogged = AtomicBoolean(false)
  private val firstPlaybackStartLogged = AtomicBoolean(false)

  private val mainHandler = Handler(Looper.getMainLooper())

  private val audioCache = PrivateAudioCache(reactApplicationContext.cacheDir)
  /**
   * History work has its own thread, so it never queues behind control tasks.
   */
  private val historyExecutor = Executors.newSingleThreadExecutor(AudioThreadFactory(1))
  private val historyPlayer = HistoryAudioPlayer(
    reactApplicationContext,
    HistoryPlaybackCallback(0, this),
  )

  private fun abortBluetoothWait() {
    // The wait state is read and aborted under one lock, so only one caller sees it as still
    // waiting.
    val waiting = synchronized(btWaitLock) {
      val wasWaiting = btWaitEpoch.isWaiting()
      btWaitEpoch.abort()
      wasWaiting
    }
    // Pending callbacks are cleared even when no wait was in progress.
    clearBluetoothWaitCallbacks()
    // The SCO state and route gate change only if a wait was actually aborted; otherwise a gate
    // closed for another reason stays closed.
    if (waiting) {
      scoState = SCO_OFF
      openRouteGate()
    }
  }

  // Muted call volume silences playback; conversation playback runs at unity gain.
  private fun activePlaybackGain(): Float {
    // Mute takes precedence over everything else, including conversation playback.
    if (callVolumeMuted) return 0f
    if (conversationPlayback != null) return 1f
    val output = selectedMediaOutput()
    // && binds tighter than ||, so the preference check applies only when no media output device
    // id is set.
    if (output != null && output.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
      mediaOutputDeviceId == null && preferredOutput == "speaker"
    ) {
      return phonePlaybackGain
    }
    return headsetPlaybackGain
  }

  private fun actualInputId(): String {
    // Falls back to "system" when there is no recorder, it has no routed device, or that device
    // has no identifier.
    val routed = audioRecord?.routedDevice ?: return "system"
    return inputIdentifier(routed) ?: "system"
  }

  companion object {
    private const val BT_LINK_TIMEOUT_MS = 2000L
    private const val CAPTURE_MODE_RECOGNITION = "recognition"
    private const val CAPTURE_MODE_VOICE_CALL = "voice-call"
    private const val DEFAULT_PLAYBACK_RATE = 24000
    private const val EVENT_ERROR = "SimulAudioError"
    private const val EVENT_FILE_PLAYBACK = "SimulAudioFilePlayback"
    private const val EVENT_PCM = "SimulAudioPcm"
    private const val EVENT_PLAYBACK = "SimulAudioPlayback"
    private const val EVENT_ROUTE = "SimulAudioRoute"
    private const val EVENT_SYSTEM_VOLUME = "SimulAudioSystemVolume"
    private const val FILE_PROGRESS_INTERVAL_MS = 200L
    private const val FRAME_BYTES = 2560
    private const val FX_EFFECT = "effect"
    private const val FX_NONE = "none"
    private const val FX_PLATFORM = "platform"
    private const val HISTORY_AUDIO_DIR = "history-audio"
    private const val JS_KEEP_ALIVE_TASK = "LunaAudioKeepAlive"
    private const val KEY_HAS_REQUESTED = "hasRequestedRecordAudio"
    const val NAME = "SimulAudio"
    private const val PERMISSION_REQUEST_CODE = 5601
    /**
     * 10 ms per tick gives 100 ticks per second.
     */
    private const val PLAYBACK_CLOCK_TICK_MS = 10L
    private const val PLAYBACK_ERROR_THROTTLE = 25
    /**
     * 500,000,000 ns is 500 ms.
     */
    private const val PLAYBACK_EXTRAPOLATION_MAX_NS = 500000000L
    private const val PLAYBACK_QUEUE_CAPACITY = 50
    private const val PLAYBACK_TAIL_HOLD_MS = 800L
    private const val PREFS_NAME = "simul_audio"
    private const val SCO_CONNECTED = "connected"
    private const val SCO_CONNECTING = "connecting"
    private const val SCO_NA = "n/a"
    private const val SCO_OFF = "off"
    private const val SCO_TIMEOUT = "timeout"
    private const val SOURCE_MIC = "MIC"
    private const val SOURCE_VOICE_COMMUNICATION = "VOICE_COMMUNICATION"
    private const val SOURCE_VOICE_RECOGNITION = "VOICE_RECOGNITION"
    private const val TAG = "SimulAudio"
    private const val TARGET_SAMPLE_RATE = 16000
    private const val TRACK_DRAIN_TIMEOUT_MS = 500L
    private const val UNDERRUN_GAP_MS = 250L
    /**
     * Declared in the companion object, so every instance of this module shares one set of leases.
     */
    private val volumeControls = VolumeControlLeases()
  }
}
