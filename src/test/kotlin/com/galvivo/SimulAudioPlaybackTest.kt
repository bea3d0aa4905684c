/*
 * Tests how SimulAudio plays translated PCM: base64 PCM16 chunks and segments queued from
 * JavaScript reach Robolectric's AudioTrack shadow, where the fixture's played list records them
 * with their sample rate. Each segment reports started and finished as SimulAudioPlayback events.
 * Segments are queued with enqueuePlayback at 24 kHz, each tagged with an id and a language, and
 * most tests start a capture session before queueing. Other tests clear queued audio, set
 * per-language conversation receivers with volumes, and set per-output gains.
 */
package com.galvivo

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SimulAudio's playback jobs: translated PCM to the AudioTrack, its segment events, queue control, conversation receivers, gains. */
@RunWith(RobolectricTestRunner::class)
class SimulAudioPlaybackTest {
  private val f = SimulAudioFixture()

  @After
  fun close() = f.close()

  /**
   * The default of 2400 samples at 24 000 Hz is 100 ms, or 4800 bytes of PCM16.
   */
  private fun segment(id: String, language: String = "en", samples: Int = 2400, value: Short = 1000) =
    f.audio.enqueuePlayback(f.pcm(samples, value), JavaOnlyMap.of("sampleRate", 24000.0, "segmentId", id, "language", language))

  @Test
  fun chunksReachTheTrackAndEachSegmentReportsStartedThenFinished() {
    f.start()
    // A bare chunk, outside any segment, still reaches the track.
    f.audio.playChunk(f.pcm(2400), 24000.0)
    segment("s1")
    segment("s2")
    waitFor { f.playback("s1", "finished") && f.playback("s2", "started") }
    // The last segment's tail is held for more audio until JavaScript flushes it.
    Thread.sleep(100)
    assertFalse(f.playback("s2", "finished"))
    // flushPlayback releases the held tail so that s2 can finish.
    f.audio.flushPlayback()
    waitFor { f.playback("s2", "finished") }

    assertEquals(listOf("s1" to "started", "s1" to "finished", "s2" to "started", "s2" to "finished"),
      f.events.named("SimulAudioPlayback").map { it["segmentId"] to it["state"] })
    // Three blocks of 2400 samples reached the track, the chunk and two segments: 4800 bytes each,
    // 14 400 in all.
    assertEquals(3 * 4800, f.played.sumOf { it.second.size })
    assertTrue(f.played.all { it.first == 24000 })
  }

  @Test
  fun clearingTheQueueOrALanguageDropsWhatWasBuffered() {
    f.start()
    segment("s1")
    waitFor { f.playback("s1", "started") }
    // Clearing after s1 has started drops the rest of its audio.
    f.audio.clearPlaybackQueue()
    segment("s2", language = "fr")
    waitFor { f.playback("s2", "started") }
    // Clearing a language drops only the segments tagged with it, so s3 in English plays through.
    f.audio.clearPlaybackLanguage("fr")
    segment("s3")
    waitFor { f.playback("s3", "started") }
    f.audio.flushPlayback()
    waitFor { f.playback("s3", "finished") }
    // Cleared segments never finish: their audio was dropped.
    assertFalse(f.playback("s1", "finished"))
    assertFalse(f.playback("s2", "finished"))
  }

  @Test
  fun conversationReceiversAreKeptAndScaleTheirLanguage() {
    // Each receiver pairs a language with an output and a volume; the module keeps them and
    // reports them back.
    val config = JavaOnlyMap.of(
      "top", JavaOnlyMap.of("language", "en", "output", "phone", "volume", 0.5),
      "bottom", JavaOnlyMap.of("language", "zh", "output", "headset", "volume", 1.0),
    )
    JsPromise().also { f.audio.configureConversationPlayback(config, it.promise) }.await()
    val kept = (JsPromise().also { f.audio.getConversationPlaybackSettings(it.promise) }.await() as ReadableMap).toHashMap()
    assertEquals(mapOf("language" to "en", "output" to "phone", "volume" to 0.5), kept["top"])
    assertEquals(mapOf("language" to "zh", "output" to "headset", "volume" to 1.0), kept["bottom"])

    f.start()
    // Four samples of 1000 give eight bytes; with the top receiver's 0.5 volume for English, the
    // first sample becomes 500.
    segment("s1", language = "en", samples = 4, value = 1000)
    // German has no receiver, which is reported as an error event instead of being played.
    segment("s2", language = "de")
    waitFor { f.played.isNotEmpty() && f.events.named("SimulAudioError").isNotEmpty() }
    // 1000 at half volume is 500 (0x01f4).
    assertEquals(listOf<Byte>(0xf4.toByte(), 0x01), f.played.first().second.take(2))
    assertEquals("conversation_receiver_missing", f.events.named("SimulAudioError").single()["code"])
  }

  @Test
  fun invalidOrBusyConversationReceiversAreRefused() {
    fun receivers(topLanguage: String, topOutput: String, volume: Double) = JavaOnlyMap.of(
      "top", JavaOnlyMap.of("language", topLanguage, "output", topOutput, "volume", volume),
      "bottom", JavaOnlyMap.of("language", "zh", "output", "headset", "volume", 1.0),
    )
    // All four are refused: a top language equal to the bottom's, an unknown output, a volume
    // above 1, and a missing receiver.
    for (bad in listOf(receivers("zh", "phone", 1.0), receivers("en", "tv", 1.0), receivers("en", "phone", 1.5), JavaOnlyMap.of("top", null))) {
      assertEquals("invalid_conversation_playback", JsPromise().also { f.audio.configureConversationPlayback(bad, it.promise) }.awaitError())
    }
    // Since every configuration was refused, no settings are kept and the read resolves null.
    assertNull(JsPromise().also { f.audio.getConversationPlaybackSettings(it.promise) }.await())

    JsPromise().also { f.audio.configureConversationPlayback(receivers("en", "phone", 1.0), it.promise) }.await()
    f.start()
    // During a session only the volumes may change, not who hears what where.
    JsPromise().also { f.audio.configureConversationPlayback(receivers("en", "phone", 0.2), it.promise) }.await()
    // Moving the top receiver to the headset during the session is refused as busy.
    assertEquals("conversation_playback_busy",
      JsPromise().also { f.audio.configureConversationPlayback(receivers("en", "headset", 0.2), it.promise) }.awaitError())
  }

  @Test
  fun playbackGainsAreClampedPerOutputAndReported() {
    // A gain above 1 is clamped, and the clamped value is returned.
    assertEquals(1.0, JsPromise().also { f.audio.setPlaybackGain("phone", 1.5, it.promise) }.await())
    assertEquals(0.25, JsPromise().also { f.audio.setPlaybackGain("headset", 0.25, it.promise) }.await())
    // Unknown outputs and NaN are refused, not clamped.
    assertEquals("invalid_volume", JsPromise().also { f.audio.setPlaybackGain("tv", 0.5, it.promise) }.awaitError())
    assertEquals("invalid_volume", JsPromise().also { f.audio.setPlaybackGain("phone", Double.NaN, it.promise) }.awaitError())
    val gains = (JsPromise().also { f.audio.getPlaybackGains(it.promise) }.await() as ReadableMap).toHashMap()
    // Only the outputs that were set are reported, each with its stored gain.
    assertEquals(mapOf("phone" to 1.0, "headset" to 0.25), gains)
  }
}
