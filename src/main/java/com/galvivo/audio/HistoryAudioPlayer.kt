/*
 * Plays one history clip at a time on the main looper: every public call posts its work to handler
 * and returns whether the post was queued. play releases any previous clip, requests transient
 * focus, prepares a MediaPlayer asynchronously, seeks to the start if needed and then starts,
 * resolving the stored promise true. Any failure or replacement resolves that promise false
 * through release. Once playing, the progress runnable reports position and ends the clip at the
 * end bound, while the focus listener pauses, resumes or stops it. Listeners compare their
 * MediaPlayer with player, so callbacks from a released instance do nothing.
 */
package com.galvivo.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Promise
import com.galvivo.audio.HistoryAudioPlayerKt.nextProgressDelayMs
import java.io.File

/**
 * Single-player history playback with audio-focus policy and optional timed clip bounds.
 */
class HistoryAudioPlayer(
  context: Context,
  private val emit: (status: String, positionMs: Int, durationMs: Int, detail: String) -> Unit,
) {
  /** [isCurrent] must return true before preparing and again before starting playback. */
  fun play(
    file: File,
    playbackRate: Float,
    startMs: Int,
    endMs: Int,
    promise: Promise,
    isCurrent: () -> Boolean,
  ): Boolean {
    return handler.post {
      if (!isCurrent()) {
        promise.resolve(false)
        return@post
      }
      // Releasing first resolves any earlier pending promise false and abandons its focus before
      // this clip claims both.
      release()
      pending = promise
      try {
        // Playback proceeds even when focus is not granted; hasFocus only decides whether release
        // abandons it.
        hasFocus = when {
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
              .setAudioAttributes(attributes)
              .setOnAudioFocusChangeListener(focusListener, handler)
              .build()
            focusRequest = request
            am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
          }
          else -> @Suppress("DEPRECATION")
          am.requestAudioFocus(
            focusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
          ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
        pausedByFocus = false
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(attributes)
        mediaPlayer.setOnErrorListener { mp, what, extra ->
          if (player === mp) fail("media_error_${what}_${extra}")
          // Returning true marks the error handled, so MediaPlayer does not also call the
          // completion listener.
          true
        }
        mediaPlayer.setOnCompletionListener { mp ->
          if (player === mp) {
            emit("finished", mp.currentPosition, duration, "")
            release()
          }
        }
        mediaPlayer.setOnPreparedListener { mp ->
          if (player !== mp) return@setOnPreparedListener
          // Preparation is asynchronous, so currency is checked again before any seek or start.
          if (!isCurrent()) {
            release()
            return@setOnPreparedListener
          }
          try {
            val trackDuration = mp.duration
            duration = maxOf(0, trackDuration)
            speed = if (playbackRate > 0f) playbackRate else 1.0f
            // For a 10,000 ms clip, startMs 12,000 starts at 9,999; endMs 5,000 is then not past
            // the start, so end is 0 and the clip plays to its natural end. With startMs 2,000,
            // endMs 15,000 becomes 10,000.
            val resolvedStart = startMs.coerceIn(0, maxOf(0, duration - 1))
            val boundedEnd = if (endMs > resolvedStart) {
              minOf(endMs, duration)
            } else {
              0
            }
            end = boundedEnd
            if (resolvedStart > 0) {
              mp.setOnSeekCompleteListener { seekMp ->
                if (player === seekMp) {
                  // Cleared so the listener runs once and cannot start playback again on a later
                  // seek completion.
                  seekMp.setOnSeekCompleteListener(null)
                  beginPlayback(mp, isCurrent, playbackRate)
                }
              }
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mp.seekTo(resolvedStart.toLong(), MediaPlayer.SEEK_CLOSEST)
              } else {
                mp.seekTo(resolvedStart)
              }
            } else {
              beginPlayback(mp, isCurrent, playbackRate)
            }
          } catch (_: Exception) {
            fail("audio_prepare_failed")
          }
        }
        mediaPlayer.setDataSource(file.absolutePath)
        mediaPlayer.prepareAsync()
      } catch (_: Exception) {
        fail("audio_prepare_failed")
      }
    }
  }

  /**
   * onStopped runs on the main looper after release, so the caller sees the player idle and any
   * pending promise already resolved false.
   */
  fun stop(onStopped: (() -> Unit)? = null): Boolean = handler.post(ModuleTask(this, 0, onStopped))

  /** Runs on the main looper, posted as ModuleTask's kind 0. */
  fun stopAndNotify(onStopped: (() -> Unit)?) {
    release()
    onStopped?.invoke()
  }

  /** Adjusts the playback speed of the current clip in place, keeping its position.
   * Resolves true only when it actually applied; false when idle, still starting or
   * when the framework rejects, without stopping or replacing the clip. */
  fun setRate(rate: Float, promise: Promise): Boolean = handler.post {
    val mediaPlayer = player
    // No-op while no clip is loaded or a start is still pending.
    if (mediaPlayer == null || pending != null || !rate.isFinite() || rate <= 0f) {
      promise.resolve(false)
      return@post
    }
    try {
      if (!mediaPlayer.isPlaying) {
        Log.d("HistoryAudioPlayer", "setRate($rate): not playing")
        promise.resolve(false)
        return@post
      }
      // Rates outside the range are clamped, so 3.0 applies as 2.0; pitch is pinned at 1.0 so the
      // speech keeps its tone.
      val clampedRate = rate.coerceIn(0.5f, 2.0f)
      mediaPlayer.playbackParams =
        mediaPlayer.playbackParams.setSpeed(clampedRate).setPitch(1.0f)
      speed = clampedRate
      // Re-arm the progress loop with the recomputed wall-clock delay.
      handler.removeCallbacks(progress)
      handler.postDelayed(progress, nextProgressDelayMs(mediaPlayer.currentPosition, end, speed))
      Log.d("HistoryAudioPlayer", "setRate($clampedRate): applied in place at ${mediaPlayer.currentPosition} ms")
      promise.resolve(true)
    } catch (error: Exception) {
      Log.w("HistoryAudioPlayer", "setRate($rate) failed: ${error.message}")
      promise.resolve(false)
    }
  }

  // Applies the requested rate, then starts audible output.
  private fun beginPlayback(mp: MediaPlayer, isCurrent: () -> Boolean, playbackRate: Float) {
    if (player !== mp) return
    if (!isCurrent()) {
      release()
      return
    }
    try {
      if (playbackRate > 0f && playbackRate != 1f) {
        mp.playbackParams = mp.playbackParams.setSpeed(playbackRate)
      }
      mp.start()
      emit("started", mp.currentPosition, duration, "")
      // pending is cleared after resolving, so a later release does not resolve the same promise
      // false.
      pending?.resolve(true)
      pending = null
      // Starts the progress loop; setRate and a focus resume re-arm it with the same delay
      // function.
      handler.postDelayed(progress, nextProgressDelayMs(mp.currentPosition, end, speed))
    } catch (_: Exception) {
      fail("playback_rate_unsupported")
    }
  }

  private val handler = Handler(Looper.getMainLooper())
  private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val attributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()
  private var player: MediaPlayer? = null
  private var pending: Promise? = null
  private var focusRequest: AudioFocusRequest? = null
  private var hasFocus = false
  private var pausedByFocus = false
  private var duration = 0
  private var end = 0
  private var speed = 1.0f
  private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
    handler.post { dispatchFocusChange(change) }
  }

  /** Applies an audio focus change to the current clip; runs on the main looper. */
  fun dispatchFocusChange(change: Int) {
    val mediaPlayer = player ?: return
    val action = AudioFocusPolicy.onFocusChange(change, pausedByFocus)
    when (action) {
      AudioFocusAction.STOP -> {
        emit("error", 0, duration, "audio_focus_lost")
        release()
      }
      AudioFocusAction.PAUSE -> try {
        if (mediaPlayer.isPlaying) mediaPlayer.pause()
        handler.removeCallbacks(progress)
        // pausedByFocus is handed to AudioFocusPolicy on the next change, and release clears it.
        pausedByFocus = true
      } catch (_: IllegalStateException) {
        fail("playback_failed")
      }
      AudioFocusAction.RESUME -> try {
        pausedByFocus = false
        mediaPlayer.start()
        handler.postDelayed(progress, nextProgressDelayMs(mediaPlayer.currentPosition, end, speed))
      } catch (_: IllegalStateException) {
        fail("playback_failed")
      }
      AudioFocusAction.NONE -> Unit
    }
  }
  private val progress = object : Runnable {
    override fun run() {
      val mediaPlayer = player ?: return
      try {
        val position = mediaPlayer.currentPosition
        // end is 0 when no bound applies, so an unbounded clip ends only through the completion
        // listener.
        if (end > 0 && position >= end) {
          emit("finished", position, duration, "")
          release()
          return
        }
        emit("progress", position, duration, "")
        handler.postDelayed(this, nextProgressDelayMs(position, end, speed))
      } catch (_: IllegalStateException) {
        fail("playback_failed")
      }
    }
  }

  private fun fail(detail: String) {
    emit("error", 0, duration, detail)
    release()
  }

  private fun release() {
    handler.removeCallbacks(progress)
    val activePlayer = player
    // player is nulled before the old instance is released, so its pending callbacks fail the
    // identity checks.
    player = null
    activePlayer?.release()
    pending?.resolve(false)
    pending = null
    duration = 0
    end = 0
    pausedByFocus = false
    speed = 1.0f
    // Focus is abandoned only if it was granted; on older platforms the same listener passed to
    // the request identifies it.
    if (hasFocus) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        focusRequest?.let(am::abandonAudioFocusRequest)
      } else {
        @Suppress("DEPRECATION")
        am.abandonAudioFocus(focusListener)
      }
    }
    focusRequest = null
    hasFocus = false
  }
}
