/*
 * Wraps Android text-to-speech and audio focus behind ReadAloudEngine. initialize creates one
 * TextToSpeech, gathers every caller's result callback and answers them all once: on the engine's
 * init result, on an 8-second timeout, or on a constructor exception. A generation token ensures
 * that only the first of these counts for a given attempt. prepare picks an installed offline
 * voice by name, sets audio attributes and, for media audio, requests transient ducking focus
 * tagged with focusGeneration. speak then flushes and plays, and stop or shutdown invalidate the
 * focus token so late focus losses are dropped.
 */
package com.galvivo.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice

// Owns every Android API used for reading aloud. Platform callbacks post to main before
// touching TextToSpeech, its queue or its focus, keeping state serial on main.
// Focus is requested only in prepare, and not for communication audio.
internal class AndroidReadAloudEngine(context: Context, private val main: Handler): ReadAloudEngine {
  /**
   * These properties are read each time a progress event runs on main, so assigning them after
   * initialize still takes effect.
   */
  var onStarted: (String) -> Unit = {}
  var onFinished: (String) -> Unit = {}
  var onCancelled: (String) -> Unit = {}
  var onFocusLost: () -> Unit = {}

  private val context = context.applicationContext
  private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private var tts: TextToSpeech? = null
  private var ready = false
  /**
   * Identifies the current initialization attempt; it is bumped on failure and on shutdown so
   * stale init results or timeouts are ignored.
   */
  private var generation = 0
  /**
   * Bumped for each focus request and each stop, so a loss reported for an abandoned request never
   * reaches onFocusLost.
   */
  var focusGeneration = 0
  private var timeout: Runnable? = null
  /**
   * Callers that arrived while an attempt was pending; all receive the same outcome at once.
   */
  private val waiting = ArrayList<(Boolean) -> Unit>()
  private var legacyFocus: AudioManager.OnAudioFocusChangeListener? = null
  private var focus: AudioFocusRequest? = null

  override fun initialize(result: (Boolean) -> Unit) {
    if (ready) {
      result(true)
      return
    }
    waiting.add(result)
    // An attempt is already in flight, so this caller just waits for its outcome.
    if (tts != null) {
      return
    }
    // Example: token 1 times out, so finishInitialize bumps generation to 2, and a late OnInit
    // carrying token 1 is then discarded in postInitialize.
    val token = ++generation
    val timer = Runnable { finishInitialize(token, false) }
    timeout = timer
    main.postDelayed(timer, 8_000)
    try {
      tts = TextToSpeech(context, TextToSpeech.OnInitListener { status -> postInitialize(token, status) })
    } catch (e: Exception) {
      finishInitialize(token, false)
    }
  }

  override fun voices(): List<ReadAloudVoice> {
    // Empty when no engine exists or the engine reports no voices.
    val voices = tts?.voices ?: emptySet()
    val result = ArrayList<ReadAloudVoice>()
    for (voice in voices) {
      result.add(
        ReadAloudVoice(
          voice.name,
          voice.locale.toLanguageTag(),
          !voice.isNetworkConnectionRequired,
          voice.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true,
          voice.quality))
    }
    return result
  }

  override fun prepare(voice: ReadAloudVoice, useCommunicationAudio: Boolean): Boolean {
    val engine = tts ?: return false
    // Matches by name against the engine's current list and rejects network-only or not-installed
    // voices, whatever the passed flags say.
    val selected = engine.voices?.firstOrNull {
      it.name == voice.name && !it.isNetworkConnectionRequired && it.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true
    } ?: return false
    if (engine.setVoice(selected) == TextToSpeech.ERROR) {
      return false
    }
    val attributes = AudioAttributes.Builder()
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .setUsage(if (useCommunicationAudio) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
      .build()
    if (engine.setAudioAttributes(attributes) == TextToSpeech.ERROR) {
      return false
    }
    // Communication audio returns without touching focus or focusGeneration.
    if (useCommunicationAudio) {
      return true
    }
    val token = ++focusGeneration
    val listener = AudioManager.OnAudioFocusChangeListener { postFocusChange(token, it) }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Focus changes are delivered on main; the request is kept so stop can abandon it.
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(listener, main)
        .build()
      if (audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        false
      } else {
        focus = request
        true
      }
    } else {
      @Suppress("DEPRECATION")
      val granted = audio.requestAudioFocus(
        listener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
      if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        false
      } else {
        legacyFocus = listener
        true
      }
    }
  }

  override fun speak(text: String, utteranceId: String): Boolean {
    // QUEUE_FLUSH drops anything queued or speaking. The result is false without an engine or on
    // any non-SUCCESS status.
    return tts?.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), utteranceId) == TextToSpeech.SUCCESS
  }

  override fun stop() {
    // Bumped before abandoning, so a loss already posted for this request is ignored.
    focusGeneration++
    try { tts?.stop() } catch (e: Throwable) {}
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focus?.let { audio.abandonAudioFocusRequest(it) }
    }
    focus = null
    legacyFocus?.let { @Suppress("DEPRECATION") audio.abandonAudioFocus(it) }
    legacyFocus = null
  }

  override fun shutdown() {
    stop()
    // Invalidates any pending init result or timeout.
    generation++
    ready = false
    timeout?.let(main::removeCallbacks)
    timeout = null
    try { tts?.shutdown() } catch (e: Throwable) {}
    tts = null
    // Copied before clearing so a callback that calls initialize again lands in a fresh list.
    val callbacks = waiting.toList()
    waiting.clear()
    callbacks.forEach { it(false) }
  }

  fun postInitialize(token: Int, code: Int) {
    // The init listener may run off main, so work hops to main before touching state.
    main.post {
      if (generation != token) {
        return@post
      }
      if (code != TextToSpeech.SUCCESS) {
        finishInitialize(token, false)
        return@post
      }
      // Installed before success is reported, so events from the first speak are delivered; errors
      // and stops all map to onCancelled.
      tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
        override fun onStart(id: String) { main.post { onStarted(id) } }
        override fun onDone(id: String) { main.post { onFinished(id) } }
        override fun onError(id: String, errorCode: Int) { main.post { onCancelled(id) } }
        @Suppress("DEPRECATION")
        override fun onError(id: String) { main.post { onCancelled(id) } }
        override fun onStop(id: String, interrupted: Boolean) { main.post { onCancelled(id) } }
      })
      finishInitialize(token, true)
    }
  }

  fun finishInitialize(token: Int, ok: Boolean) {
    // Whichever of timeout, init result or exception arrives first wins; later ones fail this
    // check.
    if (generation != token) {
      return
    }
    timeout?.let(main::removeCallbacks)
    timeout = null
    ready = ok
    if (!ok) {
      // Failure discards the engine so the next initialize builds a new one.
      tts?.shutdown()
      tts = null
      generation++
    }
    val callbacks = waiting.toList()
    waiting.clear()
    callbacks.forEach { it(ok) }
  }

  fun postFocusChange(token: Int, change: Int) {
    // Only losses are forwarded; gains are ignored.
    if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
        change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
        change == AudioManager.AUDIOFOCUS_LOSS) {
      main.post {
        if (focusGeneration == token) {
          onFocusLost()
        }
      }
    }
  }

}
