package com.galvivo

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRouting
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.galvivo.audio.AudioSessionState
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.ConversationPlaybackReceiver
import com.galvivo.audio.ConversationPlaybackSettings
import com.galvivo.audio.FrameAssembler
import com.galvivo.audio.Pcm16
import com.galvivo.audio.PrivateAudioCache
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

class SimulAudioModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    private var activePlaybackTrack: AudioTrack? = null
    @Volatile private var audioRecord: AudioRecord? = null
    private var btTimeoutRunnable: Runnable? = null
    @Volatile private var conversationPlayback: ConversationPlaybackSettings? = null
    @Volatile private var focusInterrupted = false
    @Volatile private var mediaOutputDeviceId: String? = null
    @Volatile private var mediaRouteFailed = false
    @Volatile private var verifiedMediaRouteName: String? = null
    internal val stateMachine = AudioStateMachine()
    private val listenerCount = AtomicInteger(0)
    @Volatile private var captureRate = 0
    private val captureRunning = AtomicBoolean(false)
    private val capturePaused = AtomicBoolean(false)
    private val btWaitLock = Any()
    private val playbackErrorLock = Any()
    private val playbackErrorCounts = HashMap<String, Int>()
    private val audioCache = PrivateAudioCache(reactContext)

    private fun newControlThread(runnable: Runnable): Thread =
        Thread(runnable, "SimulAudioControl")

    private fun captureLoop() {
        // Capture runs at urgent-audio priority so reads keep pace with the recorder.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        var currentRate = captureRate
        var resampler = newResamplerFor(currentRate)
        val assembler = FrameAssembler(2560)
        var buffer = ShortArray(readBufferSamples(currentRate))
        var silentSince = SystemClock.elapsedRealtime()
        var wasPaused = false
        var rebuilt = false
        // Zero makes the first iteration run the silencing check immediately.
        var lastRegistrationCheckAt = 0L
        var registrationMutedSince = 0L

        while (captureRunning.get()) {
            // A null recorder ends the loop without an error.
            val record = audioRecord ?: break
            val read = try {
                record.read(buffer, 0, buffer.size)
            } catch (e: Exception) {
                // Read failures after capture was stopped are not reported.
                if (captureRunning.get()) {
                    fatalCaptureError("麦克风采集已中断，请检查权限或其他应用的录音占用后重试")
                }
                break
            }

            val now = SystemClock.elapsedRealtime()
            // isClientSilenced requires API 29. It is polled at most every 500 ms. Capture fails
            // only after silencing has lasted 1500 ms across checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                now - lastRegistrationCheckAt >= 500L
            ) {
                val muted = try {
                    record.activeRecordingConfiguration?.isClientSilenced == true
                } catch (_: Exception) {
                    false
                }
                // While focus is interrupted, silencing is expected, so the timer is reset rather
                // than counted.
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
                    // Any input change while a media output is selected fails the route and ends
                    // capture. This check runs before the pause check, so it also applies while
                    // paused.
                    if (mediaOutputDeviceId != null && actualInputId() != preferredInputId) {
                        failMediaRoute()
                        fatalCaptureError("Phone microphone route changed; please select devices again")
                        return
                    }
                    // Reads continue while paused so the recorder keeps draining, but the audio is
                    // dropped. silentSince is refreshed so the 5 s no-audio timeout cannot fire
                    // during a pause.
                    if (capturePaused.get()) {
                        wasPaused = true
                        silentSince = now
                        continue
                    }
                    // On resume, the assembler is cleared so bytes from before the pause are not
                    // joined to new audio in one frame.
                    if (wasPaused) {
                        assembler.reset()
                        wasPaused = false
                    }
                    // A null resampler means the capture rate is used as-is.
                    val bytes = resampler?.process(buffer, read)?.let { resampled ->
                        Pcm16.shortsToLeBytes(resampled, resampled.size)
                    } ?: Pcm16.shortsToLeBytes(buffer, read)

                    for (frame in assembler.add(bytes)) {
                        // Frames are still assembled without listeners; they are just not sent.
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
                    try {
                        // A short sleep keeps zero-length reads from spinning the CPU. An
                        // interrupt restores the flag and ends the loop.
                        Thread.sleep(5L)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                }
                read == AudioRecord.ERROR_DEAD_OBJECT -> {
                    // A dead object while stopping is expected and is not reported.
                    if (!captureRunning.get()) break
                    // Only one rebuild is allowed per capture loop; a second ERROR_DEAD_OBJECT is
                    // fatal.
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
                    // The rebuilt record may run at a different rate, so the resampler and buffer
                    // are recreated. Bytes assembled at the old rate are discarded.
                    currentRate = newRate
                    resampler = newResamplerFor(currentRate)
                    buffer = ShortArray(readBufferSamples(currentRate))
                    assembler.reset()
                }
                else -> {
                    if (captureRunning.get()) {
                        fatalCaptureError("AudioRecord.read error $read")
                    }
                    break
                }
            }
        }
    }

    @Volatile private var preferredInputId: String? = null
    private val playbackTrackLock = Any()

    private fun rejectIndependentRouteCheck(promise: Promise) {
        promise.reject("route_check_unavailable", "Route checks require an idle debug app")
    }

    private fun clearBluetoothWaitCallbacks() {
        // The runnable is swapped out under the lock, so only one caller removes it.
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

    private fun clearHistoryAudioCacheNow(key: String, promise: Promise) {
        try {
            audioCache.clear(key)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("audio_clear_failed", e.message)
        }
    }

    private val routeGateLock = Any()
    @Volatile private var routeGateOpen = false
    private val routeHandler = Handler(Looper.getMainLooper())

    private fun closeRouteGate() {
        synchronized(routeGateLock) { routeGateOpen = false }
    }

    /** Settings may only change mid-session when the routing stays the same. */
    private fun applyConversationPlayback(settings: ConversationPlaybackSettings?, promise: Promise) {
        val current = conversationPlayback
        // Both null counts as the same routing; exactly one null counts as different.
        val sameRouting = if (current != null && settings != null) {
            current.hasSameRouting(settings)
        } else {
            current == settings
        }
        // Outside IDLE, only settings with the same routing are accepted.
        if (stateMachine.state != AudioSessionState.IDLE && !sameRouting) {
            promise.reject(
                "conversation_playback_busy",
                "请先完成当前句的播放再切换双方语言或输出设备。"
            )
        } else {
            conversationPlayback = settings
            synchronized(playbackTrackLock) {
                // The new gain is applied to the live track under the same lock that guards it.
                activePlaybackTrack?.setVolume(activePlaybackGain())
            }
            promise.resolve(null)
        }
    }

    private fun createTrack(sampleRate: Int): AudioTrack? {
        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize reports errors as non-positive values.
        if (minBufferSize <= 0) return null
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
            // If speaker preference is wanted but cannot be set, no track is returned.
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
                // Routings seen before the selected output is first reached are ignored. After
                // that, a move away fails the route only while this track is still active and that
                // output is still selected.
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
            track.setVolume(activePlaybackGain())
            track
        } catch (e: Exception) {
            Log.w("SimulAudio", "AudioTrack creation failed at $sampleRate Hz", e)
            null
        }
    }

    private fun emitErrorWithCode(code: String, message: String) {
        // With no active React instance the error is dropped.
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

    private fun currentMediaRouteName(manager: AudioManager): String {
        return try {
            val outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // Precedence is Bluetooth media, then wired, then built-in speaker, taking the first
            // device of each kind.
            val active =
                outputs.firstOrNull { isBluetoothMediaOutputType(it.type) }
                    ?: outputs.firstOrNull { isWiredOutputType(it.type) }
                    ?: outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            active?.let { routeNameForDeviceType(it.type) } ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun currentRouteName(manager: AudioManager): String {
        // The route of the AudioTrack that owns playback takes precedence.
        synchronized(playbackTrackLock) {
            // Returning inside synchronized releases the lock.
            activePlaybackTrack?.routedDevice?.let { return routeNameForDeviceType(it.type) }
        }
        // The verified name is used only while the route has not failed and the selected output
        // still exists.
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

    private fun deleteGuestHistoryAudioNow(promise: Promise, id: String) {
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
        submitControl {
            if (stateMachine.state == AudioSessionState.RUNNING) {
                // While running, both the selected output and the selected input must still exist,
                // or the route fails.
                if (mediaOutputDeviceId != null && (selectedMediaOutput() == null || selectedInput() == null)) {
                    failMediaRoute()
                    return@submitControl
                }
                // A vanished input falls back to "system" before it is re-applied to the recorder.
                if (preferredInputId != "system" && selectedInput() == null) preferredInputId = "system"
                audioRecord?.setPreferredDevice(selectedInput())
                recoverOwnedAudioEnvironment("device_changed")
            } else {
                emitRouteEvent("", "device_changed", "n/a")
            }
        }
    }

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
     * Missing language or output become empty strings; volume has no default.
     */
    private fun conversationReceiver(map: ReadableMap): ConversationPlaybackReceiver =
        ConversationPlaybackReceiver(
            language = map.getString("language") ?: "",
            output = map.getString("output") ?: "",
            volume = map.getDouble("volume")
        )

    private fun emitFilePlayback(
        state: String,
        positionMs: Int,
        durationMs: Int,
        message: String
    ) {
        if (!reactApplicationContext.hasActiveReactInstance()) return
        // Events are skipped when no JS listener is registered.
        if (listenerCount.get() <= 0) return
        try {
            val params = Arguments.createMap().apply {
                putString("state", state)
                // Negative positions and durations are sent as 0.
                putDouble("positionMs", max(0, positionMs).toDouble())
                putDouble("durationMs", max(0, durationMs).toDouble())
                // An empty message is left out of the event rather than sent as "".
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
        // Only counts 1, 26, 51, … reach JS. The 26th error with one code emits "message (x26)";
        // counts are per code and never reset here.
        if (count % 25 != 1) return
        emitErrorWithCode(code, if (count != 1) "$message (x$count)" else message)
    }
}
