/*
 * Runs a live capture-and-playback audio session for React Native. It records microphone PCM,
 * resamples it to 16 kHz, cuts it into fixed frames and sends them to JavaScript as base64 events,
 * while playing back base64 PCM chunks that JavaScript enqueues. Start, stop, focus, mode and
 * device handling all go through one control executor via submitControl, while capture, playback
 * writing and the playback clock each run on a thread that startInternal starts and stopInternal
 * joins. While a session runs, the module takes over the audio mode, focus and communication
 * route, and restoreAudioEnvironment gives them back; a route gate holds playback writes while a
 * Bluetooth link is awaited. Volume-control leases, system-volume events, a loudspeaker hold with
 * call-volume mirroring, history file playback, a ticketed private cache, guest history storage
 * and permission requests share the same state.
 */
package com.galvivo

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRouting
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.galvivo.audio.AudioCallbackEpoch
import com.galvivo.audio.AudioSessionState
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.BluetoothWaitEpoch
import com.galvivo.audio.BoundedChunkQueue
import com.galvivo.audio.ConversationPlaybackReceiver
import com.galvivo.audio.ConversationPlaybackSettings
import com.galvivo.audio.ConversationSpeakerHold
import com.galvivo.audio.DualMediaPlayback
import com.galvivo.audio.FrameAssembler
import com.galvivo.audio.GuestHistoryAudioStore
import com.galvivo.audio.HistoryAudioPlayer
import com.galvivo.audio.IndependentRouteCheck
import com.galvivo.audio.LinearResampler
import com.galvivo.audio.MediaVolumeMirror
import com.galvivo.audio.MirroredCallVolume
import com.galvivo.audio.Pcm16
import com.galvivo.audio.PermissionStateMapper
import com.galvivo.audio.PlaybackClock
import com.galvivo.audio.PlaybackClockEvent
import com.galvivo.audio.PlaybackRateKt.parsePlaybackRate
import com.galvivo.audio.PrivateAudioCache
import com.galvivo.audio.PrivateAudioCancelled
import com.galvivo.audio.RecoveringPcmWriter
import com.galvivo.audio.SimulAudioFgsContract
import com.galvivo.audio.SimulAudioForegroundService
import com.galvivo.audio.SpeakerHoldConditions
import com.galvivo.audio.SpeakerRouteSink
import com.galvivo.audio.VolumeControlLeases
import com.galvivo.audio.VolumeControlTarget
import java.io.File
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

class SimulAudioModule internal constructor(internal val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  /**
   * Single control thread. Every submitControl action runs here one at a time, so start, stop,
   * routing and focus handling never interleave, and the communication-device and mode listeners
   * are delivered on it too. Once invalidate shuts it down, submitControl returns false and each
   * caller rejects, resolves or runs inline instead.
   */
  private val controlExecutor = Executors.newSingleThreadExecutor(AudioThreadFactory(0))
  /**
   * Session state. startInternal requests STARTING and then RUNNING, and stopInternal goes through
   * STOPPING back to IDLE. Callbacks and ReactMethods read it to ignore work that arrives outside
   * a running session.
   */
  internal val stateMachine = AudioStateMachine()
  /**
   * Number of JavaScript subscriptions, kept by addListener and removeListeners regardless of
   * event name. PCM, playback, route, file and volume events are skipped while it is zero or
   * below; error events do not look at it.
   */
  private val listenerCount = AtomicInteger(0)
  /**
   * Set once the microphone foreground service has started. stopForegroundService clears it with
   * getAndSet, so only one caller actually stops the service. syncAudioFocusAfterActivityChange
   * reads it to start the service late when a session began without a resumed activity.
   */
  private val fgsStarted = AtomicBoolean(false)

  /** The foreground service's stop requests reach onServiceStopRequest through this handler. */
  private val foregroundStopHandler: (String) -> Unit = ServiceStopHandler(this)


  /**
   * Registers for host lifecycle callbacks and puts this module's stop handler into the service's
   * static slot. invalidate empties the slot only if it still holds this module's handler, so a
   * newer module instance keeps its hook.
   */
  init {
    reactContext.addLifecycleEventListener(this)
    SimulAudioForegroundService.stopRequestListener = foregroundStopHandler
  }

  /**
   * Kept so that the pre-O abandonAudioFocus call in restoreAudioEnvironment passes the same
   * listener that requested focus.
   */
  private var activeFocusListener: AudioManager.OnAudioFocusChangeListener? = null
  /**
   * Track the playback writer currently feeds. It is swapped and driven under playbackTrackLock,
   * and releaseTrack clears it only when it still points at the track being released, so a
   * replacement already published is not lost.
   */
  internal var activePlaybackTrack: AudioTrack? = null
  private var aec: AcousticEchoCanceler? = null
  private var noiseSuppressor: NoiseSuppressor? = null
  /**
   * True after this module, or a speaker hold handed over to the session, set a communication
   * device on API 31+. restoreAudioEnvironment clears the device only when this is set.
   */
  private var appliedCommunicationDevice = false
  /**
   * Read by the capture thread without a lock and replaced under recordLock by startInternal,
   * rebuildRecord and releaseCapture. captureLoop leaves its loop as soon as it reads null here.
   */
  @Volatile internal var audioRecord: AudioRecord? = null
  private var captureThread: Thread? = null
  /**
   * True while the call-volume callbacks are registered for at least one conversation owner.
   * onCallVolumeBroadcast and startMediaMirror return at once while it is false.
   */
  @Volatile private var callVolumeActive = false
  /**
   * Copy of mediaMirror.muted made by applyMirrorMute. While true, activePlaybackGain returns 0
   * and readSystemVolume reports the voice-call stream as muted.
   */
  @Volatile private var callVolumeMuted = false
  private var focusRequest: AudioFocusRequest? = null
  private var hasAudioFocus = false
  /**
   * Id of the headless JS task. Only startJsKeepAliveNow and stopJsKeepAliveNow touch it, both on
   * the UI thread; null means no task is held.
   */
  private var jsKeepAliveTask: Int? = null
  /**
   * Latches on the first failMediaRoute, so later calls return early. The writer skips or abandons
   * chunks while it is set. startAction and applyStartOptions reset it before each new session.
   */
  @Volatile internal var mediaRouteFailed = false
  /**
   * Route name recorded by verifyMediaRoute. currentRouteName returns it while an independent
   * output is selected, still present and not failed. It is cleared at start, stop and invalidate.
   */
  @Volatile private var verifiedMediaRouteName: String? = null
  /**
   * Typed as Any so the field exists on every API level; it is cast to OnModeChangedListener only
   * on API 31+ paths.
   */
  private var modeListener: Any? = null
  /**
   * Owner id and stream of the lease that bindNativeVolumeKeys took for the session;
   * releaseNativeVolumeKeys ends that lease and clears both fields.
   */
  private var nativeVolumeOwner: String? = null
  private var nativeVolumeStream: Int? = null
  /**
   * True from the moment startInternal changes the audio mode until restoreAudioEnvironment gives
   * it back. Focus, mode and communication-device callbacks check it before re-routing anything.
   */
  internal var ownsAudioEnvironment = false
  /**
   * Sample rate of the active track, written under playbackTrackLock. A value of 0 makes
   * advanceClockLocked skip timestamp extrapolation and use the raw head position.
   */
  private var playbackClockRate = 0
  private var playbackClockThread: Thread? = null
  private var playbackThread: Thread? = null
  /**
   * Mode in force before the session. restoreAudioEnvironment puts it back only while the mode
   * still equals the one the session set.
   */
  private var previousAudioMode = 0
  /**
   * Pre-S speakerphone state, saved once per session while routeStateSaved is false and put back
   * at restore.
   */
  private var previousSpeakerphoneOn = false
  /**
   * Epoch taken from routeEpoch at start. The mode and communication-device listeners capture it
   * and drop callbacks once restoreAudioEnvironment invalidates the epoch.
   */
  private var routeEpochToken = 0L
  private var routeStateSaved = false
  /**
   * How many milliseconds the last Bluetooth wait took, measured by finishBluetoothWait. It is 0
   * when no wait ran, and it is reported in the start result and in route logs.
   */
  @Volatile private var scoWaitMs = 0
  /**
   * Pre-S only. Set both when this module calls startBluetoothSco and when it finds SCO already
   * on, so stopBluetoothScoIfStarted turns SCO off in either case.
   */
  private var startedBluetoothSco = false
  /**
   * Key of the last emitted volume reading. refreshSystemVolume emits only when the key changes.
   * endSystemVolumeObservation clears it, so the first reading of the next observation is always
   * sent.
   */
  private var systemVolumeKey: String? = null
  private var systemVolumeObserving = false
  /**
   * Bumped by every setAudioDevices request and by stopInternal. A pending verify() whose captured
   * generation no longer matches rejects as cancelled.
   */
  internal var deviceChangeGeneration = 0

  /**
   * Serialises replacing, stopping and releasing audioRecord between the capture thread's rebuild
   * and the control thread's stop.
   */
  private val recordLock = Any()
  /**
   * Actual rate of the current AudioRecord, which may be 48000 or 44100 when 16000 is refused.
   * captureLoop builds a resampler whenever it differs from TARGET_SAMPLE_RATE.
   */
  @Volatile private var captureRate = TARGET_SAMPLE_RATE
  /**
   * Cleared by stopInternal and by a failed start to end captureLoop. The loop checks it before
   * reporting read errors, so a deliberate stop is not reported as a capture failure.
   */
  private val captureRunning = AtomicBoolean(false)
  /**
   * While set, captureLoop keeps reading but discards the audio. On unpause the frame assembler is
   * reset, so no partial frame from before the pause is joined to new audio.
   */
  private val capturePaused = AtomicBoolean(false)
  /**
   * Start options for effects. attachEffects honours them only when the record's source is MIC;
   * the voice sources never get explicit effects.
   */
  @Volatile private var attachNoiseSuppressorPref = true
  @Volatile private var attachEchoCancelPref = true
  // Preferred capture/playback devices.
  // - preferredInputId: "system" -> system default microphone; otherwise a device id.
  // - preferredOutput: "system" follows the system route; "speaker" forces the speaker.
  @Volatile internal var preferredInputId: String? = "system"

  /**
   * setAudioDevices accepts only "system" and "speaker". A "speaker" value makes
   * applyPlaybackRoute and shouldPreferSpeaker force the built-in loudspeaker even with a headset
   * connected.
   */
  @Volatile internal var preferredOutput: String? = "system"
  /**
   * Software gains in 0..1 set by setPlaybackGain. activePlaybackGain picks the phone gain for the
   * built-in speaker and the headset gain for every other case.
   */
  @Volatile private var phonePlaybackGain = 1f
  @Volatile private var headsetPlaybackGain = 1f
  /**
   * Lease owners this module began in volumeControls, both JavaScript owners and the native one.
   * It is changed inside UI-thread runnables, and when it becomes empty endAudioVolumeControlNow
   * stops system-volume observation.
   */
  internal val volumeOwners = mutableSetOf<String>()

  /** While held, the conversation is routed to the built-in loudspeaker. */
  private val speakerHold = ConversationSpeakerHold(object : SpeakerRouteSink {
    // On API 31+ it looks for the built-in speaker among communication devices, returning false if
    // none is listed and otherwise whether setCommunicationDevice accepted it. Older versions save
    // the speakerphone state only on the first select, so repeated reasserts keep the original
    // value for restore().
    override fun select(): Boolean {
      val am = audioManager()
      val selected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val speaker = am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
          ?: return false
        am.setCommunicationDevice(speaker)
      } else {
        if (holdSavedSpeakerphone == null) holdSavedSpeakerphone = am.isSpeakerphoneOn
        @Suppress("DEPRECATION") am.isSpeakerphoneOn = true
        true
      }
      refreshSystemVolume()
      return selected
    }
    // Undoes select(). API 31+ clears the communication device; older versions put back the saved
    // speakerphone state once and forget it. Both paths re-read the system volume because the
    // route changed.
    override fun restore() {
      val am = audioManager()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.clearCommunicationDevice()
      } else {
        holdSavedSpeakerphone?.let { @Suppress("DEPRECATION") am.isSpeakerphoneOn = it }
        holdSavedSpeakerphone = null
      }
      refreshSystemVolume()
    }
  })
  /** Re-applies the speaker hold on the control thread, then schedules the next pass. */
  private val holdReassert = Runnable { submitControl { reassertSpeakerHold() } }

  /** The control task of holdReassert (also ModuleQueryCallable's kind 6). */
  internal fun reassertSpeakerHold() {
    // A failure is logged, not thrown, so that scheduleHoldReassert below still runs; it reposts
    // only while the hold is applied.
    try {
      speakerHold.reassert(speakerHoldConditions())
    } catch (e: Exception) {
      Log.w("SimulAudio", "speaker hold reassert failed", e)
    }
    scheduleHoldReassert()
  }
  /**
   * Communication-device listener added with the call-volume callbacks on API 31+. It is stored as
   * Any and cast back when removed.
   */
  private var holdCommListener: Any? = null
  private var holdSavedSpeakerphone: Boolean? = null  // speakerphone state before the hold, put back by restore()
  private val holdDeviceCallback: AudioDeviceCallback = HoldDeviceCallback(this)
  /**
   * Tracks the media and call volume indices while call volume is active. Its muted flag reaches
   * playback through applyMirrorMute.
   */
  private val mediaMirror = MediaVolumeMirror()
  private var mediaMirrorRegistered = false
  /**
   * Registered by startMediaMirror for volume-changed broadcasts. Each broadcast goes to
   * onCallVolumeBroadcast, which returns early unless call volume is active.
   */
  private val mediaMirrorReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) { onCallVolumeBroadcast() }
  }
  /** A stop asked for from the app's notification, sent within the app. */
  internal val foregroundReceiver = object : BroadcastReceiver() {
    // Registered in onHostResume for the notification's stop action, as not exported. The stop
    // itself is queued on the control thread through onServiceStopRequest.
    override fun onReceive(context: Context, intent: Intent) {
      onServiceStopRequest(SimulAudioFgsContract.REASON_STOPPED_BY_USER)
    }
  }

  // Any of these signals re-reads the system volume.
  private val systemVolumeHandler = Handler(Looper.getMainLooper())
  /**
   * Reacts only to volume-changed broadcasts. Like the other two observers below, it does nothing
   * while an independent media output is selected.
   */
  private val systemVolumeReceiver: BroadcastReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (
          intent.action == "android.media.VOLUME_CHANGED_ACTION" &&
          mediaOutputDeviceId == null
        ) {
          refreshSystemVolume()
        }
      }
    }
  /**
   * Registered for every Settings.System change, including descendants, and delivered on the main
   * looper. Unrelated changes cost one reading, but refreshSystemVolume's key check keeps them
   * from emitting.
   */
  private val systemVolumeSettingsObserver: ContentObserver =
    object : ContentObserver(systemVolumeHandler) {
      override fun onChange(selfChange: Boolean) {
        if (mediaOutputDeviceId == null) refreshSystemVolume()
      }
    }
  /**
   * Adding or removing any device can change the route and so the reading's key, which includes
   * the route name.
   */
  private val systemVolumeDeviceCallback: AudioDeviceCallback =
    object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
        if (mediaOutputDeviceId == null) refreshSystemVolume()
      }

      override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
        if (mediaOutputDeviceId == null) refreshSystemVolume()
      }
    }

  /**
   * When set, offerPlayback hands each chunk to it instead of the single queue, and
   * clearPlaybackLanguage clears only the named language.
   */
  @Volatile private var dualPlayback: DualMediaPlayback? = null
  private var dualOutputMode: String? = null
  private var dualLanguages: List<String> = emptyList()
  /**
   * Holds "voice-call" or "recognition". isVoiceCallMode compares against it, and that decides the
   * audio mode, the playback usage and whether applyPlaybackRoute forces a route.
   */
  @Volatile internal var captureModeName: String? = CAPTURE_MODE_VOICE_CALL
  @Volatile internal var captureSourceName = SOURCE_VOICE_COMMUNICATION
  /**
   * Reported effect mode: "platform" for VOICE_COMMUNICATION, "effect" when an effect was enabled
   * on MIC, otherwise "none". Route events and start results carry it.
   */
  @Volatile internal var aecMode = FX_NONE
  @Volatile internal var nsMode = FX_NONE
  /**
   * Shared by the writer, clock and control threads around the active track, the playback clock
   * and enqueueing. Writes under it are non-blocking, so the lock is held only briefly.
   */
  internal val playbackTrackLock = Any()
  /**
   * Bumped by clearPlaybackQueue. Each chunk carries the generation current when it was enqueued,
   * and a chunk from an older generation is skipped or has its write abandoned, so a clear also
   * cancels audio already polled.
   */
  internal val playbackGeneration = AtomicInteger(0)
  /**
   * Holds at most 50 chunks. offerPlayback fills it from the bridge thread and playbackLoop drains
   * it with a 200 ms poll.
   */
  private val playbackQueue = BoundedChunkQueue<PlaybackChunk>(PLAYBACK_QUEUE_CAPACITY)
  /**
   * Fed written frame counts by the writer and played positions by the clock thread, and produces
   * per-segment playback events such as "started". PLAYBACK_TAIL_HOLD_MS (800) is its constructor
   * argument.
   */
  private val playbackClock = PlaybackClock(PLAYBACK_TAIL_HOLD_MS)
  /**
   * Governs the writer loop, the clock loop and awaitRouteGate. Clearing it lets a gated writer
   * return within one 50 ms wait.
   */
  internal val playbackRunning = AtomicBoolean(false)
  /**
   * Rate used for chunks that carry no positive sample rate. It is set from the start call's rate
   * argument when positive, else 24000.
   */
  @Volatile private var fallbackPlaybackRate = DEFAULT_PLAYBACK_RATE
  /**
   * Id of an output chosen apart from the microphone. While non-null, playback uses media usage
   * pinned to that device, shouldPreferSpeaker is false, the system-volume observers stay quiet,
   * and leaving the device fails the route.
   */
  @Volatile private var mediaOutputDeviceId: String? = null
  /**
   * Two-party settings. While set, the track gain is unity and each chunk's PCM is scaled for its
   * language by applyGain.
   */
  @Volatile private var conversationPlayback: ConversationPlaybackSettings? = null

  /**
   * Each focus request begins a new epoch. restoreAudioEnvironment invalidates it, so a late
   * callback from an abandoned request is ignored.
   */
  private val focusEpoch = AudioCallbackEpoch()
  /**
   * True between a transient focus loss and the following gain. pauseCapture and resumeCaptureNow
   * then change pausedBeforeFocusLoss instead of capturePaused.
   */
  @Volatile private var focusInterrupted = false

  @Volatile private var noisyReceiverRegistered = false
  /**
   * The capture pause state to put back when focus returns.
   */
  private var pausedBeforeFocusLoss = false

  /**
   * Playback gate. It is closed while a Bluetooth link is awaited so audio is not written before
   * the link is up; writers wait on this lock and openRouteGate notifies them.
   */
  private val routeGateLock = Object()
  @Volatile private var routeGateOpen = true

  /**
   * Generation shared by the mode and communication-device listeners. It begins at start and is
   * invalidated at restore.
   */
  internal val routeEpoch = AudioCallbackEpoch()
  /**
   * Main-looper handler for Bluetooth timeouts, device callbacks, track routing callbacks, hold
   * reasserts and setAudioDevices verification polls.
   */
  internal val routeHandler = Handler(Looper.getMainLooper())

  /**
   * Guards the Bluetooth wait fields below, which the control thread, the timeout runnable and the
   * device listeners all touch.
   */
  private val btWaitLock = Any()
  private val btWaitEpoch = BluetoothWaitEpoch()
  /**
   * Device type the current wait expects, or -1 when no wait is running.
   */
  private var btWaitTargetType: Int = -1
  private var btWaitToken = 0L
  private var btWaitStartMs = 0L
  /**
   * Pending timeout runnable, kept so that a new wait or a finished one can remove it from
   * routeHandler.
   */
  private var btTimeoutRunnable: Runnable? = null
  /**
   * Wait token bound to the registered communication-device listener. onCommunicationDeviceChanged
   * drops callbacks that carry another token.
   */
  private var commDeviceWaitToken: Long? = null

  private var scoReceiver: BroadcastReceiver? = null
  /**
   * Link state reported to JavaScript: "n/a", "connecting", "connected", "off", or the value a
   * finished wait passes, such as "timeout".
   */
  @Volatile internal var scoState: String = SCO_NA

  private var commDeviceListener: Any? = null

  private val noisyReceiver: BroadcastReceiver = NoisyReceiver(this)
  /**
   * Makes registerDeviceCallback add the hot-swap callback only once per module; invalidate
   * removes it.
   */
  private var deviceCallbackRegistered = false
  private val deviceCallback = DeviceCallback()

  /** Device hot-swaps reach devicesChanged. */
  private inner class DeviceCallback : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = devicesChanged()
    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = devicesChanged()
  }

  // Promises waiting for the permission result.
  private val permissionLock = Any()
  /**
   * Every promise waiting on the one outstanding permission request. Only the first caller
   * launches the dialog, and all of them get the same result.
   */
  private val pendingPermissionPromises = mutableListOf<Promise>()

  /**
   * Lazy, so the store is built only when guest history audio is first used.
   */
  private val guestHistoryAudioDelegate = lazy {
    GuestHistoryAudioStore(File(reactApplicationContext.noBackupFilesDir, "guest-meeting-audio"))
  }
  private val guestHistoryAudio: GuestHistoryAudioStore by guestHistoryAudioDelegate

  // Playback error counts per category.
  private val playbackErrorLock = Any()
  /**
   * Per-code counters behind emitPlaybackErrorThrottled. startInternal clears them, so each
   * session reports its first error of every kind.
   */
  private val playbackErrorCounts = HashMap<String, Int>()
  /**
   * Marks for the first chunk of a session: when it was enqueued, and whether its first write and
   * first start were logged. startInternal resets all three.
   */
  private val firstPlaybackEnqueueMs = AtomicLong(0)
  private val firstPlaybackWriteLogged = AtomicBoolean(false)
  private val firstPlaybackStartLogged = AtomicBoolean(false)

  /**
   * Posts export sharing onto the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Private cache under cacheDir. invalidate changes its ticket, and writes, exports and file
   * plays compare against a ticket taken when their request arrived.
   */
  private val audioCache = PrivateAudioCache(reactApplicationContext.cacheDir)
  /**
   * Second single thread for cache and guest-store file I/O, so large reads and writes never
   * occupy the control thread.
   */
  private val historyExecutor = Executors.newSingleThreadExecutor(AudioThreadFactory(1))
  private val historyPlayer = HistoryAudioPlayer(
    reactApplicationContext,
    HistoryPlaybackCallback(0, this),
  )

  /**
   * Checks and aborts under the lock, then removes the timeout and SCO receiver outside it.
   * scoState becomes "off" and the gate opens only if a wait was really running, so calling this
   * when no wait is running leaves scoState alone.
   */
  private fun abortBluetoothWait() {
    val waiting = synchronized(btWaitLock) {
      val wasWaiting = btWaitEpoch.isWaiting()
      btWaitEpoch.abort()
      wasWaiting
    }
    clearBluetoothWaitCallbacks()
    if (waiting) {
      scoState = SCO_OFF
      openRouteGate()
    }
  }

  // Muted call volume silences playback; conversation playback runs at unity gain.
  private fun activePlaybackGain(): Float {
    if (callVolumeMuted) return 0f
    if (conversationPlayback != null) return 1f
    // Example: with no independent output and preferredOutput "speaker", the phone gain applies.
    // With a selected A2DP headset the headset gain applies even if preferredOutput is "speaker",
    // because that branch also requires no selected output.
    val output = selectedMediaOutput()
    if (output != null && output.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
      mediaOutputDeviceId == null && preferredOutput == "speaker"
    ) {
      return phonePlaybackGain
    }
    return headsetPlaybackGain
  }

  /**
   * Reports the device the record is actually routed to, not the one requested. It is "system"
   * when there is no record or no routed device yet, and the built-in mic is "built-in" to match
   * preferredInputId's naming.
   */
  internal fun actualInputId(): String {
    val routed = audioRecord?.routedDevice ?: return "system"
    return inputIdentifier(routed) ?: "system"
  }

    /**
     * Caller must hold playbackTrackLock. It prefers the track's timestamp when the rate is known
     * and projects it forward; otherwise, or when getTimestamp fails, it hands the raw head
     * position to the clock's raw entry point.
     */
    private fun advanceClockLocked(track: AudioTrack): List<PlaybackClockEvent> {
        val rate = playbackClockRate
        if (rate > 0) {
            val timestamp = AudioTimestamp()
            val hasTimestamp =
                try {
                    track.getTimestamp(timestamp)
                } catch (e: Exception) {
                    false
                }
            if (hasTimestamp) {
                // Extrapolate the frames played since the timestamp, capped at half a second.
                val extraFrames =
                    (System.nanoTime() - timestamp.nanoTime).coerceIn(0L, PLAYBACK_EXTRAPOLATION_MAX_NS) * rate / 1_000_000_000L
                // Example: at 24000 Hz with a timestamp taken 100 ms ago, extraFrames =
                // 100_000_000 × 24000 / 1e9 = 2400. A timestamp 2 s old adds only 12000, the 0.5 s
                // cap.
                return playbackClock.advanceTo(timestamp.framePosition + extraFrames, SystemClock.elapsedRealtime())
            }
        }
        return try {
            playbackClock.advanceToRaw(track.playbackHeadPosition, SystemClock.elapsedRealtime())
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Re-applies the track volume only when the mute flag actually flips. The system volume is
     * always re-read, so JavaScript sees the mute in its reading.
     */
    private fun applyMirrorMute() {
        val muted = mediaMirror.muted
        if (callVolumeMuted != muted) {
            callVolumeMuted = muted
            synchronized(playbackTrackLock) {
                activePlaybackTrack?.setVolume(activePlaybackGain())
            }
        }
        refreshSystemVolume()
    }

    /**
     * Chooses and applies the session's output route, starting a Bluetooth wait when the target is
     * a Bluetooth link, and always ends by emitting a route event. Recognition mode touches
     * nothing; API 31+ uses setCommunicationDevice, and older versions switch speakerphone and
     * SCO.
     */
    internal fun applyPlaybackRoute(manager: AudioManager, reason: String) {
        if (!isVoiceCallMode()) {
            noBluetoothWait()
            val route = currentRouteName(manager)
            Log.i("SimulAudio", "recognition capture mode \u2014 leaving media routing to the platform (route=$route)")
            emitRouteEvent(route, reason, scoState)
            return
        }
        // Set once a Bluetooth wait is underway, so a later failure does not cancel it.
        var bluetoothWaitStarted = false
        try {
            // The listener is registered before setCommunicationDevice below, so the device change
            // that call triggers reaches onCommunicationDeviceChanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerCommDeviceListener(manager)
                val available = manager.availableCommunicationDevices
                val input = selectedInput()
                // The requested device first, then BLE, SCO, wired/USB and finally the built-in speaker.
                val target =
                    when {
                        // With an independent output and a Bluetooth microphone, the communication
                        // device must be that microphone's Bluetooth type; otherwise the speaker
                        // or the selected input's type is tried first.
                        mediaOutputDeviceId != null && input != null && isBluetoothInput(input) ->
                            available.firstOrNull { it.type == input.type }
                        preferredOutput == "speaker" || preferredInputId == "built-in" ->
                            available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        input != null -> available.firstOrNull { it.type == input.type }
                        else -> null
                    }
                        ?: available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                        ?: available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                        ?: available.firstOrNull {
                            it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        }
                        ?: available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                // Example: on a phone with only speaker and earpiece, preferredOutput "system" and
                // no selected input, every branch falls through until the built-in speaker is
                // picked.
                if (target == null) {
                    Log.w("SimulAudio", "applyPlaybackRoute: no usable communication device")
                    noBluetoothWait()
                    return
                }
                val applied = manager.setCommunicationDevice(target)
                if (applied) {
                    appliedCommunicationDevice = true
                }
                Log.i(
                    "SimulAudio",
                    "communication device -> ${routeNameForDeviceType(target.type)} (applied=$applied)",
                )
                val isBluetoothTarget =
                    target.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                        target.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                // A Bluetooth target counts as connected only if the platform already reports it
                // as the communication device. Otherwise the gate closes until the listener or the
                // 2 s timeout ends the wait.
                if (applied && isBluetoothTarget) {
                    val current = manager.communicationDevice
                    if (current != null && current.id == target.id) {
                        scoState = "connected"
                        scoWaitMs = 0
                        openRouteGate()
                    } else {
                        beginBluetoothWait(target.type)
                    }
                } else {
                    noBluetoothWait()
                }
            } else {
                // Saved only on the first routing of a session, so re-routing after a device
                // change does not overwrite the value restored at stop.
                if (!routeStateSaved) {
                    previousSpeakerphoneOn = manager.isSpeakerphoneOn
                    routeStateSaved = true
                }
                val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                val hasWiredHeadset =
                    devices.any {
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                    }
                val hasBluetoothSco = devices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                // A forced speaker wins over every headset; SCO this module started is stopped
                // first.
                if (preferredOutput == "speaker" || preferredInputId == "built-in") {
                    stopBluetoothScoIfStarted(manager)
                    manager.isSpeakerphoneOn = true
                    noBluetoothWait()
                } else if (hasWiredHeadset && selectedInput().let { it == null || !isBluetoothInput(it) }) {
                    stopBluetoothScoIfStarted(manager)
                    manager.isSpeakerphoneOn = false
                    noBluetoothWait()
                    Log.i("SimulAudio", "wired headset present \u2014 leaving route untouched")
                } else if (hasBluetoothSco && manager.isBluetoothScoAvailableOffCall) {
                    manager.isSpeakerphoneOn = false
                    if (manager.isBluetoothScoOn) {
                        startedBluetoothSco = true
                        scoState = "connected"
                        scoWaitMs = 0
                        openRouteGate()
                    } else {
                        beginBluetoothWait(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                        bluetoothWaitStarted = true
                        if (!startedBluetoothSco) {
                            manager.startBluetoothSco()
                            manager.isBluetoothScoOn = true
                            startedBluetoothSco = true
                        }
                    }
                    Log.i("SimulAudio", "routing playback to Bluetooth SCO (scoState=$scoState)")
                } else {
                    stopBluetoothScoIfStarted(manager)
                    manager.isSpeakerphoneOn = true
                    noBluetoothWait()
                    Log.i("SimulAudio", "no headset \u2014 forcing speakerphone")
                }
            }
        } catch (e: Exception) {
            // bluetoothWaitStarted is set only on the pre-S SCO path. There a failure after the
            // wait began leaves the wait to its timeout; any other failure clears the wait and
            // opens the gate.
            Log.w("SimulAudio", "applyPlaybackRoute failed", e)
            if (!bluetoothWaitStarted) {
                noBluetoothWait()
            }
        }
        // The route is reported even after a failure, together with the current scoState.
        emitRouteEvent(currentRouteName(manager), reason, scoState)
    }

    /**
     * Releases earlier effects first, so effects bound to an old record's session never linger.
     * The voice sources only record their mode; MIC attaches AEC and NS as requested and reports
     * "effect" only if the effect ended up enabled.
     */
    private fun attachEffects(audioSessionId: Int, audioSource: Int) {
        releaseEffects()
        if (audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            captureSourceName = "VOICE_COMMUNICATION"
            aecMode = "platform"
            nsMode = "platform"
            Log.i(
                "SimulAudio",
                "capture source=VOICE_COMMUNICATION \u2014 AEC/NS handled by the platform call path, no effects attached",
            )
            return
        }
        if (audioSource == MediaRecorder.AudioSource.VOICE_RECOGNITION) {
            captureSourceName = "VOICE_RECOGNITION"
            aecMode = "none"
            nsMode = "none"
            Log.i("SimulAudio", "capture source=VOICE_RECOGNITION \u2014 no platform or explicit AEC/NS by design")
            return
        }
        captureSourceName = "MIC"
        // If create returns null or throws, the field stays null and the mode computed below reads
        // "none".
        val aecAvailable = AcousticEchoCanceler.isAvailable()
        if (aecAvailable && attachEchoCancelPref) {
            aec =
                try {
                    AcousticEchoCanceler.create(audioSessionId)?.also { it.setEnabled(true) }
                } catch (e: Exception) {
                    null
                }
        }
        val nsAvailable = NoiseSuppressor.isAvailable()
        if (nsAvailable && attachNoiseSuppressorPref) {
            noiseSuppressor =
                try {
                    NoiseSuppressor.create(audioSessionId)?.also { it.setEnabled(true) }
                } catch (e: Exception) {
                    null
                }
        }
        aecMode = if (aec?.enabled == true) "effect" else "none"
        nsMode = if (noiseSuppressor?.enabled == true) "effect" else "none"
        Log.i(
            "SimulAudio",
            "capture source=MIC \u2014 AEC available=$aecAvailable requested=$attachEchoCancelPref mode=$aecMode" +
                "; NS available=$nsAvailable requested=$attachNoiseSuppressorPref mode=$nsMode",
        )
    }

    internal fun audioManager(): AudioManager =
        reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Blocks the playback writer while the gate is closed, waking every 50 ms so a stop is noticed
     * even without a notify. An interrupt restores the flag and returns, and the caller's loop
     * then sees the stop.
     */
    private fun awaitRouteGate() {
        synchronized(routeGateLock) {
            while (!routeGateOpen && playbackRunning.get()) {
                try {
                    routeGateLock.wait(50L)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                }
            }
        }
    }

    /**
     * Runs on the UI thread. The lease's target is the current activity, or null when there is
     * none.
     */
    internal fun beginAudioVolumeControlNow(owner: String, stream: Int?, promise: Promise) {
        volumeOwners.add(owner)
        volumeControls.begin(owner, stream, volumeTarget())
        // JavaScript follows the volume of the stream it now drives.
        beginSystemVolumeObservation()
        refreshSystemVolume()
        promise.resolve(null)
    }

    /** Ends the owner's lease; the last one gone stops the volume events. Runs on the UI thread. */
    internal fun endAudioVolumeControlNow(owner: String, promise: Promise) {
        volumeOwners.remove(owner)
        volumeControls.end(owner)
        refreshSystemVolume()
        if (volumeOwners.isEmpty()) endSystemVolumeObservation()
        promise.resolve(null)
    }

    /**
     * Starts a new wait epoch, closes the playback gate and arms a 2 s timeout. Whichever of the
     * connect signal or the timeout comes first ends the wait through finishBluetoothWait, and the
     * epoch turns the other into a no-op.
     */
    private fun beginBluetoothWait(targetType: Int) {
        // The previous wait's timeout and SCO receiver are dropped first, so the receiver below is
        // registered with the new token.
        clearBluetoothWaitCallbacks()
        val token =
            synchronized(btWaitLock) {
                btWaitToken = btWaitEpoch.begin()
                btWaitStartMs = SystemClock.elapsedRealtime()
                btWaitTargetType = targetType
                btWaitToken
            }
        scoState = "connecting"
        scoWaitMs = 0
        closeRouteGate()
        val sdk = Build.VERSION.SDK_INT
        if (sdk < Build.VERSION_CODES.S) {
            registerScoReceiver(token)
        } else {
            registerCommDeviceListener(audioManager(), token)
        }
        // Runs on the main looper. It finishes the wait on the control thread, or directly when
        // the executor has shut down, so the gate still opens after shutdown.
        val timeout =
            Runnable {
                if (!submitControl { finishBluetoothWait(token, "timeout", "sco_timeout") }) {
                    finishBluetoothWait(token, "timeout", "sco_timeout")
                }
            }
        synchronized(btWaitLock) {
            btTimeoutRunnable = timeout
        }
        routeHandler.postDelayed(timeout, BT_LINK_TIMEOUT_MS)
        // The target may already be the communication device before the listener saw any change;
        // finishing here spares the 2 s timeout.
        if (sdk >= Build.VERSION_CODES.S) {
            val current = audioManager().communicationDevice
            if (current != null && current.type == targetType) {
                finishBluetoothWait(token, "connected", "sco_connected")
            }
        }
        Log.i(
            "SimulAudio",
            "waiting up to 2000ms for ${routeNameForDeviceType(targetType)} link \u2014 playback gated",
        )
    }

    /**
     * Control-thread task. It adds the owner to the speaker hold, registers the call-volume
     * callbacks for the first owner, then reconciles the hold with the current conditions.
     */
    internal fun activateConversationCallVolume(promise: Promise, owner: String) {
        speakerHold.begin(owner)
        if (!callVolumeActive) {
            callVolumeActive = true
            registerCallVolumeCallbacks()
        }
        reconcileSpeakerHold()
        promise.resolve(null)
    }

    internal fun deactivateConversationCallVolume(owner: String, promise: Promise) {
        speakerHold.end(owner)
        // The call-volume callbacks stay while another owner still holds the loudspeaker.
        if (!speakerHold.requested && callVolumeActive) {
            callVolumeActive = false
            unregisterCallVolumeCallbacks()
        }
        reconcileSpeakerHold()
        promise.resolve(null)
    }

    /**
     * The flag is set before registering, so a second call does nothing even if a registration
     * failed. Each of the three registrations is tried on its own.
     */
    private fun beginSystemVolumeObservation() {
        if (!systemVolumeObserving) {
            systemVolumeObserving = true
            try {
                val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
                // On API 33+ ContextCompat registers the receiver as not exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ContextCompat.registerReceiver(reactApplicationContext, systemVolumeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                } else {
                    reactApplicationContext.registerReceiver(systemVolumeReceiver, filter)
                }
            } catch (e: Exception) {
                Log.w("SimulAudio", "registering volume receiver failed", e)
            }
            try {
                reactApplicationContext.contentResolver
                    .registerContentObserver(Settings.System.CONTENT_URI, true, systemVolumeSettingsObserver)
            } catch (e: Exception) {
                Log.w("SimulAudio", "registering volume settings observer failed", e)
            }
            try {
                audioManager().registerAudioDeviceCallback(systemVolumeDeviceCallback, systemVolumeHandler)
            } catch (e: Exception) {
                Log.w("SimulAudio", "registering volume device callback failed", e)
            }
        }
    }

    /**
     * Gives the hardware volume keys to the stream the session plays on: voice call for
     * communication usage, media otherwise. A lease already on that stream is resumed; otherwise a
     * lease is begun with the new stream.
     */
    private fun bindNativeVolumeKeys() {
        val stream =
            if (playbackUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION) {
                AudioManager.STREAM_VOICE_CALL
            } else {
                AudioManager.STREAM_MUSIC
            }
        val active = nativeVolumeOwner
        val activeStream = nativeVolumeStream
        if (active != null && activeStream == stream) {
            UiThreadUtil.runOnUiThread {
                volumeControls.resume(volumeTarget())
                refreshSystemVolume()
            }
            return
        }
        // The id is generated only when none exists yet. A stream change reuses the same owner id,
        // and the begin below registers it with the new stream.
        val owner =
            active ?: "native-pcm-${System.identityHashCode(this)}-${System.nanoTime()}".also {
                nativeVolumeOwner = it
            }
        nativeVolumeStream = stream
        UiThreadUtil.runOnUiThread {
            volumeOwners.add(owner)
            volumeControls.begin(owner, stream, volumeTarget())
            refreshSystemVolume()
        }
    }

    /** Decodes a base64 payload into the private audio cache and resolves with the file path. */
    // The ticket is the cache's, taken when the request arrived; a newer invalidate refuses the write.
    internal fun cacheAudioFileNow(
        modality: String,
        ticket: Long,
        promise: Promise,
        data: String,
    ) {
        // Base64 longer than 28 MiB (about 21 MiB decoded) is refused before decoding. Any
        // failure, including a write the cache refuses, rejects with the exception message.
        try {
            if (data.length > 28 * 1024 * 1024) throw IllegalArgumentException("audio_too_large")
            promise.resolve(audioCache.write(modality, Base64.decode(data, Base64.DEFAULT), ticket).absolutePath)
        } catch (error: Exception) {
            promise.reject("audio_cache_failed", error.message)
        }
    }

    /**
     * Capture thread body. It reads about 40 ms at a time, resamples to 16 kHz when needed, packs
     * the bytes into fixed 2560-byte frames and emits each as base64. Fatal conditions report an
     * error and queue stopInternal; a stop, a null record or an interrupt just leave the loop.
     */
    internal fun captureLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        var currentRate = captureRate
        var resampler = newResamplerFor(currentRate)
        // 2560 bytes at 16 kHz mono PCM16 is 1280 samples, 80 ms per emitted frame.
        val assembler = FrameAssembler(FRAME_BYTES)
        var buffer = ShortArray(readBufferSamples(currentRate))
        // Time of the last non-empty read. Paused reads also refresh it, so a paused session does
        // not trip the 5 s silence check.
        var silentSince = SystemClock.elapsedRealtime()
        var wasPaused = false
        // One dead-object rebuild is allowed per capture thread; a second dead object is fatal.
        var rebuilt = false
        // Silencing is polled at most every 500 ms and must persist 1.5 s before capture is
        // failed; any unsilenced poll resets the streak.
        var lastRegistrationCheckAt = 0L
        var registrationMutedSince = 0L

        while (captureRunning.get()) {
            val record = audioRecord ?: break
            // A throw while still running is reported as fatal; after a stop it only ends the
            // loop.
            val read = try {
                record.read(buffer, 0, buffer.size)
            } catch (e: Exception) {
                if (captureRunning.get()) {
                    fatalCaptureError("麦克风采集已中断，请检查权限或其他应用的录音占用后重试")
                }
                break
            }

            val now = SystemClock.elapsedRealtime()
            // isClientSilenced exists from API 29. Silencing during a transient focus loss is not
            // counted, since the focus handler has paused capture then.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                now - lastRegistrationCheckAt >= 500L
            ) {
                val muted = try {
                    record.activeRecordingConfiguration?.isClientSilenced == true
                } catch (_: Exception) {
                    false
                }
                if (muted && !focusInterrupted) {
                    if (registrationMutedSince == 0L) registrationMutedSince = now
                    if (now - registrationMutedSince >= 1500L) {
                        fatalCaptureError("麦克风被系统静音或其他应用占用，请检查麦克风隐私开关与录音权限后重试")
                        break
                    }
                } else {
                    registrationMutedSince = 0L
                }
                lastRegistrationCheckAt = now
            }

            when {
                read > 0 -> {
                    // With an independent output, the record must still be routed to the chosen
                    // microphone. If the platform moved it, the route is failed and capture ends.
                    if (mediaOutputDeviceId != null && actualInputId() != preferredInputId) {
                        failMediaRoute()
                        fatalCaptureError("Phone microphone route changed; please select devices again")
                        return
                    }
                    // The read above still happened, so audio captured during a pause is consumed
                    // and discarded rather than delivered late.
                    if (capturePaused.get()) {
                        wasPaused = true
                        silentSince = now
                        continue
                    }
                    if (wasPaused) {
                        assembler.reset()
                        wasPaused = false
                    }
                    // Example: at 48000 Hz a 1920-sample read becomes about 640 samples (1280
                    // bytes) at 16 kHz, so about two reads fill one 2560-byte frame.
                    val bytes = resampler?.process(buffer, read)?.let { resampled ->
                        Pcm16.shortsToLeBytes(resampled, resampled.size)
                    } ?: Pcm16.shortsToLeBytes(buffer, read)

                    // Frames are assembled even with no listener, so the assembler's remainder
                    // stays aligned; only the emit is skipped.
                    for (frame in assembler.add(bytes)) {
                        if (listenerCount.get() > 0) {
                            emitEvent("SimulAudioPcm", Base64.encodeToString(frame, Base64.NO_WRAP))
                        }
                    }
                    silentSince = now
                }
                read == 0 -> {
                    // Fail if the microphone stops delivering audio for more than 5 seconds.
                    if (captureRunning.get() && now - silentSince > 5000L) {
                        fatalCaptureError("麦克风长时间未返回音频，请检查权限或设备后重试")
                        break
                    }
                    // A 5 ms sleep keeps zero-length reads from spinning; an interrupt ends the
                    // loop.
                    try {
                        Thread.sleep(5L)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                }
                // A dead object means the record can no longer be used. The single rebuild may
                // change the rate, so the resampler, the buffer and the assembler are rebuilt to
                // match.
                read == AudioRecord.ERROR_DEAD_OBJECT -> {
                    if (!captureRunning.get()) break
                    if (rebuilt) {
                        fatalCaptureError("audio input died twice (ERROR_DEAD_OBJECT)")
                        break
                    }
                    rebuilt = true
                    Log.w("SimulAudio", "AudioRecord ERROR_DEAD_OBJECT — rebuilding once")
                    val newRate = rebuildRecord()
                    if (newRate == null) {
                        fatalCaptureError("failed to rebuild AudioRecord after ERROR_DEAD_OBJECT")
                        break
                    }
                    currentRate = newRate
                    resampler = newResamplerFor(currentRate)
                    buffer = ShortArray(readBufferSamples(currentRate))
                    assembler.reset()
                }
                else -> {
                    // Any other negative code is fatal while running and silent after a stop.
                    if (captureRunning.get()) {
                        fatalCaptureError("AudioRecord.read error $read")
                    }
                    break
                }
            }
        }
    }

    private fun rejectIndependentRouteCheck(promise: Promise) {
        promise.reject("route_check_unavailable", "Route checks require an idle debug app")
    }

    /**
     * Diagnostic: do the microphone and the outputs stay on their own devices at once? The probe
     * takes over the audio devices for up to 3 s, so only an idle debug app runs it.
     */
    private fun checkIndependentRoutesNow(returnToPreviousRoute: Boolean, promise: Promise) {
        // Needs a debuggable build, API 31+ and an idle session, because the probe takes over the
        // audio devices.
        val debuggable = reactApplicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !debuggable || stateMachine.state != AudioSessionState.IDLE) {
            rejectIndependentRouteCheck(promise)
            return
        }
        try {
            // Devices are turned into strings for JavaScript; an actual input or output the probe
            // did not see comes back as null.
            val result = IndependentRouteCheck.check(audioManager(), returnToPreviousRoute)
            promise.resolve(Arguments.createMap().apply {
                putBoolean("supported", result.supported)
                putString("input", result.input?.toString())
                putString("expectedInput", result.expectedInput.toString())
                putArray("outputs", Arguments.createArray().apply { result.outputs.forEach { pushString(it?.toString()) } })
                putArray("expectedOutputs", Arguments.createArray().apply { result.expectedOutputs.forEach { pushString(it.toString()) } })
            })
        } catch (error: Exception) {
            promise.reject("route_check_failed", error.message, error)
        }
    }

    /**
     * Takes the timeout under the lock and removes it from the handler outside. Also drops the
     * pre-S SCO receiver; the API 31+ listener stays registered.
     */
    private fun clearBluetoothWaitCallbacks() {
        val timeout = synchronized(btWaitLock) {
            btTimeoutRunnable.also { btTimeoutRunnable = null }
        }
        if (timeout != null) {
            try {
                routeHandler.removeCallbacks(timeout)
            } catch (e: Exception) {
                Log.w("SimulAudio", "removing BT wait timeout failed", e)
            }
        }
        unregisterScoReceiver()
    }

    /**
     * Runs wherever it is called from; any failure rejects with the exception message.
     */
    internal fun clearHistoryAudioCacheNow(key: String, promise: Promise) {
        try {
            audioCache.clear(key)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("audio_clear_failed", e.message)
        }
    }

    /**
     * Closing needs no notify, since writers only wait while the gate is closed.
     */
    private fun closeRouteGate() {
        synchronized(routeGateLock) { routeGateOpen = false }
    }

    /** Settings may only change mid-session when the routing stays the same. */
    internal fun applyConversationPlayback(settings: ConversationPlaybackSettings?, promise: Promise) {
        // Accepted mid-session only when hasSameRouting holds, or when both old and new are null,
        // so turning conversation playback on or off while running is refused. Accepted settings
        // reach the live track's gain at once.
        val current = conversationPlayback
        val sameRouting = if (current != null && settings != null) {
            current.hasSameRouting(settings)
        } else {
            current == settings
        }
        if (stateMachine.state != AudioSessionState.IDLE && !sameRouting) {
            promise.reject(
                "conversation_playback_busy",
                "请先完成当前句的播放再切换双方语言或输出设备。"
            )
        } else {
            conversationPlayback = settings
            synchronized(playbackTrackLock) {
                activePlaybackTrack?.setVolume(activePlaybackGain())
            }
            promise.resolve(null)
        }
    }

    /**
     * Builds a streaming mono PCM16 track with the current usage and pins it to the speaker or the
     * selected independent output. Any refusal releases the track and returns null, so the caller
     * can drop the chunk or try recovery.
     */
    private fun createTrack(sampleRate: Int): AudioTrack? {
        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBufferSize <= 0) return null
        // The buffer is at least twice the minimum and at least 200 ms: at 24000 Hz, 24000 × 2 / 5
        // = 9600 bytes, 4800 samples.
        return try {
            val track = AudioTrack(
                playbackAttributes(),
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
                max(minBufferSize * 2, sampleRate * 2 / 5),
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                track.release()
                return null
            }
            // A track that will not accept the loudspeaker when one is wanted is unusable. A null
            // speakerDevice clears the preference, which setPreferredDevice accepts.
            if (shouldPreferSpeaker() && !track.setPreferredDevice(speakerDevice())) {
                track.release()
                return null
            }
            if (mediaOutputDeviceId != null) {
                val output = selectedMediaOutput()
                if (output == null || !track.setPreferredDevice(output)) {
                    track.release()
                    return null
                }
                // Once the selected output has been reached, moving away from it fails the route.
                var reachedOutput = false
                // Delivered on routeHandler. The first routing before the output is reached is
                // tolerated; moving away afterwards fails the route, but only for the live track
                // and while that same output is still selected.
                track.addOnRoutingChangedListener(AudioRouting.OnRoutingChangedListener { routing ->
                    val routed = routing.routedDevice
                    if (routed != null && routed.id == output.id) {
                        reachedOutput = true
                    } else if (reachedOutput && routed != null && activePlaybackTrack === track &&
                        mediaOutputDeviceId == output.id.toString()
                    ) {
                        failMediaRoute()
                    }
                }, routeHandler)
            }
            // Starts at the current gain, so a muted or reduced session does not begin at full
            // volume.
            track.setVolume(activePlaybackGain())
            track
        } catch (e: Exception) {
            Log.w("SimulAudio", "AudioTrack creation failed at $sampleRate Hz", e)
            null
        }
    }

    /**
     * Error events go out even without listeners; only a missing React instance drops them.
     */
    private fun emitErrorWithCode(code: String, message: String) {
        if (!reactApplicationContext.hasActiveReactInstance()) return
        try {
            val params = Arguments.createMap().apply {
                putString("code", code)
                putString("message", message)
            }
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("SimulAudioError", params)
        } catch (e: Exception) {
            Log.w("SimulAudio", "emit SimulAudioError failed", e)
        }
    }

    /**
     * Estimates the media route from connected outputs, in the order Bluetooth media, wired,
     * speaker. It is "Unknown" when none match or the query fails.
     */
    private fun currentMediaRouteName(manager: AudioManager): String {
        return try {
            val outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val active =
                outputs.firstOrNull { isBluetoothMediaOutputType(it.type) }
                    ?: outputs.firstOrNull { isWiredOutputType(it.type) }
                    ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            active?.let { routeNameForDeviceType(it.type) } ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    /**
     * Precedence: the live track's routed device, a verified independent route, the media estimate
     * in recognition mode, the communication device on API 31+, then the pre-S flags and outputs.
     */
    internal fun currentRouteName(manager: AudioManager): String {
        // The route of the AudioTrack that owns playback takes precedence.
        synchronized(playbackTrackLock) {
            activePlaybackTrack?.routedDevice?.let { return routeNameForDeviceType(it.type) }
        }
        // The verified name counts only while the selected output still exists and the route has
        // not failed.
        if (mediaOutputDeviceId != null && !mediaRouteFailed && selectedMediaOutput() != null) {
            verifiedMediaRouteName?.let { return it }
        }
        if (!isVoiceCallMode()) return currentMediaRouteName(manager)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.communicationDevice?.let { return routeNameForDeviceType(it.type) }
            }
            // Pre-S fallback: fixed precedence SCO > speaker > wired > built-in earpiece.
            if (manager.isBluetoothScoOn) return "BluetoothSco"
            if (manager.isSpeakerphoneOn) return "Speaker"
            val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val wired = devices.firstOrNull { isWiredOutputType(it.type) }
            if (wired != null) routeNameForDeviceType(wired.type) else "Earpiece"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    internal fun deleteGuestHistoryAudioNow(promise: Promise, id: String) {
        try {
            promise.resolve(guestHistoryAudio.delete(id))
        } catch (e: Exception) {
            promise.reject("guest_audio_delete_failed", "本机音频删除失败", e)
        }
    }

    /**
     * Device hot-swap handler. While running, a selected media output whose devices disappeared
     * fails the route and a missing input falls back to "system". While stopped only a route
     * event is emitted.
     */
    private fun devicesChanged() {
        submitControl { applyDeviceChange() }
    }

    /** The control task of devicesChanged (also ModuleQueryCallable's kind 4). */
    internal fun applyDeviceChange() {
        // While running, a missing independent device fails the route instead of re-routing.
        // Otherwise a vanished preferred microphone falls back to "system", the record is
        // re-pinned and the owned environment is re-applied.
        if (stateMachine.state == AudioSessionState.RUNNING) {
            if (mediaOutputDeviceId != null && (selectedMediaOutput() == null || selectedInput() == null)) {
                failMediaRoute()
                return
            }
            if (preferredInputId != "system" && selectedInput() == null) preferredInputId = "system"
            // selectedInput() is null for "system", which clears the record's preferred device.
            audioRecord?.setPreferredDevice(selectedInput())
            recoverOwnedAudioEnvironment("device_changed")
        } else {
            // Not running: the route name is left empty, and JavaScript still learns that devices
            // changed.
            emitRouteEvent("", "device_changed", "n/a")
        }
    }

    /** Runs on the main thread, posted by shareAudioFileAction as SurfaceRunnable's mode 0. */
    internal fun shareExportedAudio(ticket: Long, file: File, promise: Promise) {
        // Refuses the share when the cache was invalidated after the export began or the file is
        // gone. The chosen app gets a read grant on the content URI.
        try {
            if (ticket != audioCache.ticket() || !file.isFile) throw IllegalStateException("audio_request_expired")
            val uri = FileProvider.getUriForFile(reactApplicationContext, "${reactApplicationContext.packageName}.apkupdater.fileprovider", file)
            // ClipData carries the URI as well, so the read grant reaches the app picked through
            // the chooser.
            val send = Intent(Intent.ACTION_SEND).apply { type = "audio/wav"; putExtra(Intent.EXTRA_STREAM, uri); clipData = ClipData.newRawUri("Luna audio", uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            reactApplicationContext.startActivity(Intent.createChooser(send, "导出完整音频").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            promise.resolve(true)
        } catch (error: Exception) { promise.reject("audio_share_failed", error.message) }
    }

    /**
     * Mirrors the shape configureConversationPlayback accepts; null when no settings are active.
     */
    private fun conversationPlaybackMap(settings: ConversationPlaybackSettings?): WritableMap? {
        if (settings == null) return null
        fun receiver(value: ConversationPlaybackReceiver): WritableMap =
            Arguments.createMap().apply {
                putString("language", value.language)
                putString("output", value.output)
                putDouble("volume", value.volume)
            }
        return Arguments.createMap().apply {
            putMap("top", receiver(settings.top))
            putMap("bottom", receiver(settings.bottom))
        }
    }

    /**
     * A missing language or output becomes an empty string. getDouble has no default here, and a
     * failure is caught by configureConversationPlayback.
     */
    private fun conversationReceiver(map: ReadableMap): ConversationPlaybackReceiver =
        ConversationPlaybackReceiver(
            language = map.getString("language") ?: "",
            output = map.getString("output") ?: "",
            volume = map.getDouble("volume")
        )

    /**
     * Negative positions or durations are clamped to 0, and an empty message is left out of the
     * event.
     */
    internal fun emitFilePlayback(
        state: String,
        positionMs: Int,
        durationMs: Int,
        message: String
    ) {
        if (!reactApplicationContext.hasActiveReactInstance()) return
        if (listenerCount.get() <= 0) return
        try {
            val params = Arguments.createMap().apply {
                putString("state", state)
                putDouble("positionMs", max(0, positionMs).toDouble())
                putDouble("durationMs", max(0, durationMs).toDouble())
                if (message.isNotEmpty()) putString("message", message)
            }
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("SimulAudioFilePlayback", params)
        } catch (e: Exception) {
            Log.w("SimulAudio", "emit SimulAudioFilePlayback failed", e)
        }
    }

    private fun emitEvent(name: String, value: String) {
        if (!reactApplicationContext.hasActiveReactInstance()) return
        try {
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(name, value)
        } catch (e: Exception) {
            Log.w("SimulAudio", "emit $name failed", e)
        }
    }

    /** Only the first of every 25 errors with the same code reaches JS, tagged with the count. */
    private fun emitPlaybackErrorThrottled(code: String, message: String) {
        val count = synchronized(playbackErrorLock) {
            val next = (playbackErrorCounts[code] ?: 0) + 1
            playbackErrorCounts[code] = next
            next
        }
        // Example: counts 1, 26 and 51 are emitted, as "msg", "msg (x26)" and "msg (x51)"; counts
        // 2 to 25 are dropped.
        if (count % PLAYBACK_ERROR_THROTTLE != 1) return
        emitErrorWithCode(code, if (count != 1) "$message (x$count)" else message)
    }

  /**
   * Events without a segment id or language are dropped, so chunks from playChunk, which passes
   * empty strings, never produce playback events. The first "started" of a session logs its queue
   * latency once.
   */
  private fun emitPlaybackEvent(id: String, language: String, state: String) {
    if (id.isEmpty()) return
    if (language.isEmpty()) return
    if (state == "started" && firstPlaybackStartLogged.compareAndSet(false, true)) {
      val enqueueMs = firstPlaybackEnqueueMs.get()
      if (enqueueMs > 0L) {
        val nativeMs = android.os.SystemClock.elapsedRealtime() - enqueueMs
        Log.i("SimulAudio", "first playback head advanced: nativeQueueMs=$nativeMs")
      }
    }
    val app = reactApplicationContext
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

  internal fun emitPlaybackEvents(events: List<PlaybackClockEvent>) {
    events.forEach { emitPlaybackEvent(it.segmentId, it.language, it.state) }
  }

  /**
   * Every route change is logged even without listeners. outputDevice is "speaker" only for the
   * Speaker route, and capture details are added only while running.
   */
  internal fun emitRouteEvent(route: String, reason: String, scoStateNow: String) {
    Log.i("SimulAudio", "route event: route=$route reason=$reason scoState=$scoStateNow scoWaitMs=$scoWaitMs")
    val app = reactApplicationContext
    if (!app.hasActiveReactInstance() || listenerCount.get() <= 0) return
    try {
      val params = Arguments.createMap().apply {
        putString("route", route)
        putString("reason", reason)
        putString("outputDevice", if (route == "Speaker") "speaker" else "system")
        putString("outputRoute", outputRouteForRouteName(route))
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

  /**
   * Unregistration failures are ignored. Clearing the key makes the next observation emit its
   * first reading.
   */
  private fun endSystemVolumeObservation() {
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

  /**
   * Stops independent playback at once: it clears the queue and silences the track here, then
   * queues stopInternal. It is called from the writer, the capture thread and routing callbacks,
   * and the latch makes repeat calls return early.
   */
  internal fun failMediaRoute(reason: String = "Independent audio route changed; playback stopped") {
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
    submitControl { stopInternal(null) }
  }

  /**
   * Called from the capture thread. The stop runs on the control thread, which joins the capture
   * thread after it returns.
   */
  private fun fatalCaptureError(message: String) {
    Log.e("SimulAudio", "fatal capture error: $message")
    emitErrorWithCode("capture_failed", message)
    submitControl { stopInternal(null) }
  }

  /**
   * The timeout, the SCO receiver and the device listener can all race to call this; only the call
   * whose epoch completes the wait proceeds. It records how long the wait took, opens the gate and
   * reports the route.
   */
  internal fun finishBluetoothWait(epoch: Long, targetSco: String, routeReason: String) {
    synchronized(btWaitLock) {
      if (!btWaitEpoch.complete(epoch)) return
      scoWaitMs = (android.os.SystemClock.elapsedRealtime() - btWaitStartMs).toInt()
    }
    scoState = targetSco
    clearBluetoothWaitCallbacks()
    openRouteGate()
    val route = try { currentRouteName(audioManager()) } catch (_: Exception) { "Unknown" }
    emitRouteEvent(route, routeReason, targetSco)
  }

  /**
   * Built per focus request with that request's epoch. Permanent loss ends the session. Transient
   * loss pauses capture and the track and saves the earlier pause state. Gain re-applies routing
   * and, after a transient loss, restores that state.
   */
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
          if (stateMachine.state == AudioSessionState.RUNNING && !focusInterrupted) {
            focusInterrupted = true
            // getAndSet keeps the user's own pause, so a pause made before the interruption
            // survives it.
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
            recoverOwnedAudioEnvironment("focus_gain")
            if (focusInterrupted) {
              focusInterrupted = false
              // Restores the pause state from before the loss, including any pause or resume
              // requested during the interruption.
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
   * Fetched on every access; writes through apply() are asynchronous.
   */
  private val prefs: SharedPreferences
    get() = reactApplicationContext.getSharedPreferences("simul_audio", Context.MODE_PRIVATE)

  /**
   * True when a Bluetooth SCO or LE headset is the communication device or merely available. Pre-S
   * it is true when SCO is on, or can run off-call with an SCO output present. Errors count as
   * false.
   */
  private fun hasBluetoothCommunicationDevice(manager: AudioManager): Boolean {
    return try {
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
      Log.w("SimulAudio", "Bluetooth communication device probe failed", e)
      false
    }
  }

  private fun hasRecordPermission(): Boolean {
    return reactApplicationContext.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
  }

    // Preference order: wired headset, USB, Bluetooth, built-in mic, then any input.
    private fun idleInputDevice(inputs: List<AudioDeviceInfo>): AudioDeviceInfo? {
        return when {
            inputs.any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET } ->
                inputs.first { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
            inputs.any {
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
            } -> inputs.first {
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
            }
            inputs.any(::isBluetoothInput) -> inputs.first(::isBluetoothInput)
            inputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC } ->
                inputs.first { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            else -> inputs.firstOrNull()
        }
    }

    // Preference order: Bluetooth, wired, built-in speaker, earpiece.
    private fun idleOutputDevice(audioMgr: AudioManager): AudioDeviceInfo? {
        val outputs = audioMgr.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return outputs.firstOrNull { isBluetoothOutputType(it.type) }
            ?: outputs.firstOrNull { isWiredOutputType(it.type) }
            ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
    }

    /**
     * The built-in mic maps to "built-in" instead of its numeric id, and selectedInput resolves
     * that name by type; every other input uses its id.
     */
    internal fun inputIdentifier(device: AudioDeviceInfo): String =
        if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) "built-in" else device.id.toString()

    /**
     * Display labels by input type; routeInputMap picks the built-in mic's label itself.
     */
    private fun inputTypeLabel(device: AudioDeviceInfo): String = when (device.type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "耳机麦克风"
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB 麦克风"

        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "蓝牙麦克风"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "蓝牙麦克风"
        else -> "音频输入"
    }

    /**
     * Line inputs share "Line"; other types reuse the output route names.
     */
    private fun inputTypeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_LINE_DIGITAL,
        AudioDeviceInfo.TYPE_AUX_LINE -> "Line"
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "UsbAccessory"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BuiltInMic"
        else -> routeNameForDeviceType(type)
    }

    /** Ends every volume-control lease this module holds and stops observing system volume. */
    private fun releaseVolumeOwners() {
        // Iterates a copy, because the set is cleared right after.
        for (owner in volumeOwners.toList()) {
            volumeControls.end(owner)
        }
        volumeOwners.clear()
        endSystemVolumeObservation()
    }

    /** Drops the speaker hold and the call-volume mirroring. */
    private fun releaseSpeakerHold() {
        // Drops all owners before releasing, so nothing re-applies the hold; the call-volume
        // callbacks go too if active.
        speakerHold.clearOwners()
        speakerHold.release()
        if (callVolumeActive) {
            callVolumeActive = false
            unregisterCallVolumeCallbacks()
        }
    }

    /**
     * Only SCO and LE headset inputs count as Bluetooth microphones.
     */
    private fun isBluetoothInput(device: AudioDeviceInfo): Boolean =
        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.type == AudioDeviceInfo.TYPE_BLE_HEADSET

    /**
     * Wider than the Bluetooth and wired checks: it also covers hearing aids, docks, HDMI, line
     * outputs and LE broadcast. Only speakerHoldConditions uses it.
     */
    private fun isExternalOutputType(type: Int): Boolean =
        isBluetoothOutputType(type) ||
            isWiredOutputType(type) ||
            type == AudioDeviceInfo.TYPE_HEARING_AID ||
            type == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
            type == AudioDeviceInfo.TYPE_DOCK ||
            type == AudioDeviceInfo.TYPE_HDMI ||
            type == AudioDeviceInfo.TYPE_LINE_ANALOG ||
            type == AudioDeviceInfo.TYPE_LINE_DIGITAL ||
            type == AudioDeviceInfo.TYPE_AUX_LINE ||
            type == AudioDeviceInfo.TYPE_BLE_BROADCAST

    internal fun isVoiceCallMode() = captureModeName == "voice-call"

    /**
     * Waits at most 1.5 s per thread and never joins the calling thread itself, since a thread
     * cannot wait for its own end.
     */
    private fun joinQuietly(thread: Thread?) {
        if (thread == null || thread === Thread.currentThread()) return
        try {
            thread.join(1500L)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * No resampler at 16000 Hz; captureLoop then converts the raw buffer directly.
     */
    private fun newResamplerFor(rate: Int): LinearResampler? =
        if (rate == TARGET_SAMPLE_RATE) null else LinearResampler(rate, TARGET_SAMPLE_RATE)

    /**
     * Unlike abortBluetoothWait, it always ends with scoState "n/a", a zero wait time and the gate
     * open, whether or not a wait existed.
     */
    private fun noBluetoothWait() {
        abortBluetoothWait()
        scoState = "n/a"
        scoWaitMs = 0
        openRouteGate()
    }

    /**
     * Called on the bridge thread for each chunk; chunks outside a running session are dropped
     * silently. The generation is read before decoding and checked again under the lock, so a
     * clear that lands during decoding discards this chunk.
     */
    private fun offerPlayback(base64: String, sampleRate: Double, sessionId: String, itemId: String) {
        if (stateMachine.state != AudioSessionState.RUNNING) return
        val generation = playbackGeneration.get()
        var bytes = try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Log.w("SimulAudio", "playChunk: invalid base64 ignored")
            return
        }
        if (bytes.size < 2) return
        // PCM16: drop a trailing half sample.
        if (bytes.size % 2 != 0) {
            bytes = bytes.copyOf(bytes.size - 1)
        }
        // Example: sampleRate 0.0 uses fallbackPlaybackRate, 24000 by default, and 22050.7 becomes
        // 22050.
        val rate = if (sampleRate > 0.0) sampleRate.toInt() else fallbackPlaybackRate
        val dual = dualPlayback
        if (dual != null) {
            dual.offer(bytes, rate, sessionId, itemId)
            return
        }
        // true when the queue had to drop its oldest chunk
        val droppedOldest = synchronized(playbackTrackLock) {
            if (generation != playbackGeneration.get()) return
            if (firstPlaybackEnqueueMs.compareAndSet(0L, SystemClock.elapsedRealtime())) {
                Log.i("SimulAudio", "first playback PCM received: bytes=${bytes.size} sampleRate=$rate")
            }
            playbackQueue.offer(PlaybackChunk(bytes, rate, generation, sessionId, itemId))
        }
        if (droppedOldest) {
            emitPlaybackErrorThrottled(
                "playback_queue_overflow",
                "playback queue full — dropped oldest (total dropped=${playbackQueue.dropped})",
            )
            // Logs on the 1st, 26th and 51st drop; dropped is a running total for the queue.
            if (playbackQueue.dropped % 25 == 1L) {
                Log.w("SimulAudio", "playback queue full — dropped oldest (total dropped=${playbackQueue.dropped})")
            }
        }
    }

    /**
     * Mirrors the media volume onto the voice-call stream only while the app is resumed and the
     * voice-call stream is the controlled one. Otherwise it just re-baselines, so a later mirror
     * starts from the current media index.
     */
    private fun onCallVolumeBroadcast() {
        if (!callVolumeActive) return
        val manager = audioManager()
        try {
            val mediaVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (reactApplicationContext.lifecycleState != LifecycleState.RESUMED ||
                systemVolumeStream() != AudioManager.STREAM_VOICE_CALL
            ) {
                mediaMirror.baseline(mediaVolume)
                return
            }
            // The call index, including one this method wrote, is passed to the mirror first and
            // may flip its mute state.
            val callVolume = manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            if (mediaMirror.onCallVolume(callVolume)) {
                applyMirrorMute()
            }
            // Pre-P has no getStreamMinVolume, so 1 is used as the lowest call index.
            val minCallVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                manager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL)
            } else {
                1
            }
            val mirrored: MirroredCallVolume? = mediaMirror.onMediaVolume(
                mediaVolume,
                manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                minCallVolume,
                manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
            )
            if (mirrored != null) {
                // Writes only when the index differs. Flags 0 shows no system volume UI, and
                // afterWrite gets the media index as read after the write.
                if (mirrored.callIndex != callVolume) {
                    manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mirrored.callIndex, 0)
                }
                mediaMirror.afterWrite(mirrored, manager.getStreamVolume(AudioManager.STREAM_MUSIC))
                Log.i(
                    "SimulAudio",
                    "media volume $mediaVolume -> call volume ${mirrored.callIndex} (muted=${mirrored.muted})",
                )
                applyMirrorMute()
            }
        } catch (e: Exception) {
            Log.w("SimulAudio", "mirroring media volume failed", e)
        }
    }

    /**
     * Runs on the control thread. During a wait, only the expected device type finishes it, and
     * other devices are ignored until the timeout. Outside a wait, a speaker-preferring session
     * re-applies its route when the device moved away; otherwise JavaScript just gets a route
     * event.
     */
    internal fun onCommunicationDeviceChanged(device: AudioDeviceInfo?, token: Long?) {
        // A listener bound to an older wait token is stale, and its callbacks are dropped.
        if (token != commDeviceWaitToken) return
        val targetType = synchronized(btWaitLock) {
            if (btWaitEpoch.isWaiting) btWaitTargetType else -1
        }
        if (targetType >= 0 && device != null && device.type == targetType) {
            if (token != null) {
                finishBluetoothWait(token, "connected", "sco_connected")
            }
        } else if (targetType < 0) {
            if (stateMachine.state == AudioSessionState.RUNNING && ownsAudioEnvironment &&
                shouldPreferSpeaker() && (device == null || device.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            ) {
                recoverOwnedAudioEnvironment("communication_route_changed")
                return
            }
            val route = device?.let { routeNameForDeviceType(it.type) } ?: "Unknown"
            emitRouteEvent(route, "device_changed", scoState)
        }
    }

    /**
     * The activity came to the front or left it. Volume keys and the loudspeaker hold apply only
     * in the foreground, and the microphone service can only be started from there.
     */
    internal fun syncAudioFocusAfterActivityChange(reason: String) {
        Log.i("SimulAudio", "activity change: $reason")
        if (reactApplicationContext.lifecycleState == LifecycleState.RESUMED) {
            UiThreadUtil.runOnUiThread { resumeVolumeControls() }
            if (stateMachine.state == AudioSessionState.RUNNING && !fgsStarted.get()) startForegroundServiceIfEligible()
        }
        // The hold is reconciled on both resume and pause, since being resumed is one of its
        // conditions.
        reconcileSpeakerHold()
    }

    /** Re-applies volume leases and the media-volume baseline after the host resumes. */
    private fun resumeVolumeControls() {
        // Re-baselining the mirror keeps media-volume changes made while backgrounded from being
        // mirrored onto call volume on return.
        volumeControls.resume(volumeTarget())
        if (callVolumeActive) {
            mediaMirror.baseline(audioManager().getStreamVolume(AudioManager.STREAM_MUSIC))
        }
        refreshSystemVolume()
    }

    /**
     * The error goes out only for a live session; the unavailable-service reason gets a
     * user-facing message, and any other reason is sent as its own message. The stop is queued
     * even when idle, where stopInternal only releases volume keys.
     */
    internal fun onServiceStopRequest(reason: String) {
        Log.i("SimulAudio", "stop requested by foreground service: $reason")
        if (stateMachine.state != AudioSessionState.IDLE) {
            emitErrorWithCode(
                reason,
                if (reason == "foreground_service_unavailable") {
                    "麦克风暂时无法持续使用，请保持应用在前台后重试"
                } else {
                    reason
                },
            )
        }
        submitControl { stopInternal(null) }
    }

    /**
     * notifyAll wakes every writer waiting in awaitRouteGate.
     */
    private fun openRouteGate() {
        synchronized(routeGateLock) {
            routeGateOpen = true
            routeGateLock.notifyAll()
        }
    }

    /**
     * Buckets route names into the output kinds JavaScript uses; "Other(n)" and "Unknown" become
     * "unknown".
     */
    internal fun outputRouteForRouteName(routeName: String): String =
        when (routeName) {
            "Earpiece" -> "receiver"
            "Speaker", "BleSpeaker" -> "speaker"
            "BluetoothSco", "BleHeadset", "BluetoothA2dp" -> "bluetooth"
            "WiredHeadset", "WiredHeadphones", "UsbHeadset", "UsbDevice" -> "headphones"
            else -> "unknown"
        }

    /** Decodes and stores one guest-history clip; malformed base64 resolves false. */
    internal fun writeGuestHistoryAudio(promise: Promise, name: String, base64: String) {
        try {
            val store = guestHistoryAudio
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            promise.resolve(store.persist(name, bytes))
        } catch (e: IllegalArgumentException) {
            promise.resolve(false)
        } catch (e: Exception) {
            promise.reject("guest_audio_write_failed", "本机音频保存失败", e)
        }
    }

    /**
     * False once an invalidate has changed the cache ticket after this one was taken; playFile
     * passes it to historyPlayer.play as the currency check.
     */
    internal fun isCurrentPlayFileTicket(ticket: Long): Boolean = ticket == audioCache.ticket()

    /**
     * The track and the focus request both use these attributes, so they share one usage.
     */
    private fun playbackAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(playbackUsage())
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    // Polls the active track every 10 ms, restarts it when chunks are pending,
    // and forwards the clock's events.
    internal fun playbackClockLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        while (playbackRunning.get()) {
            val events = synchronized(playbackTrackLock) {
                val track = activePlaybackTrack
                if (track != null) {
                    // A track that is not playing while the clock still has pending frames is
                    // started again; a failed start is retried on the next 10 ms tick.
                    if (playbackRunning.get() && playbackClock.pending > 0 &&
                        track.playState != AudioTrack.PLAYSTATE_PLAYING
                    ) {
                        try {
                            track.play()
                        } catch (e: IllegalStateException) {
                            // retried on the next tick
                        }
                    }
                    advanceClockLocked(track)
                } else {
                    emptyList()
                }
            }
            // Events are emitted outside the lock, so a slow bridge call does not hold up the
            // writer.
            emitPlaybackEvents(events)
            try {
                Thread.sleep(PLAYBACK_CLOCK_TICK_MS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
    }

    /**
     * Writer thread body. It waits on the route gate, takes chunks of the current generation and
     * keeps one track per sample rate. It checks the independent route, applies conversation gain,
     * and writes through RecoveringPcmWriter, which can replace a dead or stalled track and go on
     * with the same chunk.
     */
    internal fun playbackLoop() {
        /**
         * At urgent-audio priority the writer thread runs
         * ahead of ordinary work and stays ahead of the track's buffer.
         */
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        var track: AudioTrack? = null
        var trackRate = 0
        var lastUnderrunCount = 0
        var lastWriteMs = 0L
        try {
            while (playbackRunning.get()) {
                awaitRouteGate()
                if (!playbackRunning.get()) return
                // The 200 ms poll lets the loop notice a stop even when the queue stays empty.
                val chunk = playbackQueue.poll(200L) ?: continue
                if (chunk.generation != playbackGeneration.get()) continue
                // A new sample rate needs a fresh AudioTrack.
                if (track == null || chunk.sampleRate != trackRate) {
                    track?.let { old ->
                        releaseTrack(old)
                        // The old track has just been drained and released, so events for its
                        // remaining frames are flushed before the new track starts.
                        val events = synchronized(playbackTrackLock) { playbackClock.drain() }
                        emitPlaybackEvents(events)
                    }
                    val created = createTrack(chunk.sampleRate)
                    if (created == null) {
                        track = null
                        Log.w("SimulAudio",
                            "AudioTrack unavailable at ${chunk.sampleRate} Hz — chunk dropped")
                        emitPlaybackErrorThrottled("playback_track_init_failed",
                            "AudioTrack unavailable at ${chunk.sampleRate} Hz — chunk dropped")
                        continue
                    }
                    track = created
                    trackRate = chunk.sampleRate
                    lastUnderrunCount = 0
                    lastWriteMs = 0L
                    synchronized(playbackTrackLock) {
                        activePlaybackTrack = created
                        playbackClockRate = chunk.sampleRate
                        // The track and its rate are published together under the lock, so the
                        // clock thread switches to the new track in one step.
                        created.play()
                    }
                }
                val current = track ?: continue
                // With an independent output, each chunk confirms the track still routes there.
                // Chunks are discarded once the route has failed, and a mismatch gets one
                // verification pass before failing.
                if (mediaOutputDeviceId != null) {
                    if (mediaRouteFailed) continue
                    val routedId = current.routedDevice?.id?.toString()
                    if (routedId != mediaOutputDeviceId && !verifyMediaRoute(current, chunk.sampleRate)) {
                        failMediaRoute()
                        continue
                    }
                }
                val settings = conversationPlayback
                // applyGain returns null for a language that has no receiver; such a chunk is
                // dropped with a throttled error.
                val pcm = if (settings != null) {
                    settings.applyGain(chunk.data, chunk.language)
                } else {
                    chunk.data
                }
                if (pcm == null) {
                    emitPlaybackErrorThrottled("conversation_receiver_missing", "Unknown receiving language")
                } else {
                    // Supplies the writer with: a keep-going check, a clock, a 5 ms back-off, a
                    // write step that returns the byte count or -1, and a recovery step that says
                    // whether a new track is ready.
                    val delivered = RecoveringPcmWriter().write(
                        pcm.size,
                        {
                            playbackRunning.get() && !mediaRouteFailed &&
                                chunk.generation == playbackGeneration.get()
                        },
                        { SystemClock.elapsedRealtime() },
                        { Thread.sleep(5L) },
                        { offset, size ->
                            awaitRouteGate()
                            synchronized(playbackTrackLock) {
                                val target = track
                                var written = -1
                                if (target != null && !mediaRouteFailed &&
                                    chunk.generation == playbackGeneration.get() && playbackRunning.get()
                                ) {
                                    try {
                                        if (target.playState != AudioTrack.PLAYSTATE_PLAYING) {
                                            target.play()
                                        }
                                        // Non-blocking, so a full buffer returns 0 instead of
                                        // blocking while playbackTrackLock is held.
                                        val count = target.write(pcm, offset, size, AudioTrack.WRITE_NON_BLOCKING)
                                        // Example: 960 written bytes append 480 frames to the
                                        // clock, 20 ms at 24000 Hz.
                                        if (count > 0) {
                                            // 16-bit PCM: two bytes per sample.
                                            playbackClock.append(chunk.segmentId, chunk.language, (count / 2).toLong())
                                            if (firstPlaybackWriteLogged.compareAndSet(false, true)) {
                                                val enqueuedAt = firstPlaybackEnqueueMs.get()
                                                if (enqueuedAt > 0L) {
                                                    Log.i("SimulAudio",
                                                        "first playback PCM written: nativeQueueMs=" +
                                                            (SystemClock.elapsedRealtime() - enqueuedAt))
                                                }
                                            }
                                        }
                                        written = count
                                    } catch (_: IllegalStateException) {}
                                }
                                written
                            }
                        },
                        {
                            // Replace a dead or stalled track and keep writing the same chunk.
                            emitPlaybackErrorThrottled("playback_track_recovery",
                                "Recovering dead or stalled AudioTrack")
                            // The clock is reset rather than drained, since frames still queued on
                            // the dead track will not be heard.
                            track?.let { releaseTrack(it) }
                            track = null
                            synchronized(playbackTrackLock) { playbackClock.reset() }
                            val replacement = if (playbackRunning.get() &&
                                chunk.generation == playbackGeneration.get()
                            ) {
                                createTrack(chunk.sampleRate)
                            } else {
                                null
                            }
                            if (replacement != null) {
                                track = replacement
                                lastUnderrunCount = 0
                                lastWriteMs = 0L
                                synchronized(playbackTrackLock) {
                                    activePlaybackTrack = replacement
                                    playbackClockRate = chunk.sampleRate
                                }
                            }
                            // A replacement for an independent output must pass the same route
                            // verification; failing it fails the route and ends recovery.
                            if (replacement != null && mediaOutputDeviceId != null &&
                                !verifyMediaRoute(replacement, chunk.sampleRate)
                            ) {
                                failMediaRoute()
                                false
                            } else {
                                replacement != null
                            }
                        },
                    )
                    // Recovery gave up: the rest of this chunk is skipped, and the next chunk
                    // creates a fresh track because track is now null.
                    if (!delivered && playbackRunning.get() && chunk.generation == playbackGeneration.get()) {
                        emitPlaybackErrorThrottled("playback_write_error",
                            "AudioTrack recovery exhausted; unwritten audio skipped")
                        track?.let { releaseTrack(it) }
                        track = null
                        synchronized(playbackTrackLock) { playbackClock.reset() }
                    }
                    if (track != null) {
                        val now = SystemClock.elapsedRealtime()
                        try {
                            val underrunCount = track?.underrunCount ?: 0
                            // Example: with a 250 ms gap limit, an underrun found 100 ms after the
                            // previous write is reported, while one after a 3 s pause between
                            // chunks is not, since an empty queue starves the track anyway.
                            if (underrunCount > lastUnderrunCount) {
                                val previous = lastWriteMs
                                // Only report underruns between closely spaced writes.
                                if (previous != 0L && now - previous < UNDERRUN_GAP_MS) {
                                    emitPlaybackErrorThrottled("playback_underrun",
                                        "AudioTrack underrun (count=$underrunCount)")
                                }
                                lastUnderrunCount = underrunCount
                            }
                        } catch (_: Exception) {}
                        lastWriteMs = now
                    }
                }
            }
        } finally {
            // Releasing drains queued audio for up to 500 ms unless a clear bumps the generation;
            // the clock is then reset for the next session.
            track?.let { releaseTrack(it) }
            synchronized(playbackTrackLock) {
                playbackClock.reset()
                playbackClockRate = 0
            }
        }
    }

    /**
     * Communication usage only in voice-call mode without an independent output; this also picks
     * the stream for the volume keys and, before O, for the focus request.
     */
    private fun playbackUsage(): Int {
        if (isVoiceCallMode() && mediaOutputDeviceId == null) {
            return AudioAttributes.USAGE_VOICE_COMMUNICATION
        }
        return AudioAttributes.USAGE_MEDIA
    }

    /**
     * Any mode other than "recognition" captures from VOICE_COMMUNICATION.
     */
    private fun preferredCaptureSource(): Int {
        if (captureModeName == "recognition") {
            return MediaRecorder.AudioSource.VOICE_RECOGNITION
        }
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION
    }

    // Tries the preferred source, then the plain mic, at each supported rate.
    private fun probeAudioRecord(): ProbeResult? {
        // Default order: VOICE_COMMUNICATION at 16000, 48000 and 44100, then MIC at the same
        // rates. Recognition mode tries VOICE_RECOGNITION first.
        val sources = intArrayOf(preferredCaptureSource(), MediaRecorder.AudioSource.MIC).distinct()
        val rates = intArrayOf(16000, 48000, 44100)
        for (source in sources) {
            for (rate in rates) {
                // Non-null while this attempt still owns the record and must release it.
                var pending: AudioRecord? = null
                try {
                    val minBufferSize = AudioRecord.getMinBufferSize(
                        rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    if (minBufferSize <= 0) continue
                    // Example: 16000 Hz gives at least 16000 × 2 / 5 = 6400 bytes, 200 ms of mono
                    // PCM16.
                    val bufferSize = maxOf(minBufferSize * 2, rate * 2 / 5)
                    val record = AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize)
                    pending = record
                    if (record.state != AudioRecord.STATE_INITIALIZED) continue
                    // A preferred microphone that has disappeared falls back to "system" before
                    // the record is pinned.
                    if (preferredInputId != "system" && selectedInput() == null) {
                        preferredInputId = "system"
                    }
                    // A record that refuses the preferred device is discarded and the next
                    // combination is tried.
                    if (!record.setPreferredDevice(selectedInput())) continue
                    record.startRecording()
                    if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) continue
                    Log.i("SimulAudio",
                        "AudioRecord started: source=$source rate=$rate bufferSize=$bufferSize")
                    pending = null
                    return ProbeResult(record, rate, source)
                } catch (e: SecurityException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("SimulAudio", "AudioRecord probe failed: source=$source rate=$rate", e)
                } finally {
                    // Any record not handed out, whether its init, pinning or start failed, is
                    // stopped if recording and then released.
                    pending?.let { record ->
                        try {
                            try {
                                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                                    record.stop()
                                }
                            } catch (_: Exception) {}
                            record.release()
                        } catch (_: Exception) {}
                    }
                }
            }
        }
        Log.e("SimulAudio", "AudioRecord probe chain exhausted — no usable input")
        return null
    }

    /**
     * About 40 ms at the given rate but at least 256 samples: 640 at 16000, 1920 at 48000.
     */
    private fun readBufferSamples(rate: Int): Int = maxOf(rate / 25, 256)

    /**
     * Resolves null when the store has nothing for the key. The doubles from JavaScript are
     * truncated to ints.
     */
    private fun readGuestHistoryAudioPart(key: String, start: Double, maxBytes: Double, promise: Promise) {
        try {
            val part = guestHistoryAudio.read(key, start.toInt(), maxBytes.toInt())
            val map: WritableMap? = if (part != null) {
                Arguments.createMap().apply {
                    putString("base64", Base64.encodeToString(part.bytes, Base64.NO_WRAP))
                    putInt("byteLength", part.bytes.size)
                    putInt("totalBytes", part.totalBytes)
                }
            } else {
                null
            }
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("guest_audio_read_failed", "本机音频暂时无法读取", e)
        }
    }

    /** getSystemVolume's answer: volume, route, output and stream. */
    internal fun readSystemVolume(promise: Promise) {
        try {
            promise.resolve(systemVolumeMap(readSystemVolume()))
        } catch (error: Exception) {
            promise.reject("volume_failed", error)
        }
    }

    /**
     * muted is true only for the voice-call stream, the stream the mirror drives.
     */
    private fun readSystemVolume(): SystemVolumeReading {
        val manager = audioManager()
        val stream = systemVolumeStream()
        return SystemVolumeReading(
            stream,
            manager.getStreamVolume(stream),
            manager.getStreamMaxVolume(stream),
            systemVolumeRoute(manager, stream),
            callVolumeMuted && stream == AudioManager.STREAM_VOICE_CALL,
        )
    }

    /**
     * Called from the capture thread after a dead-object read. Under recordLock it releases the
     * old record and probes again only while capture still runs, so a concurrent stop wins.
     * Returns the new rate or null.
     */
    private fun rebuildRecord(): Int? {
        synchronized(recordLock) {
            try {
                audioRecord?.release()
            } catch (_: Exception) {}
            audioRecord = null
            if (captureRunning.get()) {
                val result = probeAudioRecord() ?: return null
                val record = result.record
                try {
                    record.setPreferredDevice(selectedInput())
                    if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                        record.startRecording()
                    }
                    if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                        record.release()
                        return null
                    }
                } catch (_: Exception) {
                    record.release()
                    return null
                }
                audioRecord = record
                captureRate = result.sampleRate
                // Effects are re-attached because the old ones were bound to the released record's
                // session.
                attachEffects(record.audioSessionId, result.source)
                return result.sampleRate
            }
        }
        return null
    }

    /**
     * On failure it falls back to the hold's last applied state, so scheduling follows what is
     * really in effect.
     */
    internal fun reconcileSpeakerHold() {
        val held = try {
            speakerHold.reconcile(speakerHoldConditions())
        } catch (e: Exception) {
            Log.w("SimulAudio", "speaker hold reconcile failed", e)
            speakerHold.applied
        }
        if (held) {
            scheduleHoldReassert()
        } else {
            routeHandler.removeCallbacks(holdReassert)
        }
    }

    /**
     * Re-asserts what the session owns after a focus gain, a mode or device change, or a resume:
     * the audio mode (unless a real call is active), the track's preferred output, the route and
     * the volume keys. Returns false and tells JavaScript when the output cannot be restored.
     */
    internal fun recoverOwnedAudioEnvironment(reason: String): Boolean {
        if (stateMachine.state != AudioSessionState.RUNNING) return false
        return try {
            val manager = audioManager()
            if (ownsAudioEnvironment) {
                // A real phone call owns the audio mode; leave it alone.
                if (manager.mode == AudioManager.MODE_IN_CALL) return false
                val mode = if (isVoiceCallMode()) {
                    AudioManager.MODE_IN_COMMUNICATION
                } else {
                    AudioManager.MODE_NORMAL
                }
                if (manager.mode != mode) {
                    manager.mode = mode
                }
            }
            if (!updateTrackPreferredOutput()) {
                throw IllegalStateException("系统未采用所选播放设备")
            }
            applyPlaybackRoute(manager, reason)
            bindNativeVolumeKeys()
            true
        } catch (e: Exception) {
            Log.w("SimulAudio", "Cannot restore active audio route ($reason)", e)
            emitErrorWithCode("audio_route_changed", "播放设备恢复失败，请暂停后重试")
            false
        }
    }

    /**
     * Hops to the main thread, then emits only while observation is on and the key changed.
     * Example: media volume 7 of 15 on Speaker gives key "3|7|15|Speaker|false".
     */
    internal fun refreshSystemVolume() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            systemVolumeHandler.post { refreshSystemVolume() }
            return
        }
        if (!systemVolumeObserving) return
        val reading = try {
            readSystemVolume()
        } catch (e: Exception) {
            Log.w("SimulAudio", "reading system volume failed", e)
            return
        }
        if (reading.key == systemVolumeKey) return
        systemVolumeKey = reading.key
        val context = reactApplicationContext
        if (context.hasActiveReactInstance() && listenerCount.get() > 0) {
            try {
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("SimulAudioSystemVolume", systemVolumeMap(reading))
            } catch (e: Exception) {
                Log.w("SimulAudio", "emit SimulAudioSystemVolume failed", e)
            }
        }
    }

  /**
   * Watches device changes and, on API 31+, communication-device changes to keep the volume
   * reading current, then starts the mirror on the UI thread.
   */
  private fun registerCallVolumeCallbacks() {
    val am = audioManager()
    try {
      am.registerAudioDeviceCallback(holdDeviceCallback, routeHandler)
    } catch (e: Exception) {
      Log.w(TAG, "hold device callback failed", e)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && holdCommListener == null) {
      val listener = AudioManager.OnCommunicationDeviceChangedListener { refreshSystemVolume() }
      try {
        am.addOnCommunicationDeviceChangedListener(controlExecutor, listener)
        holdCommListener = listener
      } catch (e: Exception) {
        Log.w(TAG, "hold communication listener failed", e)
      }
    }
    UiThreadUtil.runOnUiThread { startMediaMirror() }
  }

  /**
   * The default token is the current wait's, or null outside a wait. A listener already bound to
   * that token is kept; otherwise the old listener is replaced.
   */
  private fun registerCommDeviceListener(
      am: AudioManager,
      token: Long? =
          synchronized(btWaitLock) { if (btWaitEpoch.isWaiting) btWaitToken else null },
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    if (commDeviceListener != null && commDeviceWaitToken == token) return
    (commDeviceListener as? AudioManager.OnCommunicationDeviceChangedListener)
        ?.let { am.removeOnCommunicationDeviceChangedListener(it) }
    commDeviceListener = null
    // Captures the session's epoch, so callbacks after restoreAudioEnvironment are ignored.
    val epoch = routeEpochToken
    val listener =
        AudioManager.OnCommunicationDeviceChangedListener { device ->
          if (routeEpoch.isCurrent(epoch)) onCommunicationDeviceChanged(device, token)
        }
    try {
      am.addOnCommunicationDeviceChangedListener(controlExecutor, listener)
      commDeviceListener = listener
      commDeviceWaitToken = token
    } catch (e: Exception) {
      Log.w(TAG, "registering communication device listener failed", e)
    }
  }

  private fun registerDeviceCallback() {
    if (deviceCallbackRegistered) return
    val am = audioManager()
    am.registerAudioDeviceCallback(deviceCallback, routeHandler)
    deviceCallbackRegistered = true
  }

  private fun registerModeListener(am: AudioManager) {
    // Only API 31+ offers mode listeners, and one is added only while the session owns the
    // environment and none is registered yet.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !ownsAudioEnvironment || modeListener != null) {
      return
    }
    val epoch = routeEpochToken
    // A mode other than the ones this module sets means the owned route was taken away.
    val listener =
        AudioManager.OnModeChangedListener { mode ->
          if (routeEpoch.isCurrent(epoch) &&
              stateMachine.state == AudioSessionState.RUNNING &&
              ownsAudioEnvironment &&
              mode != AudioManager.MODE_IN_CALL &&
              mode != (if (isVoiceCallMode()) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL)) {
            recoverOwnedAudioEnvironment("audio_mode_changed")
          }
        }
    try {
      am.addOnModeChangedListener(controlExecutor, listener)
      modeListener = listener
    } catch (e: Exception) {
      Log.w(TAG, "registering mode listener failed", e)
    }
  }

  /**
   * Registered once per session; unregisterNoisyReceiver clears the flag at stop or on a failed
   * start.
   */
  private fun registerNoisyReceiver() {
    if (noisyReceiverRegistered) return
    try {
      reactApplicationContext.registerReceiver(
          noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
      noisyReceiverRegistered = true
    } catch (e: Exception) {
      Log.w(TAG, "registering BECOMING_NOISY receiver failed", e)
    }
  }

  /**
   * Used pre-S from beginBluetoothWait. Only one receiver exists at a time, and
   * clearBluetoothWaitCallbacks removes it before a new wait registers.
   */
  private fun registerScoReceiver(epoch: Long) {
    if (scoReceiver != null) return
    // The receiver finishes the Bluetooth wait of this token once SCO audio is connected.
    val receiver = ScoReceiver(this, epoch)
    try {
      reactApplicationContext.registerReceiver(
          receiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
      scoReceiver = receiver
    } catch (e: Exception) {
      Log.w(TAG, "registering SCO state receiver failed", e)
    }
  }

  /**
   * The record is released under recordLock, then the effects bound to it are released.
   */
  private fun releaseCapture() {
    synchronized(recordLock) {
      try {
        audioRecord?.release()
      } catch (e: Exception) {
        Log.w(TAG, "AudioRecord.release failed", e)
      }
      audioRecord = null
    }
    releaseEffects()
  }

  private fun releaseEffects() {
    try { aec?.release() } catch (_: Exception) {}
    aec = null
    try { noiseSuppressor?.release() } catch (_: Exception) {}
    noiseSuppressor = null
  }

  /**
   * Clears the fields at once on the calling thread, then ends the lease on the UI thread.
   */
  private fun releaseNativeVolumeKeys() {
    val owner = nativeVolumeOwner ?: return
    nativeVolumeOwner = null
    nativeVolumeStream = null
    UiThreadUtil.runOnUiThread {
      volumeOwners.remove(owner)
      volumeControls.end(owner)
      refreshSystemVolume()
    }
  }

  private fun releaseTrack(track: AudioTrack) {
    // Let data queued before stopFile drain instead of truncating it.
    // This bound preserves responsive cleanup if the device stops advancing.
    val generation = playbackGeneration.get()
    try {
      val deadline = SystemClock.elapsedRealtime() + TRACK_DRAIN_TIMEOUT_MS
      var lastHead = -1
      // The loop ends when the head stops moving between 20 ms polls (drained or stalled), at the
      // 500 ms deadline, or when a clear bumps the generation, so cleared audio is cut at once.
      while (SystemClock.elapsedRealtime() < deadline && generation == playbackGeneration.get()) {
        val head = synchronized(playbackTrackLock) { track.playbackHeadPosition }
        if (head == lastHead) break
        lastHead = head
        Thread.sleep(20L)
      }
    } catch (error: Exception) {
      if (error is InterruptedException) Thread.currentThread().interrupt()
    }
    // Stop and release happen under the lock, so the clock thread never queries a released track.
    synchronized(playbackTrackLock) {
      if (activePlaybackTrack === track) activePlaybackTrack = null
      try { track.stop() } catch (_: Exception) {}
      try { track.release() } catch (_: Exception) {}
    }
  }

  /**
   * Each request begins a new focus epoch, which silences the previous request's listener. It asks
   * for transient gain with the playback attributes; pre-O it asks on the stream that matches the
   * usage.
   */
  private fun requestAudioFocus(am: AudioManager): Boolean {
    val listener = focusListener(focusEpoch.begin())
    activeFocusListener = listener
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(playbackAttributes())
          .setOnAudioFocusChangeListener(listener)
          .build()
      focusRequest = request
      am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } else {
      @Suppress("DEPRECATION")
      val stream =
          when (playbackUsage()) {
            AudioAttributes.USAGE_VOICE_COMMUNICATION -> AudioManager.STREAM_VOICE_CALL
            else -> AudioManager.STREAM_MUSIC
          }
      @Suppress("DEPRECATION")
      am.requestAudioFocus(listener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) ==
          AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }
  }

  // Handles only the result of the module's own microphone permission request (code 5601).
  @Suppress("UNUSED_PARAMETER")
  internal fun onPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
    if (requestCode != REQUEST_RECORD_AUDIO) return false
    // An empty result array, as from a cancelled request, resolves false.
    resolvePendingPermissionPromises(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    return true
  }

  /**
   * Copies and clears the list under the lock, then resolves outside it.
   */
  private fun resolvePendingPermissionPromises(granted: Boolean) {
    val waiting =
        synchronized(permissionLock) {
          pendingPermissionPromises.toList().also { pendingPermissionPromises.clear() }
        }
    waiting.forEach { it.resolve(granted) }
  }

  /**
   * Both epochs are invalidated first, so no callback acts during teardown; the rest runs only
   * while the module still owns the environment. The mode is restored only if it is still the
   * session's own mode, so a mode someone else set is left in place.
   */
  private fun restoreAudioEnvironment(am: AudioManager) {
    focusEpoch.invalidate()
    routeEpoch.invalidate()
    if (!ownsAudioEnvironment) return
    ownsAudioEnvironment = false
    abortBluetoothWait()
    unregisterCommDeviceListener(am)
    openRouteGate()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (appliedCommunicationDevice) {
          am.clearCommunicationDevice()
          appliedCommunicationDevice = false
        }
      } else {
        stopBluetoothScoIfStarted(am)
        if (routeStateSaved) {
          @Suppress("DEPRECATION")
          am.isSpeakerphoneOn = previousSpeakerphoneOn
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "restoring playback route failed", e)
    }
    routeStateSaved = false
    // Focus is abandoned with whatever requested it: the request object from O on, the listener
    // before.
    if (hasAudioFocus || focusRequest != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        focusRequest?.let { am.abandonAudioFocusRequest(it) }
      } else {
        @Suppress("DEPRECATION") activeFocusListener?.let { am.abandonAudioFocus(it) }
      }
    }
    focusRequest = null
    activeFocusListener = null
    hasAudioFocus = false
    try {
      if (am.mode == (if (isVoiceCallMode()) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL)) {
        am.mode = previousAudioMode
      }
    } catch (e: Exception) {
      Log.w(TAG, "restoring audio mode failed", e)
    }
  }

  /**
   * Resume succeeds only when the owned environment can be recovered first.
   */
  internal fun resumeCaptureNow(promise: Promise) {
    if (stateMachine.state == AudioSessionState.RUNNING && recoverOwnedAudioEnvironment("resume")) {
      // while focus is lost, clear only the remembered pause so capture resumes when focus returns
      if (focusInterrupted) {
        pausedBeforeFocusLoss = false
      } else {
        capturePaused.set(false)
      }
      Log.i(TAG, "capture resumed")
      promise.resolve(true)
    } else {
      promise.resolve(false)
    }
  }

  /** The selectable microphones and the one in use (while idle, the one the system would take). */
  internal fun resolveAudioInputs(promise: Promise) {
    try {
      val inputs = selectableInputs()
      val current =
          if (stateMachine.state == AudioSessionState.RUNNING) actualInputId()
          else idleInputDevice(inputs)?.let(::inputIdentifier) ?: "system"
      promise.resolve(Arguments.createMap().apply {
        putArray("inputs", Arguments.createArray().apply { inputs.forEach { pushMap(routeInputMap(it)) } })
        putString("currentInputId", current)
      })
    } catch (e: Exception) {
      promise.reject("audio_route_failed", e.message)
    }
  }

  /** The output route in use (while idle, the one the system would take) and the outputs present. */
  internal fun resolveAudioRoute(promise: Promise) {
    try {
      val am = audioManager()
      val route =
          if (stateMachine.state == AudioSessionState.RUNNING) currentRouteName(am)
          else idleOutputDevice(am)?.let { routeNameForDeviceType(it.type) } ?: "Unknown"
      // Lists only kinds the app can name: Bluetooth, wired, speaker and earpiece.
      val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter {
        isBluetoothOutputType(it.type) || isWiredOutputType(it.type) ||
            it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
      }
      promise.resolve(Arguments.createMap().apply {
        putString("route", route)
        putString("outputRoute", outputRouteForRouteName(route))
        putString("scoState", scoState)
        putArray("outputs", Arguments.createArray().apply { outputs.forEach { pushMap(routeOutputMap(it)) } })
      })
    } catch (e: Exception) {
      promise.reject("audio_route_failed", e.message)
    }
  }

  /**
   * id is the value setAudioDevices and startWithOptions accept as inputDeviceId.
   */
  private fun routeInputMap(info: AudioDeviceInfo): WritableMap {
    val map = Arguments.createMap()
    map.putString("id", inputIdentifier(info))
    map.putString("type", inputTypeName(info.type))
    map.putString("label", if (info.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) "内置麦克风" else inputTypeLabel(info))
    map.putString("name", info.productName.toString())
    return map
  }

  /**
   * Unnamed types keep their number as "Other(n)", which SystemVolumeReading counts as the phone.
   */
  private fun routeNameForDeviceType(type: Int): String =
      when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WiredHeadset"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WiredHeadphones"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BluetoothSco"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BluetoothA2dp"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "UsbDevice"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "UsbHeadset"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "BleHeadset"
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BleSpeaker"
        else -> "Other($type)"
      }

  /**
   * id is the numeric device id, the value used as mediaOutputDeviceId.
   */
  private fun routeOutputMap(info: AudioDeviceInfo): WritableMap {
    val map = Arguments.createMap()
    val routeName = routeNameForDeviceType(info.type)
    map.putString("id", info.id.toString())
    map.putString("type", routeName)
    map.putString(
        "label",
        when (info.type) {
          AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "听筒"
          AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "手机扬声器"
          AudioDeviceInfo.TYPE_WIRED_HEADSET,
          AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "有线耳机"
          AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
          AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
          AudioDeviceInfo.TYPE_BLE_HEADSET -> "蓝牙耳机"
          AudioDeviceInfo.TYPE_BLE_SPEAKER -> "蓝牙音箱"
          AudioDeviceInfo.TYPE_USB_DEVICE,
          AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 音频设备"
          else -> routeName
        },
    )
    map.putString("name", info.productName.toString())
    return map
  }

  /**
   * Keeps at most one pending reassert and reposts only while the hold is applied and this API
   * level needs reasserts.
   */
  private fun scheduleHoldReassert() {
    routeHandler.removeCallbacks(holdReassert)
    if (speakerHold.applied && ConversationSpeakerHold.needsReassert(Build.VERSION.SDK_INT)) {
      routeHandler.postDelayed(holdReassert, ConversationSpeakerHold.REASSERT_INTERVAL_MS)
    }
  }

  /**
   * Limits inputs to the kinds the app can label and select.
   */
  private fun selectableInputs(): List<AudioDeviceInfo> =
      audioManager()
          .getDevices(AudioManager.GET_DEVICES_INPUTS)
          .filter {
            it.type in
                setOf(
                    AudioDeviceInfo.TYPE_BUILTIN_MIC,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_USB_DEVICE,
                    AudioDeviceInfo.TYPE_USB_ACCESSORY,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_LINE_ANALOG,
                    AudioDeviceInfo.TYPE_LINE_DIGITAL,
                    AudioDeviceInfo.TYPE_AUX_LINE,
                )
          }

  /**
   * Null for "system" or for an id that is no longer present; callers treat null as the default
   * device.
   */
  internal fun selectedInput(): AudioDeviceInfo? =
      selectableInputs().firstOrNull { input ->
        if (preferredInputId == "built-in") {
          input.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
        } else {
          input.id.toString() == preferredInputId
        }
      }

  /**
   * Accepts the id only for a Bluetooth media, wired or speaker output, so an earpiece or SCO id
   * gives null.
   */
  private fun selectedMediaOutput(): AudioDeviceInfo? {
    return audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
      it.id.toString() == mediaOutputDeviceId &&
          (isBluetoothMediaOutputType(it.type) ||
              isWiredOutputType(it.type) ||
              it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    }
  }

    /**
     * Switches microphone and output mid-session, then checks every 100 ms on the control thread
     * for up to 2.5 s until the platform reports both. On timeout or any failure the previous
     * choice is restored and the promise rejected. Refused while an independent output is active.
     */
    private fun applyAudioDevicesRequest(module: SimulAudioModule, promise: Promise, output: String, inputDeviceId: String?) {
        if (module.stateMachine.state != AudioSessionState.RUNNING) { promise.reject("audio_not_running", "请开始同传后切换设备"); return }
        if (module.mediaOutputDeviceId != null) { promise.reject("audio_restart_required", "请结束同传后更改手机收声与耳机播放设备"); return }
        val previousInput = module.preferredInputId
        val previousOutput = module.preferredOutput
        // A newer request or a stop bumps the generation, and this request's pending verification
        // then rejects as cancelled.
        val generation = ++module.deviceChangeGeneration
        fun restore() {
            module.preferredInputId = previousInput; module.preferredOutput = previousOutput
            module.audioRecord?.setPreferredDevice(module.selectedInput())
            synchronized(module.playbackTrackLock) { module.activePlaybackTrack?.setPreferredDevice(if (previousOutput == "speaker") module.speakerDevice() else null) }
            module.applyPlaybackRoute(module.audioManager(), "selection_restored")
        }
        try {
            // require and check failures throw into the catch below, which restores the previous
            // selection.
            require(output == "system" || output == "speaker")
            module.preferredInputId = inputDeviceId
            module.preferredOutput = output
            val selectedInput = module.selectedInput()
            require(inputDeviceId == "system" || selectedInput != null) { "所选麦克风已断开，请重新选择" }
            require(selectedInput == null || !module.isBluetoothInput(selectedInput) || module.isVoiceCallMode()) {
                "蓝牙麦克风需要通话模式，请结束同传后调整"
            }
            require(selectedInput == null || !module.isBluetoothInput(selectedInput) || output != "speaker") {
                "此蓝牙设备的麦克风和输出需要同时使用"
            }
            check(module.audioRecord?.setPreferredDevice(selectedInput) == true) { "设备不支持切换此麦克风" }
            synchronized(module.playbackTrackLock) {
                val track = module.activePlaybackTrack
                check(track == null || track.setPreferredDevice(if (output == "speaker") module.speakerDevice() else null)) {
                    "设备不支持切换此输出"
                }
            }
            module.applyPlaybackRoute(module.audioManager(), "selection_pending")
            // 2.5 s budget, with the first check 100 ms after routing.
            val deadline = SystemClock.elapsedRealtime() + 2500
            // Re-checks the routing until the selection is reached or the deadline passes.
            fun verify() {
                if (generation != module.deviceChangeGeneration || module.stateMachine.state != AudioSessionState.RUNNING) {
                    promise.reject("audio_selection_cancelled", "会话已结束，请重新选择")
                    return
                }
                val actualInput = module.audioRecord?.routedDevice
                val inputReached = inputDeviceId == "system" || (
                    actualInput != null && selectedInput != null &&
                    module.inputIdentifier(actualInput) == module.inputIdentifier(selectedInput)
                )
                val outputReached = output != "speaker" || module.currentRouteName(module.audioManager()) == "Speaker"
                if (inputReached && outputReached) {
                    module.emitRouteEvent(module.currentRouteName(module.audioManager()), "selection_applied", module.scoState)
                    promise.resolve(Arguments.createMap().apply {
                        putString("route", module.currentRouteName(module.audioManager()))
                        putString("inputDeviceId", module.actualInputId())
                        putString("outputDevice", if (module.currentRouteName(module.audioManager()) == "Speaker") "speaker" else "system")
                        putString("outputRoute", module.outputRouteForRouteName(module.currentRouteName(module.audioManager())))
                        putString("captureMode", module.captureModeName); putString("captureSource", module.captureSourceName)
                        putString("aec", module.aecMode); putString("ns", module.nsMode)
                    })
                } else if (SystemClock.elapsedRealtime() < deadline) {
                    // Each retry goes through the main looper back to the control thread; if the
                    // executor is gone the promise is rejected instead of left pending.
                    module.routeHandler.postDelayed({
                        if (!module.submitControl { verify() }) promise.reject("simulaudio_invalidated", "module is shutting down")
                    }, 100)
                } else {
                    restore()
                    promise.reject("audio_route_unavailable", "系统未能切换到所选设备，已恢复原设置")
                }
            }
            module.routeHandler.postDelayed({
                if (!module.submitControl { verify() }) promise.reject("simulaudio_invalidated", "module is shutting down")
            }, 100)
        } catch (error: Exception) {
            restore()
            promise.reject("audio_route_failed", error.message)
        }
    }

    /**
     * Example: volume 1.4 for "phone" stores and resolves 1.0; the live track changes only if the
     * phone gain is the active one.
     */
    private fun setPlaybackGainAction(volume: Double, scope: String, module: SimulAudioModule, promise: Promise) {
        try {
            val gain = volume.coerceIn(0.0, 1.0).toFloat()
            if (scope == "phone") module.phonePlaybackGain = gain else module.headsetPlaybackGain = gain
            synchronized(module.playbackTrackLock) { module.activePlaybackTrack?.setVolume(module.activePlaybackGain()) }
            promise.resolve(gain.toDouble())
        } catch (error: Exception) { promise.reject("volume_failed", error) }
    }

    /**
     * The export runs on the calling thread; the share is posted to the main thread with the
     * ticket, so shareExportedAudio can refuse an invalidated request.
     */
    internal fun shareAudioFileAction(module: SimulAudioModule, requestId: String, ticket: Long, destination: String, promise: Promise) {
        try {
            val file = module.audioCache.export(requestId, ticket, destination)
            module.mainHandler.post(SurfaceRunnable(ticket, module, file, promise))
        } catch (error: Exception) { promise.reject("audio_share_failed", error.message) }
    }

    /**
     * Example: no headset and preferredOutput "system" gives true; a wired or Bluetooth output
     * present gives false; any independent output gives false.
     */
    private fun shouldPreferSpeaker(): Boolean {
        if (mediaOutputDeviceId != null) return false
        if (preferredOutput == "speaker") return true
        val outputs = audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val externalOutput = outputs.any { isBluetoothOutputType(it.type) || isWiredOutputType(it.type) }
        return !externalOutput
    }

    internal fun speakerDevice(): AudioDeviceInfo? = audioManager()
        .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

    /**
     * Gathers what the hold decides on: resumed activity, idle session not owning the environment,
     * speaker availability (as a communication device on API 31+), any external output, any
     * Bluetooth communication device.
     */
    private fun speakerHoldConditions(): SpeakerHoldConditions {
        val manager = audioManager()
        val outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val speakerAvailable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.availableCommunicationDevices.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        } else {
            outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        }
        return SpeakerHoldConditions(
            reactApplicationContext.lifecycleState == LifecycleState.RESUMED,
            stateMachine.state == AudioSessionState.IDLE && !ownsAudioEnvironment,
            speakerAvailable,
            outputs.any { isExternalOutputType(it.type) },
            hasBluetoothCommunicationDevice(manager),
        )
    }

    /**
     * Resets every device choice to the system default and turns off independent and dual output,
     * then starts in voice-call mode with both effects requested.
     */
    private fun startAction(module: SimulAudioModule, latencyMode: Double, promise: Promise) {
        module.preferredInputId = "system"
        module.preferredOutput = "system"
        module.mediaOutputDeviceId = null
        module.dualOutputMode = null
        module.dualLanguages = emptyList()
        module.mediaRouteFailed = false
        module.startInternal(latencyMode, true, true, "voice-call", promise)
    }

    /**
     * Starts the microphone service only when the contract allows it for the running state and a
     * resumed activity, and then also starts the keep-alive task. Otherwise the session goes on
     * without it, and a later resume retries.
     */
    private fun startForegroundServiceIfEligible() {
        val running = stateMachine.state == AudioSessionState.RUNNING
        val uiActivityExists = reactApplicationContext.hasCurrentActivity() &&
            reactApplicationContext.lifecycleState == LifecycleState.RESUMED
        if (!SimulAudioFgsContract.shouldStartForegroundService(running, uiActivityExists)) {
            Log.w("SimulAudio", "not starting mic FGS (running=$running hasCurrentActivity=$uiActivityExists) — keeping M1a in-process behavior")
            return
        }
        val context = reactApplicationContext
        try {
            SimulAudioForegroundService.start(context)
            fgsStarted.set(true)
            startJsKeepAlive()
        } catch (error: Exception) {
            // A throw here should be visible, not fatal.
            Log.w("SimulAudio", "starting foreground service failed — continuing without FGS", error)
        }
    }

  /**
   * The started record together with the rate and source that worked.
   */
  class ProbeResult(
    val record: AudioRecord,
    val sampleRate: Int,
    val source: Int,
  )

  /**
   * Control-thread start. It checks permission and state, takes over mode and focus, binds volume
   * keys, probes a record, attaches effects, resets playback state and verifies independent
   * routing, then starts the three worker threads and applies routing. An exception unwinds back
   * to IDLE and rejects.
   */
  private fun startInternal(
    playbackRate: Double,
    attachNoiseSuppressor: Boolean,
    attachEchoCancel: Boolean,
    captureMode: String?,
    promise: Promise,
  ) {
    /**
     * A second start while running resolves null rather than a route map.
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
    if (!stateMachine.tryTransition(AudioSessionState.STARTING)) {
      promise.reject("simulaudio_state", "cannot start from ${stateMachine.state}")
      return
    }
    /**
     * History file playback is stopped before the session takes the audio.
     */
    historyPlayer.stop()
    val manager = audioManager()
    verifiedMediaRouteName = null
    try {
      // Independent mode needs an explicit, connected microphone and a connected output up front.
      if (mediaOutputDeviceId != null) {
        if (preferredInputId == "system" || selectedInput() == null) {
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
      // Once the session owns the route, hold reasserts stop.
      routeHandler.removeCallbacks(holdReassert)

      // The mode is saved before it is changed, and restore puts it back only if it is still the
      // session's mode.
      previousAudioMode = manager.mode
      ownsAudioEnvironment = true
      // A fresh route epoch makes listeners from an earlier session ignore their callbacks.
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

      synchronized(recordLock) {
        audioRecord = capture.record
        captureRate = capture.sampleRate
      }
      val record = capture.record
      if (!record.setPreferredDevice(selectedInput())) {
        throw IllegalStateException("麦克风设备选择失败，请重新连接后重试")
      }
      attachEffects(record.audioSessionId, capture.source)
      // Reset output clock only after AudioRecord succeeds — if no-input we return above.
      fallbackPlaybackRate = if (playbackRate > 0.0) playbackRate.toInt() else DEFAULT_PLAYBACK_RATE
      // Leftover chunks, clock state, error counters and first-chunk markers from an earlier
      // session are cleared.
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
      // The probe already started the record; this restarts it only if it is no longer recording.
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
            // The verification track is always torn down; the writer creates its own track for
            // real audio.
            verification.pause()
            verification.flush()
            verification.release()
          }
        }
      }

      // The flags are set before the threads start, so the loops do not exit on their first check.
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
      // RUNNING comes after the threads start; offerPlayback drops chunks until then.
      stateMachine.tryTransition(AudioSessionState.RUNNING)
      registerModeListener(manager)
      // The first routing runs after RUNNING, so its route event carries the capture details.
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
      // Unwinds the parts that may have been set up: dual playback, worker flags, the record,
      // receivers and listeners, the environment, then IDLE and the hold.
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
    // Missing keys fall back to input "system", output "system" unless exactly "speaker", and no
    // independent or dual output; null language entries are skipped.
    preferredInputId = options?.takeIf { it.hasKey("inputDeviceId") }?.getString("inputDeviceId") ?: "system"
    val outputDevice = options?.takeIf { it.hasKey("outputDevice") }?.getString("outputDevice")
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
    mediaRouteFailed = false
    startInternal(playbackRate, attachNoiseSuppressor, attachEchoCancel, captureMode, promise)
  }

  internal fun stopOnControl(promise: Promise) {
    stopInternal(promise)
  }

  private fun resolveStopFile(promise: Promise) {
    promise.resolve(null)
  }

  /**
   * The keep-alive stop is posted every time, even when the service never started.
   */
  internal fun stopForegroundService() {
    stopJsKeepAlive()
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
  private fun startJsKeepAlive(): Boolean = UiThreadUtil.runOnUiThread(ModuleActionRunnable(this, 1))

  /** Runs on the UI thread, posted by startJsKeepAlive as ModuleActionRunnable's mode 1. */
  internal fun startJsKeepAliveNow() {
    // Only one keep-alive task is held at a time.
    if (jsKeepAliveTask != null) {
      return
    }
    // A timeout of 0 in the task config means the task has no time limit.
    try {
      val taskContext = HeadlessJsTaskContext.getInstance(reactApplicationContext)
      // Started while the app is in the foreground, so the task must be allowed there.
      val taskConfig = HeadlessJsTaskConfig(JS_KEEP_ALIVE_TASK, Arguments.createMap(), 0, true)
      // startTask is called while holding the task context's monitor.
      val taskId =
        synchronized(taskContext) {
          taskContext.startTask(taskConfig)
        }
      jsKeepAliveTask = taskId
    } catch (e: Exception) {
      Log.w("SimulAudio", "starting JS keep-alive failed", e)
    }
  }

  /**
   * Registers the volume-change receiver while call volume is active and takes the current media
   * volume as the baseline.
   */
  internal fun startMediaMirror() {
    if (!callVolumeActive || mediaMirrorRegistered) {
      return
    }
    try {
      val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.registerReceiver(
          reactApplicationContext,
          mediaMirrorReceiver,
          filter,
          ContextCompat.RECEIVER_NOT_EXPORTED,
        )
      } else {
        reactApplicationContext.registerReceiver(mediaMirrorReceiver, filter)
      }
      mediaMirrorRegistered = true
    } catch (e: Exception) {
      Log.w("SimulAudio", "registering media volume mirror failed", e)
      return
    }
    // The mirror is reset before the baseline, so indices from an earlier activation are not
    // compared against.
    mediaMirror.reset()
    mediaMirror.baseline(audioManager().getStreamVolume(AudioManager.STREAM_MUSIC))
  }

  /**
   * The flag is cleared before the calls, so a stop that throws is not tried again.
   */
  private fun stopBluetoothScoIfStarted(manager: AudioManager) {
    if (!startedBluetoothSco) {
      return
    }
    startedBluetoothSco = false
    try {
      manager.stopBluetoothSco()
      manager.isBluetoothScoOn = false
    } catch (e: Exception) {
      Log.w("SimulAudio", "stopping Bluetooth SCO failed", e)
    }
  }

    /**
     * Control-thread stop. It stops the service, flags the workers off, stops the record, joins
     * each worker for up to 1.5 s, releases capture, clears playback, drops listeners, restores
     * the environment and returns to IDLE.
     */
    internal fun stopInternal(promise: Promise?) {
        // Volume keys are released even when already idle; an idle stop then just resolves.
        releaseNativeVolumeKeys()
        verifiedMediaRouteName = null
        if (stateMachine.state == AudioSessionState.IDLE) { promise?.resolve(null); return }
        stateMachine.tryTransition(AudioSessionState.STOPPING)
    stopForegroundService()
    dualPlayback?.close()
    dualPlayback = null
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
        // Bumps the device-change generation, so a pending setAudioDevices verification rejects as
        // cancelled.
        deviceChangeGeneration++
        val stoppedManager = audioManager()
        unregisterCommDeviceListener(stoppedManager)
        restoreAudioEnvironment(stoppedManager)
        stateMachine.tryTransition(AudioSessionState.IDLE)
        reconcileSpeakerHold()
        promise?.resolve(null)
  }

    private fun stopJsKeepAlive(): Boolean {
        return UiThreadUtil.runOnUiThread(ModuleActionRunnable(this, 2))
    }

    /** Runs on the UI thread, posted by stopJsKeepAlive as ModuleActionRunnable's mode 2. */
    internal fun stopJsKeepAliveNow() {
        // The task is finished only if the context still reports it running.
        jsKeepAliveTask?.let { task ->
            jsKeepAliveTask = null
            val taskContext = HeadlessJsTaskContext.getInstance(reactApplicationContext)
            if (taskContext.isTaskRunning(task)) taskContext.finishTask(task)
        }
    }

  /**
   * Returns early if call volume was turned back on before this ran; otherwise it unregisters,
   * resets the mirror and re-applies its mute state.
   */
  internal fun stopMediaMirror() {
    if (callVolumeActive) return
    if (mediaMirrorRegistered) {
      mediaMirrorRegistered = false
      try { reactApplicationContext.unregisterReceiver(mediaMirrorReceiver) } catch (_: Exception) {}
    }
    mediaMirror.reset()
    applyMirrorMute()
  }

  /**
   * Returns false once controlExecutor is shut down; callers then reject, resolve or run the
   * action inline.
   */
  internal fun submitControl(action: () -> Unit): Boolean = try {
    controlExecutor.execute { action() }
    true
  } catch (_: RejectedExecutionException) {
    false
  }

  /**
   * For the voice-call stream on API 31+ the communication device names the route; otherwise the
   * general route name is used.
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

  /**
   * Example: index 7 of max 15 gives volume about 0.467, with output "phone" for route "Speaker".
   */
  private fun systemVolumeMap(reading: SystemVolumeReading): WritableMap = Arguments.createMap().apply {
    putDouble("volume", reading.volume)
    putString("route", reading.route)
    putString("output", reading.output)
    putString(
      "stream",
      if (reading.stream == AudioManager.STREAM_VOICE_CALL) "communication" else "media",
    )
  }

  /**
   * Also stops hold reasserts and stops the mirror on the UI thread, where stopMediaMirror returns
   * early if call volume was turned back on meanwhile.
   */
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

  /**
   * Removes the mode listener too, so both route listeners end together.
   */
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
   * True when no track exists; otherwise the platform's answer for the independent output, the
   * speaker, or null to follow the system.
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
    // Example: at 24000 Hz each write is 480 samples, 960 bytes of zeros, giving about 75 tries in
    // the 1.5 s budget.
    val chunkBytes = maxOf(sampleRate / 50, 1) * 2
    val silence = ByteArray(chunkBytes)
    val deadline = SystemClock.elapsedRealtime() + 1500
    track.play()
    while (SystemClock.elapsedRealtime() < deadline) {
      if (track.write(silence, 0, chunkBytes, AudioTrack.WRITE_NON_BLOCKING) < 0) return false
      val routedDevice = track.routedDevice
      // The route is accepted only if the microphone also stayed on the chosen input.
      if (routedDevice != null && routedDevice.id == output.id && actualInputId() == preferredInputId) {
        verifiedMediaRouteName = routeNameForDeviceType(output.type)
        Log.i(
          "SimulAudio",
          "Independent media route verified: input=" + preferredInputId + " output=" + output.id + " type=" + output.type,
        )
        // pause, flush, stop and play discard the queued silence and leave the track playing for
        // real audio.
        track.pause()
        track.flush()
        track.stop()
        track.play()
        return true
      }
      Thread.sleep(20L)
    }
    return false
  }

  /**
   * Null without a current activity; the leases then have no target.
   */
  internal fun volumeTarget(): VolumeControlTarget? {
    val currentActivity = reactApplicationContext.currentActivity ?: return null
    val reference = WeakReference<Activity?>(currentActivity)
    return VolumeTarget(currentActivity, reference)
  }

    @ReactMethod fun getAudioInputs(promise: Promise) { if (!submitControl { resolveAudioInputs(promise) }) promise.reject("simulaudio_invalidated", "module is shutting down") }
  @ReactMethod fun getAudioRoute(promise: Promise) {
        val submitted = submitControl { resolveAudioRoute(promise) }
        if (!submitted) promise.reject("simulaudio_invalidated", "module is shutting down")
    }
  /**
   * Counts subscriptions for every event name alike.
   */
  @ReactMethod fun addListener(eventName: String) { listenerCount.incrementAndGet() }

@ReactMethod
    fun checkIndependentRoutes(returnToPreviousRoute: Boolean, promise: Promise) {
        if (!submitControl { checkIndependentRoutesNow(returnToPreviousRoute, promise) }) promise.reject("simulaudio_invalidated", "module is shutting down")
    }

    /**
     * The ticket is taken on the calling thread before queuing, so an invalidate between request
     * and write refuses the install. A path from claim is resolved at once; otherwise the decoded
     * bytes are installed if still current, and the promise rejects as evicted if not.
     */
    @ReactMethod
    fun cacheAudioFile(name: String, base64: String, promise: Promise) {
        val generation = audioCache.ticket()

        historyExecutor.execute {
            try {
                audioCache.claim(name)?.let { promise.resolve(it); return@execute }
                audioCache.installIfCurrent(name, Base64.decode(base64, Base64.DEFAULT), generation)?.let { promise.resolve(it); return@execute }
                promise.reject("cache_evicted", "The audio reference expired before caching finished")
            } catch (error: Exception) {
                promise.reject("cache_failed", error.message, error)
            }
        }
    }

    /**
     * An empty key skips the delete but still resolves.
     */
    @ReactMethod
    fun deleteGuestHistoryAudio(key: String, promise: Promise) {
        historyExecutor.execute {
            try {
                key.takeIf { it.isNotEmpty() }?.let(guestHistoryAudio::delete)
                promise.resolve(null)
            } catch (error: Exception) {
                promise.reject("cache_failed", error.message, error)
            }
        }
    }

    /**
     * Invalidates the ticket and stops file playback on the calling thread, then clears the files
     * on the history thread.
     */
    @ReactMethod
    fun clearHistoryAudioCache(prefix: String, promise: Promise) {
        audioCache.invalidate()
        historyPlayer.stop()
        historyExecutor.execute {
            try { audioCache.clear(prefix); promise.resolve(null) }
            catch (error: Exception) { promise.reject("cache_failed", error.message, error) }
        }
    }

  /**
   * Only "media" and "communication" streams, with a non-blank owner, are accepted.
   */
  @ReactMethod fun beginAudioVolumeControl(ownerId: String, stream: String, promise: Promise) {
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
      beginAudioVolumeControlNow(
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
    if (!submitControl { activateConversationCallVolume(promise, ownerId) }) {
      promise.reject("audio_unavailable", "Audio module unavailable")
    }
  }

    /**
     * Bumping the generation under the lock makes queued, polled and half-written chunks stale
     * together. The track is flushed and restarted only while playback runs, and the clock is
     * reset.
     */
    @ReactMethod fun clearPlaybackQueue() { dualPlayback?.clear()
      synchronized(playbackTrackLock) {
        playbackGeneration.incrementAndGet()
        playbackQueue.clear()
        activePlaybackTrack?.let {
          try {
            it.pause()
            it.flush()
            if (playbackRunning.get()) it.play()
          } catch (_: IllegalStateException) {
          }
        }
        playbackClock.reset()
      }
    }

    /**
     * Without dual playback, clearing one language clears everything.
     */
    @ReactMethod fun clearPlaybackLanguage(language: String) { dualPlayback?.clear(language) ?: clearPlaybackQueue() }

    /**
     * A null config turns conversation playback off; both "top" and "bottom" maps are required
     * otherwise.
     */
    @ReactMethod fun configureConversationPlayback(config: ReadableMap?, promise: Promise) {
        val settings = try {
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
        if (!submitControl { applyConversationPlayback(settings, promise) }) {
            promise.reject("audio_unavailable", "Audio module unavailable")
        }
    }

    /**
     * Missing options give the fallback rate and empty ids, and empty ids suppress playback
     * events.
     */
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

  /**
   * Resolves even when the module is shutting down.
   */
  @ReactMethod fun endConversationCallVolume(ownerId: String, promise: Promise) {
    if (!submitControl { deactivateConversationCallVolume(ownerId, promise) }) {
      promise.resolve(null)
    }
  }

    /**
     * Closes the clock's tail under the same lock the writer and clock threads use.
     */
    @ReactMethod fun flushPlayback() { synchronized(playbackTrackLock) { playbackClock.closeTail() } }

  /**
   * preferredLanguages is the device locale list split into tags, in preference order.
   */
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

    override fun getName(): String = "SimulAudio"

    /**
     * Any failure resolves "undetermined"; otherwise the mapper combines granted, ever-requested
     * and rationale flags.
     */
    @ReactMethod
    fun getPermissionStatus(promise: Promise) {
        try {
            val hasPermission = hasRecordPermission()
            val wasRequested = prefs.getBoolean(PREF_HAS_REQUESTED_RECORD, false)
            // shouldShowRequestPermissionRationale 只在 Activity 可用时有效；
            // 未附着 Activity 时视为 false。
            val shouldShowRationale = reactContext.currentActivity
                ?.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                ?: false
            promise.resolve(PermissionStateMapper.INSTANCE.map(hasPermission, wasRequested, shouldShowRationale))
        } catch (_: Exception) {
            promise.resolve("undetermined")
        }
    }

    /**
     * Concurrent calls join the pending list, and only the first launches the system dialog. The
     * saved flag records that a request was made, which getPermissionStatus passes to its mapper.
     */
    @ReactMethod
    fun requestPermission(promise: Promise) {
        if (hasRecordPermission()) {
            promise.resolve(true)
            return
        }
        val activity = reactContext.currentActivity
        if (activity !is PermissionAwareActivity) {
            Log.w(TAG, "requestPermission: no PermissionAwareActivity attached")
            promise.resolve(false)
            return
        }
        synchronized(permissionLock) {
            pendingPermissionPromises.add(promise)
            if (pendingPermissionPromises.size > 1) return
        }
        prefs.edit().putBoolean(PREF_HAS_REQUESTED_RECORD, true).apply()
        try {
            activity.requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_RECORD_AUDIO,
                PermissionListener { requestCode, _, _ ->
                    if (requestCode == REQUEST_RECORD_AUDIO) {
                        // Resolves with a fresh permission check instead of reading the grant
                        // array.
                        resolvePendingPermissionPromises(hasRecordPermission())
                    }
                    requestCode == REQUEST_RECORD_AUDIO
                }
            )
        } catch (error: Exception) {
            Log.w(TAG, "requestPermissions failed", error)
            resolvePendingPermissionPromises(false)
        }
    }

    @ReactMethod
    fun getSystemVolume(promise: Promise) {
        UiThreadUtil.runOnUiThread { readSystemVolume(promise) }
    }

    /**
     * Phone plus headset is reported possible when a speaker and a Bluetooth media or wired output
     * are present; headset stereo is always reported unsupported.
     */
    @ReactMethod
    fun getDualOutputCapabilities(promise: Promise) {
        val outputs = audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val supported = outputs.any {
            isBluetoothMediaOutputType(it.type) || isWiredOutputType(it.type)
        } && speakerDevice() != null
        promise.resolve(Arguments.createMap().apply {
            putMap("phone-headset", Arguments.createMap().apply {
                putBoolean("supported", supported)
                putString("reason", "开始时校验手机与耳机实际播放路由")
            })
            putMap("headset-stereo", Arguments.createMap().apply {
                putBoolean("supported", false)
            })
        })
    }

    @ReactMethod
    fun removeListeners(count: Double) {
        listenerCount.addAndGet(-count.toInt())
    }

    /**
     * Unhooks lifecycle and receivers, invalidates the cache, stops file playback and releases the
     * service hook, then shuts the control executor and waits up to 2 s for queued work.
     */
    override fun invalidate() {
        reactContext.removeLifecycleEventListener(this)
        UiThreadUtil.runOnUiThread { reactContext.unregisterReceiver(foregroundReceiver) }
        submitControl { stopForegroundService() }
        audioManager().unregisterAudioDeviceCallback(deviceCallback)
        audioCache.invalidate()
        historyPlayer.stop()
        verifiedMediaRouteName = null
        historyExecutor.shutdown()
        // Clears the static hook only while it still points at this module.
        if (SimulAudioForegroundService.stopRequestListener == foregroundStopHandler) {
            SimulAudioForegroundService.stopRequestListener = null
        }
        submitControl { stopForegroundService() }
        stopForegroundService()
        controlExecutor.shutdown()
        try {
            controlExecutor.awaitTermination(CONTROL_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        super.invalidate()
    }

    override fun onHostResume() {
        UiThreadUtil.runOnUiThread { ContextCompat.registerReceiver(
            reactContext,
            foregroundReceiver,
            IntentFilter("com.galvivo.STOP_FROM_NOTIFICATION"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        ) }
        submitControl { syncAudioFocusAfterActivityChange("onHostResume") }
    }

    override fun onHostPause() {
        submitControl { syncAudioFocusAfterActivityChange("onHostPause") }
    }

    override fun onHostDestroy() = Unit

    @ReactMethod
    fun start(durationSeconds: Double, promise: Promise) {
        if (!submitControl { startAction(this, durationSeconds, promise) }) {
            promise.reject("simulaudio_invalidated", "module is shutting down")
        }
    }

    /**
     * Any captureMode other than "recognition" becomes "voice-call", and both effects default to
     * on.
     */
    @ReactMethod
    fun startWithOptions(durationSeconds: Double, options: ReadableMap?, promise: Promise) {
        val noiseSuppressor = if (options != null && options.hasKey("noiseSuppressor")) options.getBoolean("noiseSuppressor") else true
        val echoCancel = if (options != null && options.hasKey("echoCancel")) options.getBoolean("echoCancel") else true
        val captureMode = if (options != null && options.hasKey("captureMode") && options.getString("captureMode") == "recognition") "recognition" else "voice-call"
        if (!submitControl {
                applyStartOptions(
                    options, durationSeconds,
                    noiseSuppressor, echoCancel, captureMode,
                    promise
                )
            }) {
            promise.reject("simulaudio_invalidated", "module is shutting down")
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        if (!submitControl { stopOnControl(promise) }) {
            promise.resolve(null)
        }
    }

    /**
     * Runs on the calling thread, not the control queue.
     */
    @ReactMethod
    fun pauseCapture(promise: Promise) {
        if (stateMachine.state != AudioSessionState.RUNNING) {
            promise.resolve(false)
            return
        }
        if (focusInterrupted) pausedBeforeFocusLoss = true else capturePaused.set(true)
        Log.i(TAG, "capture paused")
        promise.resolve(true)
    }

    @ReactMethod
    fun resumeCapture(promise: Promise) {
        if (!submitControl { resumeCaptureNow(promise) }) promise.resolve(false)
    }

    /**
     * Accepts 8 bytes to 1 MiB. The file name comes from the content hash, so identical images
     * reuse one file, and only the 8 most recently modified files are kept.
     */
    @ReactMethod
    fun shareImage(base64: String, promise: Promise) {
        try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            require(bytes.size in 8..1_048_576) {
                "二维码数据大小异常（${bytes.size} 字节）"
            }
            val directory = File(reactContext.cacheDir, "share-images").apply { mkdirs() }
            val file = File(directory, "Luna-share-%08x.png".format(bytes.contentHashCode()))
            file.writeBytes(bytes)
            directory.listFiles()
                ?.sortedByDescending { it.lastModified() }
                ?.drop(8)
                ?.forEach { it.delete() }
            val uri = FileProvider.getUriForFile(
                reactContext,
                "${reactContext.packageName}.apkupdater.fileprovider",
                file,
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            reactContext.startActivity(
                Intent.createChooser(intent, "保存或分享二维码").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            promise.resolve(Arguments.createMap().apply { putString("status", "presented") })
        } catch (error: Exception) {
            promise.reject("share_image_failed", error.message, error)
        }
    }

    /**
     * API 29+ opens the volume panel; older versions open sound settings.
     */
    @ReactMethod
    fun showVolumePanel(promise: Promise) {
        try {
            val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                Settings.Panel.ACTION_VOLUME
            else Settings.ACTION_SOUND_SETTINGS
            reactContext.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("volume_panel_failed", error)
        }
    }

    @ReactMethod
    fun stopFile(promise: Promise) = historyPlayer.stop { promise.resolve(null) }

    @ReactMethod
    fun readGuestHistoryAudio(key: String, start: Double, end: Double, promise: Promise) {
        historyExecutor.execute { readGuestHistoryAudioPart(key, start, end, promise) }
    }

    @ReactMethod
    fun persistGuestHistoryAudio(key: String, base64: String, promise: Promise) {
        historyExecutor.execute { writeGuestHistoryAudio(promise, key, base64) }
    }

    /**
     * The ticket is taken on the calling thread. The export resolves "stale" if the cache is
     * invalidated before or during the copy, and a half-written target is deleted.
     */
    @ReactMethod
    fun shareAudioFile(path: String, displayName: String, promise: Promise) {
        val ticket = audioCache.ticket()
        historyExecutor.execute {
            try {
                val shared = audioCache.share(reactContext, path, displayName)
                if (!audioCache.accepted(ticket)) return@execute promise.resolve("stale")
                val content = reactContext.contentResolver.openOutputStream(shared, "w")
                    ?: return@execute promise.reject("share_audio_failed", "Android cannot open export target")
                if (!audioCache.copy(path, content, ticket)) {
                    reactContext.contentResolver.delete(shared, null, null)
                    return@execute promise.resolve("stale")
                }
                // The finished export is offered to the apps that take a WAV; they may read it.
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "audio/wav"
                    putExtra(Intent.EXTRA_STREAM, shared)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                reactContext.startActivity(Intent.createChooser(send, "导出完整音频").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                promise.resolve("saved")
            } catch (error: PrivateAudioCancelled) {
                promise.resolve("stale")
            } catch (error: Exception) {
                promise.reject("share_audio_failed", error.message, error)
            }
        }
    }

    /**
     * Empty segment and language mean these chunks never produce playback events.
     */
    @ReactMethod
    fun playChunk(base64: String, sampleRate: Double) = offerPlayback(base64, sampleRate, "", "")

    /**
     * Null values default to "system" before the request is queued.
     */
    @ReactMethod
    fun setAudioDevices(options: ReadableMap, promise: Promise) {
        val input = options.getString("inputDeviceId") ?: "system"
        val output = options.getString("outputDevice") ?: "system"
        if (!submitControl { applyAudioDevicesRequest(this, promise, output, input) }) {
            promise.reject("simulaudio_invalidated", "module is shutting down")
        }
    }

    @ReactMethod
    fun getPlaybackGains(promise: Promise) = promise.resolve(Arguments.createMap().apply {
        putDouble("phone", phonePlaybackGain.toDouble())
        putDouble("headset", headsetPlaybackGain.toDouble())
    })

    /**
     * The queue is cleared so session audio stops before the file plays; a failure to open
     * resolves false instead of rejecting.
     */
    @ReactMethod
    fun playFile(path: String, options: ReadableMap?, promise: Promise) {
        val rate = parsePlaybackRate(if (options != null && options.hasKey("rate")) options.getDouble("rate") else null)
        // startMs and endMs default to 0 when absent.
        val start = if (options != null && options.hasKey("startMs")) options.getDouble("startMs").toInt() else 0
        val end = if (options != null && options.hasKey("endMs")) options.getDouble("endMs").toInt() else 0
        // The ticket is taken before the queue is cleared. The clip plays only while no newer
        // cache operation has superseded it.
        val ticket = audioCache.ticket()
        clearPlaybackQueue()
        try {
            historyPlayer.play(audioCache.readable(path), rate, start, end, promise) {
                isCurrentPlayFileTicket(ticket)
            }
        } catch (error: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setFileRate(rate: Double, promise: Promise) = historyPlayer.setRate(parsePlaybackRate(rate), promise)

    /**
     * Non-finite volumes are refused here; finite ones are clamped to 0..1 later.
     */
    @ReactMethod
    fun setPlaybackGain(destination: String, volume: Double, promise: Promise) {
        if (destination !in setOf("phone", "headset") || !volume.isFinite()) {
            promise.reject("invalid_volume", "Invalid playback volume")
            return
        }
        if (!submitControl { setPlaybackGainAction(volume, destination, this, promise) }) {
            promise.reject("audio_unavailable", "Audio module unavailable")
        }
    }

    /**
     * A2DP and LE headset only, excluding SCO and LE speaker, which isBluetoothOutputType
     * includes.
     */
    private fun isBluetoothMediaOutputType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_HEADSET

    private fun isBluetoothOutputType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER

    /**
     * USB device and USB headset count as wired.
     */
    private fun isWiredOutputType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_USB_DEVICE

    /**
     * generation is the playbackGeneration when the chunk was enqueued; segmentId and language
     * feed the clock and the conversation gain.
     */
    class PlaybackChunk(
        val data: ByteArray,
        val sampleRate: Int,
        val generation: Int,
        val segmentId: String = "",
        val language: String = "",
    )
    data class SystemVolumeReading(
        val stream: Int,
        val index: Int,
        val max: Int,
        val route: String,
        val muted: Boolean = false,
    ) {
        /**
         * Any field change alters the key, including a route change at the same index.
         */
        val key: String get() = "$stream|$index|$max|$route|$muted"

        /**
         * Speaker, earpiece, unknown and unnamed types count as the phone; every named external
         * route counts as headset.
         */
        val output: String
            get() = when (route) {
                "Speaker", "Earpiece", "Unknown" -> "phone"
                else -> if (route.contains("Other(")) "phone" else "headset"
            }
        /**
         * Example: index 7 of max 15 gives 0.4667; muted, or a max of 0, gives 0.
         */
        val volume: Double
            get() = if (muted || max <= 0) 0.0 else (index.toDouble() / max).coerceIn(0.0, 1.0)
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
    internal const val JS_KEEP_ALIVE_TASK = "LunaAudioKeepAlive"
    private const val KEY_HAS_REQUESTED = "hasRequestedRecordAudio"
    const val NAME = "SimulAudio"
    private const val PERMISSION_REQUEST_CODE = 5601
    private const val PLAYBACK_CLOCK_TICK_MS = 10L
    private const val PLAYBACK_ERROR_THROTTLE = 25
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
     * Lives in the companion, so every module instance in the process shares the same leases.
     */
    internal val volumeControls = VolumeControlLeases()
    private const val REQUEST_RECORD_AUDIO = 5601
    private const val PREF_HAS_REQUESTED_RECORD = "hasRequestedRecordAudio"
    private const val CONTROL_SHUTDOWN_TIMEOUT_SECONDS = 2L

    /** Threads of controlExecutor (AudioThreadFactory key 0). */
    @JvmStatic fun newControlThread(runnable: Runnable): Thread =
        Thread(runnable, "SimulAudioControl")

    /** Threads of historyExecutor (AudioThreadFactory's other keys). */
    @JvmStatic fun createHistoryThread(runnable: Runnable): Thread =
      Thread(runnable, "HistoryAudioIO")
  }
}
