/*
 * Drives ReadAloudModule through the calls JavaScript makes, against Robolectric's
 * ShadowTextToSpeech holding five fake voices. The engine's start-up is reported by hand with
 * ttsStarted, so each test chooses whether requests meet a ready engine, a failed one or one not
 * yet started. Promises come back through JsPromise, and ReadAloudEvent states through JsEvents.
 * The cases cover voice languages, chunking long text, cancelling by a newer speak or by stop,
 * refusals, audio focus and listener counting.
 */
package com.galvivo.audio

import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.galvivo.JsEvents
import com.galvivo.JsPromise
import com.galvivo.MainActivity
import com.galvivo.launchApp
import com.galvivo.module
import com.galvivo.waitFor
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ReadAloudModuleTest {
  private lateinit var app: ActivityController<MainActivity>
  private lateinit var module: ReadAloudModule
  private lateinit var events: JsEvents
  /**
   * 1,000 copies of "word " without the last space come to 4,999 characters, so a 4,000-character
   * limit gives 800 words ending in a space, then the remaining 999 characters.
   */
  private val longText = "word ".repeat(1000).trim()

  private fun voice(name: String, locale: Locale, network: Boolean = false, features: Set<String> = emptySet()) =
    Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network, features)

  @Before
  fun start() {
    ShadowTextToSpeech.addVoice(voice("en-us-local", Locale.US))
    ShadowTextToSpeech.addVoice(voice("en-us-second", Locale.US))
    ShadowTextToSpeech.addVoice(voice("de-de-local", Locale.GERMANY))
    ShadowTextToSpeech.addVoice(voice("fr-fr-network", Locale.FRANCE, network = true))
    // Only the US and German voices are local and installed; the French one needs the network and
    // the Spanish one carries the not-installed feature.
    ShadowTextToSpeech.addVoice(voice("es-es-missing", Locale("es", "ES"), features = setOf(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)))
    app = launchApp()
    module = app.module("ReadAloud")
    events = JsEvents(app.get().reactContext)
  }

  private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

  /** The system's speech engine reports the end of its start-up, as it does some time after TextToSpeech is made. */
  private fun ttsStarted(status: Int = TextToSpeech.SUCCESS) {
    waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null && tts().onInitListener != null }
    tts().onInitListener.onInit(status)
  }

  private fun states() = events.named("ReadAloudEvent").map { it["id"] to it["state"] }

  /**
   * The options map is sent only for keepSession; otherwise the module gets null.
   */
  private fun speak(id: String, text: String, language: String = "en-US", keepSession: Boolean = false) =
    JsPromise().also { module.speak(id, text, language, if (keepSession) JavaOnlyMap.of("keepSession", true) else null, it.promise) }

  @Test
  fun readsTheVoicesLanguagesAndALongTextChunkByChunk() {
    module.addListener("ReadAloudEvent")
    val languages = JsPromise()
    module.getVoiceLanguages(languages.promise)
    ttsStarted()
    // Each language once; voices that need the network or are not installed do not count.
    assertEquals(listOf("de-DE", "en-US"), (languages.await() as JavaOnlyArray).toArrayList().map { it as String }.sorted())

    assertEquals(true, speak("m1", longText).await())
    waitFor { states().size == 2 }
    assertEquals(listOf("m1" to "started", "m1" to "finished"), states())
    assertEquals(listOf(longText.substring(0, 4000), longText.substring(4000)), tts().spokenTextList)
    // Both US voices share the tag and quality, so the name decides: "en-us-local" sorts before
    // "en-us-second".
    assertEquals("en-us-local", tts().currentVoice.name)
  }

  @Test
  fun aNewSpeakOrStopCancelsTheEarlierRequest() {
    module.addListener("ReadAloudEvent")
    val first = speak("a", "Hello there")
    // Only the instance is awaited, not its start-up, so both requests are made before the engine
    // is ready.
    waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
    val second = speak("b", "Good morning")
    // The second speak settles the first with false, not with an error.
    assertEquals(false, first.await())
    module.stop()
    assertEquals(false, second.await())
    // The engine's start-up arriving late speaks nothing for cancelled requests.
    ttsStarted()
    // Runs whatever the start-up posted to the main thread before the events are read.
    ShadowLooper.idleMainLooper()
    assertEquals(listOf("a" to "cancelled", "b" to "cancelled"), states())
    assertEquals(emptyList<String>(), tts().spokenTextList)
  }

  @Test
  fun refusesAnUnavailableEngineBlankTextALanguageWithoutVoiceAndAPausedApp() {
    val languages = JsPromise()
    module.getVoiceLanguages(languages.promise)
    ttsStarted(TextToSpeech.ERROR)
    assertEquals("read_aloud_unavailable", languages.awaitError())

    assertEquals("read_aloud_empty", speak("a", "  \n ").awaitError())
    val french = speak("b", "Bonjour", "fr-FR")
    ttsStarted()
    // fr-FR has only the network voice, which does not count.
    assertEquals("read_aloud_no_voice", french.awaitError())

    // Speak is refused while the activity is paused and is accepted again once it resumes.
    app.pause()
    assertEquals("read_aloud_unavailable", speak("c", "Hello").awaitError())
    app.resume()
    assertEquals(true, speak("d", "Hello").await())
  }

  @Test
  fun losingAudioFocusStopsSpeechWhileASessionsFocusIsLeftAlone() {
    module.addListener("ReadAloudEvent")
    val audio = shadowOf(app.get().getSystemService(AudioManager::class.java))
    val kept = speak("s", "Hello", keepSession = true)
    ttsStarted()
    assertEquals(true, kept.await())
    // A keepSession request asks for no audio focus of its own.
    assertNull(audio.lastAudioFocusRequest)

    // The main looper runs task by task until the first chunk has started, so the loss comes while it speaks.
    val spoken = speak("m", longText)
    val looper = shadowOf(Looper.getMainLooper())
    repeat(50) { if (("m" to "started") !in states()) looper.runOneTask() }
    assertEquals(true, spoken.value)
    val focus = audio.lastAudioFocusRequest
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.durationHint)
    // The gain changes nothing; only the transient loss that follows cancels "m".
    focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    waitFor { ("m" to "cancelled") in states() }
    assertSame(focus.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
    // Only the first 4,000-character chunk of the long text reached the engine before the cancel.
    assertEquals(listOf("Hello", longText.substring(0, 4000)), tts().spokenTextList)

    // A loss reported late to the stopped request's listener leaves the next request alone.
    val next = speak("n", "Hello again")
    focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    assertEquals(true, next.await())
    waitFor { ("n" to "finished") in states() }
    assertEquals(listOf("s" to "started", "s" to "finished", "m" to "started", "m" to "cancelled", "n" to "started", "n" to "finished"), states())
  }

  @Test
  fun eventsReachJavaScriptOnlyWhileItListens() {
    // No listener is registered yet, so the states of "a" are not sent to JavaScript.
    val first = speak("a", "One")
    ttsStarted()
    assertEquals(true, first.await())
    module.addListener("ReadAloudEvent")
    speak("b", "Two").await()
    // Removing more listeners than were added leaves none, not a debt that a later add would pay off.
    module.removeListeners(3.0)
    speak("c", "Three").await()
    module.addListener("ReadAloudEvent")
    speak("d", "Four").await()
    // Waits until the fourth text has reached the engine, so that the events of "d" have had the
    // chance to arrive.
    waitFor { tts().spokenTextList.size == 4 }
    assertEquals(listOf("b" to "started", "b" to "finished", "d" to "started", "d" to "finished"), states())
  }
}
