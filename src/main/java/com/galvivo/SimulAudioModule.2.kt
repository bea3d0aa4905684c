package com.galvivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.b_2
import com.galvivo.audio.BluetoothWaitEpoch
import com.galvivo.audio.ConversationSpeakerHold
import com.galvivo.audio.MediaVolumeMirror
import com.galvivo.audio.PlaybackClock
import com.galvivo.audio.PlaybackClockEvent
import com.galvivo.audio.PrivateAudioCache
import com.galvivo.audio.VolumeControlLeases
import java.util.concurrent.atomic.AtomicBoolean

/**
 * React Native module that routes playback, gates it while a Bluetooth link comes up, attaches
 * capture effects, mirrors system volume and caches audio files. Fields marked volatile are read
 * from threads other than the one that writes them.
 */
class SimulAudioModule internal constructor(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    private var activePlaybackTrack: AudioTrack? = null
    private var aec: AcousticEchoCanceler? = null
    private var appliedCommunicationDevice: Boolean = false
    private var btTimeoutRunnable: Runnable? = null
    private var btWaitStartMs: Long = 0L
    private var btWaitToken: Long = 0L

    @Volatile private var callVolumeActive: Boolean = false

    @Volatile private var callVolumeMuted: Boolean = false

    @Volatile private var mediaOutputDeviceId: String? = null

    private var nativeVolumeOwner: String? = null
    private var nativeVolumeStream: Int? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var playbackClockRate: Int = 0
    private var previousSpeakerphoneOn: Boolean = false
    private var routeStateSaved: Boolean = false

    @Volatile private var scoWaitMs: Int = 0

    private var startedBluetoothSco: Boolean = false
    private var systemVolumeObserving: Boolean = false

    @Volatile private var attachNoiseSuppressorPref: Boolean = true

    @Volatile private var attachEchoCancelPref: Boolean = true

    @Volatile private var preferredInputId: String? = null

    @Volatile private var preferredOutput: String? = null

    private val volumeOwners: MutableSet<String>
    private val speakerHold: ConversationSpeakerHold
    private val mediaMirror: MediaVolumeMirror
    private val systemVolumeHandler: Handler
    private val systemVolumeReceiver: BroadcastReceiver
    private val systemVolumeSettingsObserver: ContentObserver
    private val systemVolumeDeviceCallback: AudioDeviceCallback

    @Volatile private var captureSourceName: String? = null

    @Volatile private var aecMode: String? = null

    @Volatile private var nsMode: String? = null

    private val playbackTrackLock: Any
    private val playbackClock: PlaybackClock
    private val playbackRunning: AtomicBoolean
    private val routeGateLock: Object

    @Volatile private var routeGateOpen: Boolean = false

    private val routeHandler: Handler
    private val btWaitLock: Any
    private val btWaitEpoch: BluetoothWaitEpoch
    private var btWaitTargetType: Int = -1

    @Volatile private var scoState: String? = null

    private val audioCache: PrivateAudioCache

    init {
        volumeOwners = mutableSetOf()
        speakerHold = ConversationSpeakerHold()
        mediaMirror = MediaVolumeMirror(reactContext)
        systemVolumeHandler = Handler(Looper.getMainLooper())
        systemVolumeReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Volume changes trigger a refresh only while no media output device id is
                    // set. The observer and device callback below apply the same rule.
                    if (
                        intent.action == "android.media.VOLUME_CHANGED_ACTION" &&
                        mediaOutputDeviceId == null
                    ) {
                        refreshSystemVolume()
                    }
                }
            }
        systemVolumeSettingsObserver =
            object : ContentObserver(systemVolumeHandler) {
                override fun onChange(selfChange: Boolean) {
                    if (mediaOutputDeviceId == null) refreshSystemVolume()
                }
            }
        systemVolumeDeviceCallback =
            object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                    if (mediaOutputDeviceId == null) refreshSystemVolume()
                }

                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                    if (mediaOutputDeviceId == null) refreshSystemVolume()
                }
            }
        playbackTrackLock = Object()
        playbackClock = PlaybackClock()
        playbackRunning = AtomicBoolean(false)
        routeGateLock = Object()
        routeHandler = Handler(Looper.getMainLooper())
        btWaitLock = Object()
        btWaitEpoch = BluetoothWaitEpoch()
        audioCache = PrivateAudioCache(reactContext)
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * Returns the clock events produced by moving the playback clock to the track's current
     * position, or an empty list if the track cannot be read.
     */
    private fun advanceClockLocked(track: AudioTrack): List<PlaybackClockEvent> {
        val rate = playbackClockRate
        // A rate of 0 skips the timestamp path and falls back to the raw head position.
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
                    (System.nanoTime() - timestamp.nanoTime).coerceIn(0L, 500_000_000L) * rate / 1_000_000_000L
                // Example: at 48000 Hz with a timestamp 10 ms old, 480 frames are added. The cap
                // limits this to 24000 frames.
                return playbackClock.advanceTo(timestamp.framePosition + extraFrames, SystemClock.elapsedRealtime())
            }
        }
        // This fallback is also used when the timestamp is unavailable or getTimestamp throws.
        return try {
            playbackClock.advanceToRaw(track.playbackHeadPosition, SystemClock.elapsedRealtime())
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun applyMirrorMute() {
        val muted = mediaMirror.muted
        // The track gain is reapplied only when the mute state actually changes. The system volume
        // is refreshed every time.
        if (callVolumeMuted != muted) {
            callVolumeMuted = muted
            synchronized(playbackTrackLock) {
                activePlaybackTrack?.setVolume(activePlaybackGain())
            }
        }
        refreshSystemVolume()
    }

    internal fun applyPlaybackRoute(manager: AudioManager, reason: String) {
        // Outside voice-call mode nothing is routed. Any Bluetooth wait is dropped and only the
        // route event is sent.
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerCommDeviceListener(manager)
                val available = manager.availableCommunicationDevices
                val input = selectedInput()
                // The requested device first, then BLE, SCO, wired/USB and finally the built-in speaker.
                val target =
                    when {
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
                if (target == null) {
                    Log.w("SimulAudio", "applyPlaybackRoute: no usable communication device")
                    noBluetoothWait()
                    return
                }
                // appliedCommunicationDevice is only ever set to true here, never cleared in this
                // method.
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
                if (applied && isBluetoothTarget) {
                    val current = manager.communicationDevice
                    // If the Bluetooth device is already the active communication device, playback
                    // is ungated at once instead of waiting.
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
                // The speakerphone state is captured only once, before the first change, so
                // repeated calls keep the original value.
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
                        // startBluetoothSco is called at most once while startedBluetoothSco stays
                        // true.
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
            Log.w("SimulAudio", "applyPlaybackRoute failed", e)
            // A wait that has already begun is left to its own timeout or listener, so an
            // exception does not cancel it.
            if (!bluetoothWaitStarted) {
                noBluetoothWait()
            }
        }
        emitRouteEvent(currentRouteName(manager), reason, scoState)
    }

    /**
     * Any effects from an earlier session are released before the new source is evaluated.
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
        // A mode reads "effect" only if the effect was created and reports itself enabled. A
        // failed or declined create gives "none".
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

    private fun awaitRouteGate() {
        synchronized(routeGateLock) {
            // The 50 ms timed wait re-checks playbackRunning, so stopping playback releases this
            // thread even without a notify. On interrupt, the flag is restored and the method
            // returns with the gate possibly still closed.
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

    private fun audioVolumeControlLambda(owner: String, stream: Int?, promise: Promise) {
        volumeOwners.add(owner)
        volumeControls.begin(owner, stream, volumeTarget())
        refreshSystemVolume()
        promise.resolve(null)
    }

    private fun beginBluetoothWait(targetType: Int) {
        // Callbacks from any previous wait are cleared before a new token is issued.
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
        val timeout =
            Runnable {
                // If the work cannot be handed to submitControl, the timeout finishes the wait
                // directly on the main-looper handler.
                if (!submitControl { finishBluetoothWait(token, "timeout", "sco_timeout") }) {
                    finishBluetoothWait(token, "timeout", "sco_timeout")
                }
            }
        synchronized(btWaitLock) {
            btTimeoutRunnable = timeout
        }
        // Playback stays gated for at most 2000 ms unless the link is reported earlier.
        routeHandler.postDelayed(timeout, 2000L)
        // This check runs after the listener is registered, so a device that became active before
        // registration still ends the wait.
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

    private fun beginConversationCallVolumeLambda(promise: Promise, owner: String) {
        speakerHold.begin(owner)
        // Call-volume callbacks are registered only for the first holder. Later owners only join
        // speakerHold.
        if (!callVolumeActive) {
            callVolumeActive = true
            registerCallVolumeCallbacks()
        }
        reconcileSpeakerHold()
        promise.resolve(null)
    }

    /**
     * Registration happens at most once. Each of the three registrations fails independently, and
     * a failure is only logged.
     */
    private fun beginSystemVolumeObservation() {
        if (!systemVolumeObserving) {
            systemVolumeObserving = true
            try {
                val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    b_2.x(reactApplicationContext, systemVolumeReceiver, filter)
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

    private fun bindNativeVolumeKeys() {
        // The volume keys follow the stream that matches the playback usage: voice call for voice
        // communication, music otherwise.
        val stream =
            if (playbackUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION) {
                AudioManager.STREAM_VOICE_CALL
            } else {
                AudioManager.STREAM_MUSIC
            }
        val active = nativeVolumeOwner
        val activeStream = nativeVolumeStream
        // With the same owner on the same stream, the existing lease is resumed instead of
        // starting a new one.
        if (active != null && activeStream == stream) {
            UiThreadUtil.runOnUiThread {
                volumeControls.resume(volumeTarget())
                refreshSystemVolume()
            }
            return
        }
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
    private fun cacheAudioFileLambda(
        modality: String,
        timestampMs: Long,
        promise: Promise,
        data: String,
    ) {
        try {
            // The limit counts base64 characters. 28 MiB of text decodes to about 21 MiB of audio.
            // Any failure, including this one, rejects with "audio_cache_failed".
            if (data.length > 28 * 1024 * 1024) throw IllegalArgumentException("audio_too_large")
            promise.resolve(audioCache.write(modality, Base64.decode(data, Base64.DEFAULT), timestampMs).absolutePath)
        } catch (error: Exception) {
            promise.reject("audio_cache_failed", error.message)
        }
    }

    companion object {
        /**
         * Held in the companion object, so every instance of this module shares one set of volume
         * leases.
         */
        private val volumeControls = VolumeControlLeases()
    }
}
