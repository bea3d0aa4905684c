/*
 * Tests the SimulAudio module's file work: caching base64 audio under a name, playing a cached
 * clip with MediaPlayer, exporting clips and images through a FileProvider to a chooser, and
 * storing guest clips that are read back in byte ranges. A fresh SimulAudioFixture per test
 * supplies the module and its event log, and SimulAudioFilePlayback is added to the listeners the
 * fixture registers. MediaPlayer is shadowed by ShadowSpeedMediaPlayer, which keeps the playback
 * speed the module sets. Most tests first cache the 2000-byte pattern and then use the returned
 * path, since playback and sharing take that path.
 */
package com.galvivo

import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** SimulAudio's history audio jobs: the cache, clip playback, exports, guest clips and shared images. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SimulAudioHistoryTest.ShadowSpeedMediaPlayer::class])
class SimulAudioHistoryTest {
  /** Robolectric's media player with the playback speed that its own shadow leaves out. */
  @Implements(MediaPlayer::class)
  class ShadowSpeedMediaPlayer : ShadowMediaPlayer() {
    /**
     * Holds the last params set, so getPlaybackParams returns whatever setPlaybackParams stored,
     * starting from default params.
     */
    private var params = PlaybackParams()

    @Implementation
    fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    fun setPlaybackParams(value: PlaybackParams) {
      params = value
    }
  }

  private val f = SimulAudioFixture()
  /**
   * A 2000-byte pattern, each index times 7 cut to a byte; copies are compared against it byte for
   * byte, and range reads depend on its length.
   */
  private val wav = ByteArray(2_000) { (it * 7).toByte() }
  private val wavBase64 = Base64.encodeToString(wav, Base64.NO_WRAP)

  init {
    // The fixture registers only the capture, playback, route and error events, so clip playback
    // events need their own listener.
    f.audio.addListener("SimulAudioFilePlayback")
  }

  @After
  fun close() = f.close()

  /**
   * Returns the promise unsettled, so a test can await either the path or the error.
   */
  private fun cache(name: String, base64: String = wavBase64) = JsPromise().also { f.audio.cacheAudioFile(name, base64, it.promise) }

  private fun fileEvents() = f.events.named("SimulAudioFilePlayback")

  /** The chooser started last, and the content its stream points at. */
  private fun sharedContent(): Pair<Intent, ByteArray> {
    // nextStartedActivity removes the intent it returns, so each call sees the newest chooser only
    // once.
    val chooser = shadowOf(f.app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    @Suppress("DEPRECATION")
    val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("com.galvivo.apkupdater.fileprovider", uri.authority)
    // Reading through the content resolver makes the provider resolve the URI to the exported
    // file, so the bytes compared are the ones a receiving app would read.
    return send to f.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
  }

  @Test
  fun cachedAudioIsStoredUnderItsNameAndClearedByPrefix() {
    // The promise resolves with the path of the cached file.
    val path = cache("meeting-1.wav").await() as String
    assertArrayEquals(wav, File(path).readBytes())
    // A clip already cached is returned as it is.
    assertEquals(path, cache("meeting-1.wav", Base64.encodeToString(byteArrayOf(1), Base64.NO_WRAP)).await())
    val other = cache("lesson-1.wav").await() as String

    // Both refusals share the code cache_failed and differ only in the message: a name of ".."
    // fails the name check, and an empty payload fails the size check.
    for ((name, base64, message) in listOf(Triple("..", wavBase64, "invalid_audio_name"), Triple("empty.wav", "", "invalid_audio_size"))) {
      val refused = cache(name, base64)
      assertEquals("cache_failed", refused.awaitError())
      assertEquals(message, refused.message)
    }

    // Only files whose names start with the prefix are removed: meeting-1.wav goes and
    // lesson-1.wav stays.
    JsPromise().also { f.audio.clearHistoryAudioCache("meeting-", it.promise) }.await()
    assertFalse(File(path).exists())
    assertTrue(File(other).exists())
    // A prefix containing a parent-directory step is refused.
    assertEquals("cache_failed", JsPromise().also { f.audio.clearHistoryAudioCache("../", it.promise) }.awaitError())
  }

  @Test
  fun aCachedClipPlaysBetweenItsBoundsAtItsRateAndReportsItsProgress() {
    val path = cache("clip.wav").await() as String
    // Gives the shadow player a 10 s duration for this path, which is reported back as durationMs.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(10_000, 0))
    // Plays from 1000 ms to 1500 ms at 1.5 times speed.
    val played = JsPromise().also { f.audio.playFile(path, JavaOnlyMap.of("rate", 1.5, "startMs", 1_000.0, "endMs", 1_500.0), it.promise) }
    assertEquals(true, played.await())
    waitFor {
      // Each poll moves the main looper's clock 50 ms, which advances the shadow player and runs
      // its posted callbacks, so the position can reach the end bound.
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
      fileEvents().any { it["state"] == "finished" }
    }
    val states = fileEvents().map { it["state"] }
    assertEquals("started", states.first())
    assertTrue(states.contains("progress"))
    assertEquals("finished", states.last())
    // Finished is reported once the position reaches the 1500 ms end bound.
    assertTrue((fileEvents().last()["positionMs"] as Double) >= 1_500.0)
    assertEquals(10_000.0, fileEvents().last()["durationMs"])
  }

  @Test
  fun theRateChangesWhilePlayingAndStopEndsTheClip() {
    val path = cache("clip.wav").await() as String
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(10_000, 0))
    assertEquals(true, JsPromise().also { f.audio.playFile(path, null, it.promise) }.await())
    // Changing the rate works while a clip plays; after stopFile no clip is left, so the next
    // change reports false.
    assertEquals(true, JsPromise().also { f.audio.setFileRate(1.5, it.promise) }.await())
    JsPromise().also { f.audio.stopFile(it.promise) }.await()
    assertEquals(false, JsPromise().also { f.audio.setFileRate(1.0, it.promise) }.await())
    // Only cached clips are played.
    assertEquals(false, JsPromise().also { f.audio.playFile(File(f.app.filesDir, "x.wav").path, null, it.promise) }.await())
  }

  @Test
  fun aSharedClipIsExportedAsAWavThroughTheFileProviderToAChooser() {
    val path = cache("clip.wav").await() as String
    // Sharing resolves "saved" once the chooser has been started.
    assertEquals("saved", JsPromise().also { f.audio.shareAudioFile(path, "Meeting.wav", it.promise) }.await())
    val (send, content) = sharedContent()
    assertEquals("audio/wav", send.type)
    assertArrayEquals(wav, content)
    // A target name ending in .mp3 is refused for a WAV export.
    assertEquals("share_audio_failed", JsPromise().also { f.audio.shareAudioFile(path, "Meeting.mp3", it.promise) }.awaitError())
  }

  @Test
  fun guestClipsAreKeptReadInRangesAndDeleted() {
    // Persisting answers true for valid base64 and false, not an error, for "***", which is not
    // base64.
    assertEquals(true, JsPromise().also { f.audio.persistGuestHistoryAudio("guest:1", wavBase64, it.promise) }.await())
    assertEquals(false, JsPromise().also { f.audio.persistGuestHistoryAudio("guest:2", "***", it.promise) }.await())

    // Reading 16 bytes at offset 100 returns bytes 100 to 115 together with the clip's full size
    // of 2000.
    val part = (JsPromise().also { f.audio.readGuestHistoryAudio("guest:1", 100.0, 16.0, it.promise) }.await() as ReadableMap).toHashMap()
    assertArrayEquals(wav.copyOfRange(100, 116), Base64.decode(part["base64"] as String, Base64.NO_WRAP))
    assertEquals(16.0, (part["byteLength"] as Number).toDouble(), 0.0)
    assertEquals(2_000.0, (part["totalBytes"] as Number).toDouble(), 0.0)

    JsPromise().also { f.audio.deleteGuestHistoryAudio("guest:1", it.promise) }.await()
    // After deletion a read resolves null, even for an empty range.
    assertNull(JsPromise().also { f.audio.readGuestHistoryAudio("guest:1", 0.0, 0.0, it.promise) }.await())
  }

  @Test
  fun aQrImageIsSharedAsAPngThroughTheChooser() {
    // These 64 bytes are shared as they are and come back unchanged through the provider.
    val png = ByteArray(64) { it.toByte() }
    val shared = JsPromise().also { f.audio.shareImage(Base64.encodeToString(png, Base64.NO_WRAP), it.promise) }
    assertEquals(mapOf("status" to "presented"), (shared.await() as ReadableMap).toHashMap())
    val (send, content) = sharedContent()
    assertEquals("image/png", send.type)
    assertArrayEquals(png, content)
    // A payload this short is refused with share_image_failed.
    assertEquals("share_image_failed", JsPromise().also { f.audio.shareImage("AAAA", it.promise) }.awaitError())
  }
}
