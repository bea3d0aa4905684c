package com.galvivo

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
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
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.galvivo.audio.AudioSessionState
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.BoundedChunkQueue
import com.galvivo.audio.ConversationPlaybackSettings
import com.galvivo.audio.ConversationSpeakerHold
import com.galvivo.audio.PlaybackClock
import com.galvivo.audio.RecoveringPcmWriter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// The native audio engine. Owns the mic capture and one playback thread fed
// by a bounded queue. State flow is enforced by [stateMachine].
class SimulAudioModule(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    internal val stateMachine = AudioStateMachine()

    // ---- capture (mic -> JS frames) ---------------------------------------
    private val captureRunning = AtomicBoolean(false)
    @Volatile private var audioRecord: AudioRecord? = null
    private val recordLock = Any()

    // ---- playback (JS frames -> speaker) ----------------------------------
    private val playbackRunning = AtomicBoolean(false)
    // The playback loop drops chunks queued under an older generation.
    private val playbackGeneration = AtomicInteger(0)
    private val playbackQueue: BoundedChunkQueue<PlaybackChunk>
    private val playbackClock: PlaybackClock

    private var ownsAudioEnvironment: Boolean = false

    // The native side emits system volume events only while count > 0.
    private val listenerCount = AtomicInteger(0)

    // ---- conversation audio routing ---------------------------------------
    @Volatile private var captureModeName: String? = null
    @Volatile private var preferredInputId: String? = null
    @Volatile private var mediaOutputDeviceId: String? = null
    @Volatile private var mediaRouteFailed = false
    @Volatile private var conversationPlayback: ConversationPlaybackSettings? = null
    @Volatile private var callVolumeMuted = false
    @Volatile private var captureRate = 16000
    private val speakerHold = ConversationSpeakerHold()
    private val routeHandler = Handler(Looper.getMainLooper())
    private val holdReassert = Runnable {
        if (!speakerHold.reassert(speakerHoldConditions())) return@Runnable
        Log.i("SimulAudio", "speaker hold: re-asserting after capture-route settle")
        updateSpeaker()
    }

    private var playbackClockRate = 0
    // The AudioTrack currently owned by the playback worker.
    private var activePlaybackTrack: AudioTrack? = null
    private val playbackTrackLock = Any()
    private val firstPlaybackEnqueueMs = AtomicLong(0L)
    private val firstPlaybackWriteLogged = AtomicBoolean(false)

    private val systemVolumeHandler = Handler(Looper.getMainLooper())
    private var systemVolumeObserving = false
    private var systemVolumeKey: String? = null

    class ProbeResult(val record: AudioRecord, val sampleRate: Int, val source: Int)

    private fun playbackLoop() {
        /**
         * -19 is the value of Process.THREAD_PRIORITY_URGENT_AUDIO, so the writer thread runs
         * ahead of ordinary work and stays ahead of the track's buffer.
         */
        android.os.Process.setThreadPriority(-19)
        var track: AudioTrack? = null
        var trackRate = 0
        var lastUnderrunCount = 0
        var lastWriteMs = 0L
        try {
            while (playbackRunning.get()) {
                awaitRouteGate()
                // awaitRouteGate may block, so running is checked again before taking a chunk;
                // otherwise a stop during the wait would still play one more chunk.
                if (!playbackRunning.get()) return
                // The 200 ms timeout makes an idle loop re-check playbackRunning at least that
                // often, so stopping never waits on an empty queue.
                val chunk = playbackQueue.poll(200L) ?: continue
                // Chunks queued before the generation was bumped are discarded here, without
                // creating or touching a track.
                if (chunk.generation != playbackGeneration.get()) continue
                // A new sample rate needs a fresh AudioTrack.
                if (track == null || chunk.sampleRate != trackRate) {
                    track?.let { old ->
                        releaseTrack(old)
                        // The old track is released first and its pending clock events are drained
                        // under the lock, then emitted outside it so listeners never run while the
                        // lock is held.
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
                    // Publishing the track, setting the clock rate and starting playback under one
                    // lock means other holders of the lock never see a new track with the old
                    // rate.
                    synchronized(playbackTrackLock) {
                        activePlaybackTrack = created
                        playbackClockRate = chunk.sampleRate
                        created.play()
                    }
                }
                val current = track ?: continue
                if (mediaOutputDeviceId != null) {
                    // While the chosen media route has failed, chunks are consumed and dropped
                    // rather than played on another device.
                    if (mediaRouteFailed) continue
                    val routedId = current.routedDevice?.id?.toString()
                    // verifyMediaRoute is only consulted when the track reports a different routed
                    // device id than the chosen one.
                    if (routedId != mediaOutputDeviceId && !verifyMediaRoute(current, chunk.sampleRate)) {
                        failMediaRoute()
                        continue
                    }
                }
                val settings = conversationPlayback
                val pcm = if (settings != null) {
                    settings.applyGain(chunk.data, chunk.language)
                } else {
                    chunk.data
                }
                // applyGain returns null for a language with no receiver; that chunk is skipped
                // and reported instead of being played unadjusted.
                if (pcm == null) {
                    emitPlaybackErrorThrottled("conversation_receiver_missing", "Unknown receiving language")
                } else {
                    val delivered = RecoveringPcmWriter().write(
                        pcm.size,
                        {
                            // Retrying stops as soon as playback stops, the route fails, or a
                            // newer generation makes this chunk stale.
                            playbackRunning.get() && !mediaRouteFailed &&
                                chunk.generation == playbackGeneration.get()
                        },
                        { SystemClock.elapsedRealtime() },
                        { Thread.sleep(5L) },
                        { offset, size ->
                            awaitRouteGate()
                            synchronized(playbackTrackLock) {
                                val target = track
                                // -1 is returned when there is no track, the route failed, the
                                // chunk went stale, playback stopped, or write threw
                                // IllegalStateException.
                                var written = -1
                                if (target != null && !mediaRouteFailed &&
                                    chunk.generation == playbackGeneration.get() && playbackRunning.get()
                                ) {
                                    try {
                                        if (target.playState != AudioTrack.PLAYSTATE_PLAYING) {
                                            target.play()
                                        }
                                        // Non-blocking writes may accept fewer bytes than size;
                                        // count is in bytes, so 3200 bytes adds 1600 samples to
                                        // the clock.
                                        val count = target.write(pcm, offset, size, AudioTrack.WRITE_NON_BLOCKING)
                                        if (count > 0) {
                                            // 16-bit PCM: two bytes per sample.
                                            playbackClock.append(chunk.segmentId, chunk.language, count / 2)
                                            // compareAndSet lets only the first successful write
                                            // log the queue latency, measured from the first
                                            // enqueue time when one was recorded.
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
                            // Samples already inside the dead track are lost, so the clock is
                            // reset rather than carried over to the replacement.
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
                            // The result is true only when a replacement exists and, if a media
                            // device was chosen, the track verifiably plays on it.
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
                    // A still-current chunk that could not be delivered drops the track, so the
                    // next chunk builds a fresh one.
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
                            // underrunCount is cumulative per track; lastUnderrunCount is zeroed
                            // whenever a new track is made, so counts compare within one track.
                            val underrunCount = track?.underrunCount ?: 0
                            if (underrunCount > lastUnderrunCount) {
                                val previous = lastWriteMs
                                // Only report underruns between closely spaced writes.
                                if (previous != 0L && now - previous < 250L) {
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
            // The finally block runs on normal exit and on exceptions, so the worker's track is
            // always released; clock rate 0 means no active track.
            track?.let { releaseTrack(it) }
            synchronized(playbackTrackLock) {
                playbackClock.reset()
                playbackClockRate = 0
            }
        }
    }

    private fun playbackUsage(): Int {
        // Voice-call mode plays as voice communication unless an explicit media output device was
        // chosen, which needs media usage.
        if (isVoiceCallMode() && mediaOutputDeviceId == null) {
            return AudioAttributes.USAGE_VOICE_COMMUNICATION
        }
        return AudioAttributes.USAGE_MEDIA
    }

    private fun preferredCaptureSource(): Int {
        if (captureModeName == "recognition") {
            return MediaRecorder.AudioSource.VOICE_RECOGNITION
        }
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION
    }

    // Tries the preferred source, then the plain mic, at each supported rate.
    private fun probeAudioRecord(): ProbeResult? {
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
                    // The buffer is at least twice the minimum and at least 200 ms of 16-bit mono
                    // audio: at 16000 Hz, rate * 2 / 5 is 6400 bytes, 3200 samples.
                    val bufferSize = maxOf(minBufferSize * 2, rate * 2 / 5)
                    val record = AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize)
                    pending = record
                    if (record.state != AudioRecord.STATE_INITIALIZED) continue
                    // An input that can no longer be resolved permanently switches the preference
                    // to "system", so later probes do not keep failing on it.
                    if (preferredInputId != "system" && selectedInput() == null) {
                        preferredInputId = "system"
                    }
                    // A device that refuses the preferred input moves on to the next rate or
                    // source instead of recording from an unintended mic.
                    if (!record.setPreferredDevice(selectedInput())) continue
                    record.startRecording()
                    if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) continue
                    Log.i("SimulAudio",
                        "AudioRecord started: source=$source rate=$rate bufferSize=$bufferSize")
                    // Clearing pending hands ownership to the caller so the finally block does not
                    // release the returned record.
                    pending = null
                    return ProbeResult(record, rate, source)
                } catch (e: SecurityException) {
                    // A missing permission is rethrown rather than logged; no other source or rate
                    // could succeed, and the finally block still releases the record.
                    throw e
                } catch (e: Exception) {
                    Log.w("SimulAudio", "AudioRecord probe failed: source=$source rate=$rate", e)
                } finally {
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
     * rate / 25 is 40 ms of samples, 640 at 16000 Hz, with a floor of 256.
     */
    private fun readBufferSamples(rate: Int): Int = maxOf(rate / 25, 256)

    private fun readGuestHistoryAudioPart(key: String, start: Double, maxBytes: Double, promise: Promise) {
        try {
            // Bridge numbers arrive as Double; toInt truncates any fraction.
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

    private fun rebuildRecord(): Int? {
        // The old record is released even when capture has stopped; a new one is probed only while
        // captureRunning is set.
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
                // The probe may settle on a different rate than before, so the caller gets the new
                // rate back.
                captureRate = result.sampleRate
                attachEffects(record.audioSessionId, result.source)
                return result.sampleRate
            }
        }
        return null
    }

    internal fun reconcileSpeakerHold() {
        val held = try {
            // If reconciling throws, the currently applied state decides whether re-asserts stay
            // scheduled.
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

    private fun recoverOwnedAudioEnvironment(reason: String): Boolean {
        // Route recovery only applies to a running session.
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
            // Throwing here routes a rejected output device through the same log and
            // audio_route_changed error as other failures.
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

    private fun refreshSystemVolume() {
        // systemVolumeObserving and systemVolumeKey are only read and written here on the main
        // looper, so calls from other threads are re-posted.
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
        // Unchanged readings, compared by key, emit nothing.
        if (reading.key == systemVolumeKey) return
        systemVolumeKey = reading.key
        val context = reactApplicationContext
        // Events are emitted only to an active React instance with at least one listener; the key
        // is still updated when nothing is emitted.
        if (context.hasActiveReactInstance() && listenerCount.get() > 0) {
            try {
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("SimulAudioSystemVolume", systemVolumeMap(reading))
            } catch (e: Exception) {
                Log.w("SimulAudio", "emit SimulAudioSystemVolume failed", e)
            }
        }
    }
}
