package com.galvivo

import android.content.ClipData
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Log

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.common.LifecycleState
import com.galvivo.audio.AudioSessionState
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.PrivateAudioCache
import com.galvivo.audio.SimulAudioFgsContract
import com.galvivo.audio.SimulAudioForegroundService
import com.galvivo.audio.SpeakerHoldConditions

import java.util.concurrent.atomic.AtomicBoolean

class SimulAudioModule(
    context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), LifecycleEventListener {
    val stateMachine = AudioStateMachine()
    private val fgsStarted = AtomicBoolean(false)
    @Volatile private var audioRecord: AudioRecord? = null
    private val audioCache = PrivateAudioCache(context)

    @Volatile private var scoState = "disabled"
    private var deviceChangeGeneration = 0
    private var dualOutputMode: String? = null
    private var dualLanguages: List<String> = emptyList()
    @Volatile private var preferredInputId: String? = null
    @Volatile private var preferredOutput: String? = null
    @Volatile private var captureModeName = "voiceCommunication"
    @Volatile private var captureSourceName = "VOICE_COMMUNICATION"
    @Volatile private var aecMode = "visible"
    @Volatile private var nsMode = "visible"

    private var activePlaybackTrack: AudioTrack? = null
    private val playbackTrackLock = Any()

    @Volatile private var phonePlaybackGain = 1f
    @Volatile private var headsetPlaybackGain = 1f

    @Volatile private var mediaOutputDeviceId: String? = null
    @Volatile private var mediaRouteFailed = false
    private var ownsAudioEnvironment = false
    private lateinit var mainHandler: Handler
    private lateinit var routeHandler: Handler

    private fun applyAudioDevicesRequest(module: SimulAudioModule, promise: Promise, output: String, inputDeviceId: String?) {
        if (module.stateMachine.state != AudioSessionState.RUNNING) { promise.reject("audio_not_running", "请开始同传后切换设备"); return }
        // While a media output device is set, live switching is refused and the session must be
        // restarted.
        if (module.mediaOutputDeviceId != null) { promise.reject("audio_restart_required", "请结束同传后更改手机收声与耳机播放设备"); return }
        // The previous choices are captured before any mutation so restore() can put back exactly
        // what was active when this request arrived.
        val previousInput = module.preferredInputId
        val previousOutput = module.preferredOutput
        // Each request bumps the generation so that a pending verify loop from an earlier request
        // sees a mismatch and rejects instead of resolving a stale selection.
        val generation = ++module.deviceChangeGeneration
        fun restore() {
            module.preferredInputId = previousInput; module.preferredOutput = previousOutput
            module.audioRecord?.setPreferredDevice(module.selectedInput())
            // The output device is restored to the speaker only if the previous choice was
            // "speaker"; otherwise the preference is cleared.
            synchronized(module.playbackTrackLock) { module.activePlaybackTrack?.setPreferredDevice(if (previousOutput == "speaker") module.speakerDevice() else null) }
            module.applyPlaybackRoute(module.audioManager(), "selection_restored")
        }
        try {
            // This check has no message, so an unknown output reaches the catch as a generic
            // requirement failure.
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
            // If no recorder exists, the safe call yields null, which is not true, so this fails
            // and the catch restores the previous selection.
            check(module.audioRecord?.setPreferredDevice(selectedInput) == true) { "设备不支持切换此麦克风" }
            synchronized(module.playbackTrackLock) {
                val track = module.activePlaybackTrack
                check(track == null || track.setPreferredDevice(if (output == "speaker") module.speakerDevice() else null)) {
                    "设备不支持切换此输出"
                }
            }
            module.applyPlaybackRoute(module.audioManager(), "selection_pending")
            // Verification polls every 100 ms against this 2500 ms budget, which is about 25
            // attempts before the selection is reverted.
            val deadline = SystemClock.elapsedRealtime() + 2500
            // Re-checks the routing until the selection is reached or the deadline passes.
            fun verify() {
                if (generation != module.deviceChangeGeneration || module.stateMachine.state != AudioSessionState.RUNNING) {
                    promise.reject("audio_selection_cancelled", "会话已结束，请重新选择")
                    return
                }
                val actualInput = module.audioRecord?.routedDevice
                // A "system" input is accepted without inspecting the routed device, since any
                // route the system picks satisfies it.
                val inputReached = inputDeviceId == "system" || (
                    actualInput != null && selectedInput != null &&
                    module.inputIdentifier(actualInput) == module.inputIdentifier(selectedInput)
                )
                // Only an explicit speaker request has to be confirmed against the current route;
                // "system" output always counts as reached.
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
                    module.routeHandler.postDelayed({
                        // A refused control submission means the module is shutting down, so the
                        // promise is settled here rather than left pending.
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
            // Every require/check failure lands here, so preferences and routing are rolled back
            // before the promise is rejected.
            restore()
            promise.reject("audio_route_failed", error.message)
        }
    }

    private fun setPlaybackGainAction(volume: Double, scope: String, module: SimulAudioModule, promise: Promise) {
        try {
            // Out-of-range volumes are clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
            val gain = volume.coerceIn(0.0, 1.0).toFloat()
            // Any scope other than "phone" updates the headset gain.
            if (scope == "phone") module.phonePlaybackGain = gain else module.headsetPlaybackGain = gain
            // The track's volume is set from whichever gain applies to the current route, not
            // necessarily the one just changed.
            synchronized(module.playbackTrackLock) { module.activePlaybackTrack?.setVolume(module.activePlaybackGain()) }
            promise.resolve(gain.toDouble())
        } catch (error: Exception) { promise.reject("volume_failed", error) }
    }

    private fun shareAudioFileAction(module: SimulAudioModule, requestId: String, ticket: Long, destination: String, promise: Promise) {
        try {
            val file = module.audioCache.export(requestId, ticket, destination)
            module.mainHandler.post {
                try {
                    // The ticket is checked again on the main thread because the cache may have
                    // moved on between the export and this post.
                    if (ticket != module.audioCache.ticket() || !file.isFile) throw IllegalStateException("audio_request_expired")
                    val uri = FileProvider.getUriForFile(module.reactApplicationContext, "${module.reactApplicationContext.packageName}.apkupdater.fileprovider", file)
                    // The URI is also placed in ClipData so the read grant carries through the
                    // chooser to the receiving app.
                    val send = Intent(Intent.ACTION_SEND).apply { type = "audio/wav"; putExtra(Intent.EXTRA_STREAM, uri); clipData = ClipData.newRawUri("Luna audio", uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                    // NEW_TASK is needed because the activity is started from the application
                    // context.
                    module.reactApplicationContext.startActivity(Intent.createChooser(send, "导出完整音频").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    promise.resolve(true)
                } catch (error: Exception) { promise.reject("audio_share_failed", error.message) }
            }
        } catch (error: Exception) { promise.reject("audio_share_failed", error.message) }
    }

    private fun shouldPreferSpeaker(): Boolean {
        // An active media output device always overrides the speaker preference.
        if (mediaOutputDeviceId != null) return false
        if (preferredOutput == "speaker") return true
        val outputs = audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val externalOutput = outputs.any { isBluetoothOutputType(it.type) || isWiredOutputType(it.type) }
        // With no Bluetooth or wired output connected, the speaker is preferred by default.
        return !externalOutput
    }

    private fun speakerDevice(): AudioDeviceInfo? = audioManager()
        .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

    private fun speakerHoldConditions(): SpeakerHoldConditions {
        val manager = audioManager()
        val outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // On Android S and later, speaker availability comes from the communication device list
        // instead of the raw outputs.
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

    private fun startAction(module: SimulAudioModule, latencyMode: Double, promise: Promise) {
        // All selection state is reset so choices from an earlier session do not carry into this
        // one.
        module.preferredInputId = "system"
        module.preferredOutput = "system"
        module.mediaOutputDeviceId = null
        module.dualOutputMode = null
        module.dualLanguages = emptyList()
        module.mediaRouteFailed = false
        module.startInternal(latencyMode, true, true, "voice-call", promise)
    }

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
            // The flag is set only after start() returns without throwing.
            fgsStarted.set(true)
            startJsKeepAlive()
        } catch (error: Exception) {
            // A throw here should be visible, not fatal.
            Log.w("SimulAudio", "starting foreground service failed — continuing without FGS", error)
        }
    }

}
