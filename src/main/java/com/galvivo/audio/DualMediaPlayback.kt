package com.galvivo.audio

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log

/**
 * Plays each output language on its own device at the same time: languages[i] on outputs[i], one
 * lane (track, queue, clock and writer thread) per pair.
 */
class DualMediaPlayback(
  outputs: List<AudioDeviceInfo>,
  languages: List<String>,
  private val builtInMic: () -> Boolean,
  private val onEvents: (List<PlaybackClockEvent>) -> Unit,
  private val onFailure: (String) -> Unit,
) {
  internal class Chunk(val data: ByteArray, val sampleRate: Int, val generation: Int, val segmentId: String, val language: String)

  /** One output device with the language it plays. */
  class Lane(val output: AudioDeviceInfo, val language: String) {
    private val queue = BoundedChunkQueue<Chunk>(50)
    private val clock = PlaybackClock(800L)
    private val lock = Any()
    @Volatile private var generation = 0
    private var track: AudioTrack? = null
    private var trackRate = 0
    internal var thread: Thread? = null

    internal fun offer(chunk: Chunk) = queue.offer(chunk)

    internal fun nextGeneration(): Int = ++generation

    internal fun clear() {
      synchronized(lock) {
        nextGeneration()
        queue.clear()
        track?.let {
          try {
            it.pause()
            it.flush()
            it.play()
          } catch (_: IllegalStateException) {
          }
        }
        clock.reset()
      }
    }

    internal fun current(): Int = generation

    /** Writes one queued chunk, if any, and reports the clock's events; false once the lane failed. */
    internal fun pump(owner: DualMediaPlayback): Boolean {
      val chunk = queue.poll(20L)
      val events = synchronized(lock) {
        if (chunk != null && chunk.generation == generation) {
          if (track == null || trackRate != chunk.sampleRate) {
            track?.release()
            track = owner.createTrack(output, chunk.sampleRate) ?: return false
            trackRate = chunk.sampleRate
          }
          val target = track!!
          if (target.playState != AudioTrack.PLAYSTATE_PLAYING) target.play()
          val written = target.write(chunk.data, 0, chunk.data.size, AudioTrack.WRITE_BLOCKING)
          if (written < 0) return false
          clock.append(chunk.segmentId, chunk.language, (written / 2).toLong())
        }
        val active = track ?: return true
        // A lane that the system moved to another device no longer plays where it should.
        val routed = active.routedDevice
        if (routed != null && routed.id != output.id) return false
        clock.advanceToRaw(active.playbackHeadPosition, SystemClock.elapsedRealtime())
      }
      if (events.isNotEmpty()) owner.onEvents(events)
      return true
    }

    internal fun release() {
      synchronized(lock) {
        queue.clear()
        track?.let {
          try { it.stop() } catch (_: Exception) {}
          it.release()
        }
        track = null
        clock.reset()
      }
    }
  }

  private val lanes = outputs.mapIndexed { index, output -> Lane(output, languages.getOrElse(index) { "" }) }
  @Volatile private var running = false

  fun start(rate: Int) {
    running = true
    for (lane in lanes) {
      lane.thread = Thread({
        while (running) {
          if (!lane.pump(this)) {
            if (running) onFailure("Dual output route unavailable (${lane.language})")
            return@Thread
          }
        }
      }, "SimulAudioDual-${lane.language}-$rate").also { it.start() }
    }
  }

  fun offer(pcm: ByteArray, rate: Int, segmentId: String, language: String) {
    val lane = lanes.firstOrNull { it.language == language } ?: return
    lane.offer(Chunk(pcm, rate, lane.current(), segmentId, language))
  }

  fun clear() = lanes.forEach { it.clear() }

  fun clear(language: String) {
    lanes.firstOrNull { it.language == language }?.clear()
  }

  fun close() {
    running = false
    for (lane in lanes) {
      lane.thread?.let { if (it !== Thread.currentThread()) it.join(1500L) }
      releaseLane(lane)
    }
  }

  internal fun createTrack(output: AudioDeviceInfo, sampleRate: Int): AudioTrack? {
    val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    if (minBufferSize <= 0) return null
    // With the phone's own microphone capturing, the speaker lane plays as a call so the platform's
    // echo canceller can take it out of the capture.
    val usage = if (output.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && builtInMic()) {
      AudioAttributes.USAGE_VOICE_COMMUNICATION
    } else {
      AudioAttributes.USAGE_MEDIA
    }
    return try {
      val track = AudioTrack(
        AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
        AudioFormat.Builder()
          .setSampleRate(sampleRate)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build(),
        maxOf(minBufferSize * 2, sampleRate * 2 / 5),
        AudioTrack.MODE_STREAM,
        AudioManager.AUDIO_SESSION_ID_GENERATE,
      )
      if (track.state != AudioTrack.STATE_INITIALIZED || !track.setPreferredDevice(output)) {
        track.release()
        return null
      }
      track
    } catch (e: Exception) {
      Log.w("SimulAudio", "dual AudioTrack creation failed at $sampleRate Hz", e)
      null
    }
  }

  companion object {
    /** Stops the lane's track and drops what it still had queued. */
    @JvmStatic
    fun releaseLane(lane: Lane) = lane.release()
  }
}
