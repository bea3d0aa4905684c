package com.galvivo

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.common.LifecycleState
import com.galvivo.audio.AudioSessionState
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.BluetoothWaitEpoch
import com.galvivo.audio.BoundedChunkQueue
import com.galvivo.audio.ConversationSpeakerHold
import com.galvivo.audio.DualMediaPlayback
import com.galvivo.audio.LinearResampler
import com.galvivo.audio.MediaVolumeMirror
import com.galvivo.audio.MirroredCallVolume
import com.galvivo.audio.PlaybackClock
import com.galvivo.audio.PrivateAudioCache
import com.galvivo.audio.VolumeControlLeases
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class SimulAudioModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    private var activePlaybackTrack: AudioTrack? = null

    @Volatile
    private var callVolumeActive: Boolean = false
    private var commDeviceWaitToken: Long? = null

    @Volatile
    private var dualPlayback: DualMediaPlayback? = null
    private var ownsAudioEnvironment = false

    @Volatile
    private var scoWaitMs: Int = 0

    internal val stateMachine = AudioStateMachine()

    private val volumeOwners = mutableSetOf<String>()
    private val speakerHold = ConversationSpeakerHold()
    private val mediaMirror = MediaVolumeMirror()

    @Volatile
    private var captureModeName: String? = null

    private val playbackTrackLock = Any()
    private val playbackGeneration = AtomicInteger(0)
    private val playbackQueue = BoundedChunkQueue<PlaybackChunk>()
    private val playbackClock = PlaybackClock()
    private val playbackRunning = AtomicBoolean(false)

    @Volatile
    private var fallbackPlaybackRate: Int = 16000

    private val routeGateLock = Object()

    @Volatile
    private var routeGateOpen: Boolean = false
    private val btWaitLock = Any()
    private val btWaitEpoch = BluetoothWaitEpoch()
    private var btWaitTargetType: Int = -1

    @Volatile
    private var scoState: String = "n/a"
    private val firstPlaybackEnqueueMs = AtomicLong(0L)
    private val audioCache = PrivateAudioCache()

    /** Re-applies the speaker hold on the control thread, then schedules the next pass. */
    private val holdReassert = Runnable {
        submitControl {
            try {
                speakerHold.reassert(speakerHoldConditions())
            } catch (e: Exception) {
                Log.w("SimulAudio", "speaker hold reassert failed", e)
            }
            // Rescheduled even after a failed reassert, so one exception does not end the periodic
            // hold.
            scheduleHoldReassert()
        }
    }

    // Preference order: wired headset, USB, Bluetooth, built-in mic, then any input.
    private fun idleInputDevice(inputs: List<AudioDeviceInfo>): AudioDeviceInfo? {
        // Within each class the first listed device wins; an empty list gives null.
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

    private fun inputIdentifier(device: AudioDeviceInfo): String =
        if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) "built-in" else device.id.toString()

    private fun inputTypeLabel(device: AudioDeviceInfo): String = when (device.type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "耳机麦克风"
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB 麦克风"

        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "蓝牙麦克风"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "蓝牙麦克风"
        else -> "音频输入"
    }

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
        // Iterates a snapshot, so changes to the set made while a lease ends cannot break the
        // loop.
        for (owner in volumeOwners.toList()) {
            volumeControls.end(owner)
        }
        volumeOwners.clear()
        endSystemVolumeObservation()
    }

    /** Drops the speaker hold and the call-volume mirroring. */
    private fun releaseSpeakerHold() {
        speakerHold.clearOwners()
        speakerHold.release()
        if (callVolumeActive) {
            // The flag is cleared first, so the call-volume callbacks are unregistered once even
            // if release runs twice.
            callVolumeActive = false
            unregisterCallVolumeCallbacks()
        }
    }

    private fun isBluetoothInput(device: AudioDeviceInfo): Boolean =
        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.type == AudioDeviceInfo.TYPE_BLE_HEADSET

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

    private fun isVoiceCallMode() = captureModeName == "voice-call"

    private fun joinQuietly(thread: Thread?) {
        // Joining the current thread would block until the timeout, so a stop issued from the
        // thread being joined returns at once.
        if (thread == null || thread === Thread.currentThread()) return
        try {
            // The wait is capped at 1.5 s, and the thread may still be running when this returns.
            thread.join(1500L)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private fun newResamplerFor(rate: Int): LinearResampler? =
        if (rate == 16000) null else LinearResampler(rate, 16000)

    /**
     * Clears the Bluetooth wait and opens the route gate, so anything blocked on the route can
     * continue without SCO.
     */
    private fun noBluetoothWait() {
        abortBluetoothWait()
        scoState = "n/a"
        scoWaitMs = 0
        openRouteGate()
    }

    private fun offerPlayback(base64: String, sampleRate: Double, sessionId: String?, itemId: String?) {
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
        // A rate of zero, a negative rate or NaN falls back to the last known rate; a fractional
        // rate is truncated, so 22050.9 plays at 22050.
        val rate = if (sampleRate > 0.0) sampleRate.toInt() else fallbackPlaybackRate
        val dual = dualPlayback
        // When dual playback is active it takes the chunk directly, and the bounded queue, the
        // generation check and the first-chunk timestamp are all skipped.
        if (dual != null) {
            dual.offer(bytes, rate, sessionId, itemId)
            return
        }
        // true when the queue had to drop its oldest chunk
        val droppedOldest = synchronized(playbackTrackLock) {
            // The generation was read before decoding, so a flush or stop that bumped it during
            // decoding makes this stale chunk drop out here, under the same lock the consumer
            // uses.
            if (generation != playbackGeneration.get()) return
            // Only the first enqueue after the timestamp is reset to zero wins the
            // compare-and-set, so this logs once per reset.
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
            // Logs on the 1st, 26th, 51st drop and so on, while the throttled event above still
            // reports each overflow.
            if (playbackQueue.dropped % 25 == 1L) {
                Log.w("SimulAudio", "playback queue full — dropped oldest (total dropped=${playbackQueue.dropped})")
            }
        }
    }

    private fun onCallVolumeBroadcast() {
        if (!callVolumeActive) return
        val manager = audioManager()
        try {
            val mediaVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // While backgrounded, or when volume keys do not drive the call stream, only the media
            // baseline is refreshed, so a later change is measured from the current level rather
            // than an old one.
            if (reactApplicationContext.lifecycleState != LifecycleState.RESUMED ||
                systemVolumeStream() != AudioManager.STREAM_VOICE_CALL
            ) {
                mediaMirror.baseline(mediaVolume)
                return
            }
            val callVolume = manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            if (mediaMirror.onCallVolume(callVolume)) {
                applyMirrorMute()
            }
            // getStreamMinVolume exists only from API 28; older devices assume a minimum call
            // index of 1.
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
                if (mirrored.callIndex != callVolume) {
                    // The flags of 0 mean no volume UI is shown, and the write is skipped when the
                    // index already matches.
                    manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mirrored.callIndex, 0)
                }
                // Media volume is read again because it may have changed after the call-stream
                // write.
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

    private fun onCommunicationDeviceChanged(device: AudioDeviceInfo?, token: Long?) {
        // Callbacks carrying an older wait token are ignored, so a late route change from an
        // earlier wait cannot finish or recover the current one.
        if (token != commDeviceWaitToken) return
        val targetType = synchronized(btWaitLock) {
            // Read under the wait lock so the target type always matches the wait that is active;
            // -1 means no Bluetooth wait is in progress.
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

    /** Re-applies volume leases and the media-volume baseline after the host resumes. */
    private fun resumeVolumeControls() {
        volumeControls.resume(volumeTarget())
        if (callVolumeActive) {
            mediaMirror.baseline(audioManager().getStreamVolume(AudioManager.STREAM_MUSIC))
        }
        refreshSystemVolume()
    }

    internal fun onServiceStopRequest(reason: String) {
        Log.i("SimulAudio", "stop requested by foreground service: $reason")
        // An idle session stops without an error event, but stopInternal is still queued.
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
        // Runs on the control thread, in order with other queued audio work.
        submitControl { stopInternal(null) }
    }

    private fun openRouteGate() {
        synchronized(routeGateLock) {
            // The flag is set before notifyAll so a waiter that wakes, or checks later, sees the
            // gate already open.
            routeGateOpen = true
            routeGateLock.notifyAll()
        }
    }

    private fun outputRouteForRouteName(routeName: String): String =
        when (routeName) {
            "Earpiece" -> "receiver"
            "Speaker", "BleSpeaker" -> "speaker"
            "BluetoothSco", "BleHeadset", "BluetoothA2dp" -> "bluetooth"
            "WiredHeadset", "WiredHeadphones", "UsbHeadset", "UsbDevice" -> "headphones"
            else -> "unknown"
        }

    /** Decodes and stores one guest-history clip; malformed base64 resolves false. */
    private fun writeGuestHistoryAudio(promise: Promise, name: String, base64: String) {
        try {
            val store = getGuestHistoryAudio()
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            promise.resolve(store.persist(name, bytes))
        } catch (e: IllegalArgumentException) {
            promise.resolve(false)
        } catch (e: Exception) {
            promise.reject("guest_audio_write_failed", "本机音频保存失败", e)
        }
    }

    /**
     * A ticket is current only if no newer one has been issued since it was taken.
     */
    private fun isCurrentPlayFileTicket(ticket: Long): Boolean = ticket == audioCache.ticket()

    private fun playbackAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(playbackUsage())
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    // Polls the active track every 10 ms, restarts it when chunks are pending,
    // and forwards the clock's events.
    private fun playbackClockLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        while (playbackRunning.get()) {
            // Play and clock updates share the producer's lock, but events are emitted after it is
            // released so listeners never run while holding it.
            val events = synchronized(playbackTrackLock) {
                val track = activePlaybackTrack
                if (track != null) {
                    if (playbackRunning.get() && playbackClock.pending > 0 &&
                        track.playState != AudioTrack.PLAYSTATE_PLAYING
                    ) {
                        try {
                            track.play()
                        } catch (e: IllegalStateException) {
                            // retried on the next tick
                        }
                    }
                    advanceClockLocked(track) ?: emptyList()
                } else {
                    emptyList()
                }
            }
            emitPlaybackEvents(events)
            try {
                Thread.sleep(10L)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored before the loop exits, so the thread that stops
                // playback can see it.
                Thread.currentThread().interrupt()
                break
            }
        }
    }

    companion object {
        /**
         * The companion object holds the leases, so every module instance in the process shares
         * them.
         */
        private val volumeControls = VolumeControlLeases()
    }
}
