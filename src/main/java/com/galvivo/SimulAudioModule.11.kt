package com.galvivo

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Build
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
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.galvivo.audio.AudioSessionState
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.HistoryAudioPlayer
import com.galvivo.audio.PermissionStateMapper
import com.galvivo.audio.PrivateAudioCache
import com.galvivo.audio.SimulAudioForegroundService
import com.galvivo.audio.parsePlaybackRate

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SimulAudioModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    @Volatile private var focusInterrupted = false
    private var pausedBeforeFocusLoss = false
    internal val stateMachine = AudioStateMachine()
    /**
     * A single thread runs session start, stop, focus and device changes in submission order.
     */
    private val controlExecutor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "SimulAudioControl") }
    private val listenerCount = AtomicInteger(0)
    private val capturePaused = AtomicBoolean(false)
    @Volatile private var phonePlaybackGain = 1.0f
    @Volatile private var headsetPlaybackGain = 1.0f
    @Volatile private var verifiedMediaRouteName: String? = null
    private val deviceCallback = DeviceCallback()
    private val permissionLock = Any()
    private val pendingPermissionPromises = mutableListOf<Promise>()
    private val audioCache = PrivateAudioCache(reactContext)
    /**
     * A separate thread keeps history file work from delaying control tasks.
     */
    private val historyExecutor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "SimulAudioHistory") }
    private val historyPlayer = HistoryAudioPlayer(reactContext)

    override fun getName(): String = "SimulAudio"

    @ReactMethod
    fun getPermissionStatus(promise: Promise) {
        try {
            val hasPermission = hasRecordPermission()
            val wasRequested = getPrefs().getBoolean(PREF_HAS_REQUESTED_RECORD, false)
            // shouldShowRequestPermissionRationale 只在 Activity 可用时有效；
            // 未附着 Activity 时视为 false。
            val shouldShowRationale = reactContext.currentActivity
                ?.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                ?: false
            // Any exception while reading the state falls back to "undetermined".
            promise.resolve(PermissionStateMapper.map(hasPermission, wasRequested, shouldShowRationale))
        } catch (_: Exception) {
            promise.resolve("undetermined")
        }
    }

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
        // Only the first caller triggers the system dialog. Later callers join the list while a
        // request is in flight, and the same listener result settles them all.
        synchronized(permissionLock) {
            pendingPermissionPromises.add(promise)
            if (pendingPermissionPromises.size > 1) return
        }
        // The flag is written before the dialog appears. This lets getPermissionStatus tell "never
        // asked" apart from "asked and denied", even if the app dies mid-request.
        getPrefs().edit().putBoolean(PREF_HAS_REQUESTED_RECORD, true).apply()
        try {
            activity.requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_RECORD_AUDIO,
                PermissionListener { requestCode, _, _ ->
                    if (requestCode == REQUEST_RECORD_AUDIO) {
                        resolvePendingPermissionPromises(hasRecordPermission())
                    }
                    // Returning true only for our request code leaves other permission results to
                    // their own listeners.
                    requestCode == REQUEST_RECORD_AUDIO
                }
            )
        } catch (error: Exception) {
            Log.w(TAG, "requestPermissions failed", error)
            // Resolving with false empties the pending list, so a later call can issue a fresh
            // request.
            resolvePendingPermissionPromises(false)
        }
    }

    @ReactMethod
    fun getSystemVolume(promise: Promise) {
        UiThreadUtil.runOnUiThread { readSystemVolume(promise) }
    }

    @ReactMethod
    fun getDualOutputCapabilities(promise: Promise) {
        val outputs = audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Requires a Bluetooth media output (A2DP or BLE headset) or a wired or USB output, plus a
        // speaker. SCO alone does not qualify.
        val supported = outputs.any {
            isBluetoothMediaOutputType(it.type) || isWiredOutputType(it.type)
        } && speakerDevice() != null
        promise.resolve(Arguments.createMap().apply {
            putMap("phone-headset", Arguments.createMap().apply {
                putBoolean("supported", supported)
                putString("reason", "开始时校验手机与耳机实际播放路由")
            })
            putMap("headset-stereo", Arguments.createMap().apply {
                // Headset stereo is always reported as unsupported.
                putBoolean("supported", false)
            })
        })
    }

    @ReactMethod
    fun removeListeners(count: Double) {
        // JS sends the count as a double, and any fractional part is dropped.
        listenerCount.addAndGet(-count.toInt())
    }

    override fun invalidate() {
        reactContext.removeLifecycleEventListener(this)
        // Unregistering on the UI thread matches onHostResume, which registers there.
        UiThreadUtil.runOnUiThread { reactContext.unregisterReceiver(foregroundReceiver) }
        submitControl { stopForegroundService() }
        audioManager().unregisterAudioDeviceCallback(deviceCallback)
        audioCache.invalidate()
        historyPlayer.stop()
        verifiedMediaRouteName = null
        historyExecutor.shutdown()
        // Bound references compare equal only for the same receiver and function. The listener is
        // cleared only if it still points at this instance's handler.
        if (SimulAudioForegroundService.stopRequestListener == this::foregroundStopHandler) {
            SimulAudioForegroundService.stopRequestListener = null
        }
        submitControl { stopForegroundService() }
        stopForegroundService()
        // Shutdown lets already queued control tasks finish. The wait is capped at two seconds,
        // and an interrupt is re-flagged for the caller.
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
        // A false return means the task was not queued. Rejecting here keeps the promise from
        // being left unsettled.
        if (!submitControl { startSession(durationSeconds, promise) }) {
            promise.reject("simulaudio_invalidated", "module is shutting down")
        }
    }

    @ReactMethod
    fun startWithOptions(durationSeconds: Double, options: ReadableMap?, promise: Promise) {
        // A missing options map or key leaves both effects enabled.
        val noiseSuppressor = if (options != null && options.hasKey("noiseSuppressor")) options.getBoolean("noiseSuppressor") else true
        val echoCancel = if (options != null && options.hasKey("echoCancel")) options.getBoolean("echoCancel") else true
        // Only the exact value "recognition" selects that mode. A missing key or any other string
        // gives "voice-call".
        val captureMode = if (options != null && options.hasKey("captureMode") && options.getString("captureMode") == "recognition") "recognition" else "voice-call"
        if (!submitControl {
                startSessionWithOptions(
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
        if (!submitControl { stopSession(promise) }) {
            // Stopping is treated as done when the control queue no longer accepts work.
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun pauseCapture(promise: Promise) {
        // Only a RUNNING session can be paused. In any other state the call resolves false rather
        // than rejecting.
        if (stateMachine.state != AudioSessionState.RUNNING) {
            promise.resolve(false)
            return
        }
        // While focus is interrupted, the pause is recorded in pausedBeforeFocusLoss rather than
        // capturePaused.
        if (focusInterrupted) pausedBeforeFocusLoss = true else capturePaused.set(true)
        Log.i(TAG, "capture paused")
        promise.resolve(true)
    }

    @ReactMethod
    fun resumeCapture(promise: Promise) {
        if (!submitControl { resumeCaptureWhenActive(promise) }) promise.resolve(false)
    }

    @ReactMethod
    fun shareImage(base64: String, promise: Promise) {
        try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // Accepts 8 bytes up to 1 MiB (1024 × 1024). Outside that range require throws, and
            // the promise is rejected as share_image_failed.
            require(bytes.size in 8..1_048_576) {
                "二维码数据大小异常（${bytes.size} 字节）"
            }
            val directory = File(reactContext.cacheDir, "share-images").apply { mkdirs() }
            // The name comes from the content hash, so identical bytes overwrite the same file.
            // For example, a hash of -1 gives "Luna-share-ffffffff.png".
            val file = File(directory, "Luna-share-%08x.png".format(bytes.contentHashCode()))
            file.writeBytes(bytes)
            // Keeps the eight most recently modified files, which normally includes the one just
            // written, and deletes the rest.
            directory.listFiles()
                ?.sortedByDescending { it.lastModified() }
                ?.drop(8)
                ?.forEach { it.delete() }
            // The authority must match a FileProvider declared for this package, otherwise
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                reactContext,
                "${reactContext.packageName}.apkupdater.fileprovider",
                file,
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The receiving app can open the content URI only with this read grant.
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

    @ReactMethod
    fun showVolumePanel(promise: Promise) {
        try {
            // Settings.Panel exists from API 29. Older devices open the full sound settings
            // instead.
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
        historyExecutor.execute { loadGuestHistoryAudio(key, start, end, promise) }
    }

    @ReactMethod
    fun persistGuestHistoryAudio(key: String, base64: String, promise: Promise) {
        historyExecutor.execute { storeGuestHistoryAudio(key, base64, promise) }
    }

    @ReactMethod
    fun shareAudioFile(path: String, displayName: String, promise: Promise) {
        // The ticket is taken on the calling thread before queuing. If accepted(ticket) is later
        // false, a newer cache operation superseded this one and the result is "stale".
        val ticket = audioCache.ticket()
        historyExecutor.execute {
            try {
                val shared = audioCache.share(reactContext, path, displayName)
                if (!audioCache.accepted(ticket)) return@execute promise.resolve("stale")
                val content = reactContext.contentResolver.openOutputStream(shared, "w")
                    ?: return@execute promise.reject("share_audio_failed", "Android cannot open export target")
                // A copy that did not complete removes the export target it created.
                if (!audioCache.copy(path, content, ticket)) {
                    reactContext.contentResolver.delete(shared, null, null)
                    return@execute promise.resolve("stale")
                }
                promise.resolve("saved")
            } catch (error: PrivateAudioCancelled) {
                // Cancellation is reported as "stale", not as an error.
                promise.resolve("stale")
            } catch (error: Exception) {
                promise.reject("share_audio_failed", error.message, error)
            }
        }
    }

    @ReactMethod
    fun playChunk(base64: String, sampleRate: Double) = offerPlayback(base64, sampleRate, "", "")

    @ReactMethod
    fun setAudioDevices(options: ReadableMap, promise: Promise) {
        // A missing or null entry falls back to "system".
        val input = options.getString("inputDeviceId") ?: "system"
        val output = options.getString("outputDevice") ?: "system"
        if (!submitControl { setAudioDevicesLambda(promise, output, input) }) {
            promise.reject("simulaudio_invalidated", "module is shutting down")
        }
    }

    @ReactMethod
    fun getPlaybackGains(promise: Promise) = promise.resolve(Arguments.createMap().apply {
        putDouble("phone", phonePlaybackGain.toDouble())
        putDouble("headset", headsetPlaybackGain.toDouble())
    })

    @ReactMethod
    fun playFile(path: String, options: ReadableMap?, promise: Promise) {
        val rate = parsePlaybackRate(if (options != null && options.hasKey("rate")) options.getDouble("rate") else null)
        // Milliseconds are truncated to Int, so 1500.9 becomes 1500. A missing value means 0.
        val start = if (options != null && options.hasKey("startMs")) options.getDouble("startMs").toInt() else 0
        val end = if (options != null && options.hasKey("endMs")) options.getDouble("endMs").toInt() else 0
        // The ticket is taken before the queue is cleared. The completion callback releases the
        // readable opened under it.
        val ticket = audioCache.ticket()
        clearPlaybackQueue()
        try {
            historyPlayer.play(audioCache.readable(path), rate, start, end, promise) {
                audioCache.closeReadable(ticket)
            }
        } catch (error: Exception) {
            // A failure to open or start playback resolves false rather than rejecting.
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun setFileRate(rate: Double, promise: Promise) = historyPlayer.setRate(parsePlaybackRate(rate), promise)

    @ReactMethod
    fun setPlaybackGain(destination: String, volume: Double, promise: Promise) {
        // NaN and infinite volumes are rejected here. The range itself is not checked at this
        // point.
        if (destination !in setOf("phone", "headset") || !volume.isFinite()) {
            promise.reject("invalid_volume", "Invalid playback volume")
            return
        }
        if (!submitControl { setPlaybackGainLambda(volume, destination, promise) }) {
            promise.reject("audio_unavailable", "Audio module unavailable")
        }
    }

    private fun isBluetoothMediaOutputType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_HEADSET

    private fun isBluetoothOutputType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER

    private fun isWiredOutputType(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_USB_DEVICE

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
         * Combines every field, for example "3|7|15|Speaker|false". Equal keys mean equal
         * readings.
         */
        val key: String get() = "$stream|$index|$max|$route|$muted"

        /**
         * Speaker, Earpiece, Unknown and any "Other(" route count as phone. Every other route
         * counts as headset.
         */
        val output: String
            get() = when (route) {
                "Speaker", "Earpiece", "Unknown" -> "phone"
                else -> if (route.contains("Other(")) "phone" else "headset"
            }
        /**
         * A reading of index 7 with max 15 gives about 0.467. A muted reading, or a max of zero or
         * below, gives 0.
         */
        val volume: Double
            get() = if (muted || max <= 0) 0.0 else (index.toDouble() / max).coerceIn(0.0, 1.0)
    }
    class ProbeResult(val record: AudioRecord, val sampleRate: Int, val source: Int)

    companion object {
        private const val TAG = "SimulAudio"
        private const val REQUEST_RECORD_AUDIO = 5601
        private const val PREF_HAS_REQUESTED_RECORD = "hasRequestedRecordAudio"
        private const val CONTROL_SHUTDOWN_TIMEOUT_SECONDS = 2L
    }
}
