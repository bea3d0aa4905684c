/*
 * Drives SimulAudio's volume calls under Robolectric through a shared SimulAudioFixture and checks
 * their effects on the activity's volume-key stream, on the AudioManager and on
 * SimulAudioSystemVolume events. A lease is begun and ended by owner name. While a lease is held,
 * the keys follow the newest lease's stream and volume changes are reported. Ending the last lease
 * restores the stream the activity had before. Conversation call volume, also begun per owner,
 * holds the loudspeaker as communication device only while no headset is an output.
 */
package com.galvivo

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SimulAudio's volume jobs: system volume, the volume panel, volume-key leases and the conversation call volume. */
@RunWith(RobolectricTestRunner::class)
class SimulAudioVolumeTest {
  /**
   * JUnit builds a new test object for each test, so every test gets a fresh fixture, which
   * close() releases afterwards.
   */
  private val f = SimulAudioFixture()
  private val activity = f.controller.get()

  init {
    // The listener is added before any test body runs, so f.events can collect
    // SimulAudioSystemVolume events from the start.
    f.audio.addListener("SimulAudioSystemVolume")
  }

  @After
  fun close() = f.close()

  /**
   * Resolves getSystemVolume through JsPromise and turns the ReadableMap into a HashMap, so whole
   * maps can be compared with assertEquals.
   */
  private fun systemVolume() = (JsPromise().also { f.audio.getSystemVolume(it.promise) }.await() as ReadableMap).toHashMap()

  /**
   * Volume changes are announced by broadcasting the volume-changed action by hand after each
   * setStreamVolume, and the tests then wait for the module to react.
   */
  private fun volumeChanged() = f.app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))

  @Test
  fun systemVolumeReportsTheMediaStreamOnTheCurrentRoute() {
    val max = f.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    // If the media maximum were 15, the level set is 15 / 3 = 5 and the reported volume is 5 / 15,
    // about 0.333. The expected map computes the same ratio, so it holds for any maximum.
    f.am.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0)
    // With no lease held, the fixture's wired headset gives route WiredHeadset, output headset and
    // stream media.
    assertEquals(
      mapOf("volume" to (max / 3).toDouble() / max, "route" to "WiredHeadset", "output" to "headset", "stream" to "media"),
      systemVolume(),
    )
  }

  @Test
  fun showVolumePanelOpensTheSystemPanel() {
    JsPromise().also { f.audio.showVolumePanel(it.promise) }.await()
    // The panel is launched as an activity, and the shadow application records the intent with
    // Settings.Panel.ACTION_VOLUME.
    assertEquals(Settings.Panel.ACTION_VOLUME, shadowOf(f.app).nextStartedActivity.action)
  }

  @Test
  fun aVolumeLeaseGivesTheKeysItsStreamAndReportsItsVolumeUntilItEnds() {
    val before = activity.volumeControlStream
    // The stream name alarm is refused with invalid_volume_owner.
    assertEquals("invalid_volume_owner", JsPromise().also { f.audio.beginAudioVolumeControl("sheet", "alarm", it.promise) }.awaitError())

    JsPromise().also { f.audio.beginAudioVolumeControl("sheet", "communication", it.promise) }.await()
    // A communication lease points the activity's volume keys at STREAM_VOICE_CALL and makes
    // getSystemVolume report the communication stream.
    assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)
    assertEquals("communication", systemVolume()["stream"])
    // Beginning a lease also brings a first SimulAudioSystemVolume event, which waitFor polls for.
    waitFor { f.events.named("SimulAudioSystemVolume").isNotEmpty() }

    val max = f.am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
    f.am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0)
    volumeChanged()
    // The call stream set to its maximum gives volume max / max = 1.0 in the newest event.
    waitFor { f.events.named("SimulAudioSystemVolume").last()["volume"] == 1.0 }
    assertEquals("communication", f.events.named("SimulAudioSystemVolume").last()["stream"])

    JsPromise().also { f.audio.endAudioVolumeControl("sheet", it.promise) }.await()
    // Ending the only lease gives back the stream saved before it, and reporting falls back to
    // media.
    assertEquals(before, activity.volumeControlStream)
    assertEquals("media", systemVolume()["stream"])
    // Without a lease nobody follows the volume any more.
    val reported = f.events.named("SimulAudioSystemVolume").size
    f.am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0)
    volumeChanged()
    waitFor { true }
    assertEquals(reported, f.events.named("SimulAudioSystemVolume").size)
  }

  @Test
  fun conversationCallVolumeHoldsTheLoudspeakerAndMirrorsMediaVolumeWhileIdle() {
    f.setOutputs(f.speaker, f.device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE))
    // Media starts at 1, so raising it to the maximum below is a real change.
    f.am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
    JsPromise().also { f.audio.beginAudioVolumeControl("call", "communication", it.promise) }.await()
    // The conversation is begun under the same owner name as the communication lease. Once it
    // starts, the speaker becomes the communication device.
    JsPromise().also { f.audio.beginConversationCallVolume("call", it.promise) }.await()
    waitFor { f.am.communicationDevice?.id == f.speaker.id }

    // The media volume keys now set the call volume in proportion: all the way up is the call's maximum.
    f.am.setStreamVolume(AudioManager.STREAM_MUSIC, f.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
    volumeChanged()
    // Media at its maximum is a fraction of 1.0, so the call stream is set to 1.0 times its own
    // maximum.
    waitFor { f.am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == f.am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) }

    // Ends the conversation and then the lease, in reverse order of beginning; after that the
    // loudspeaker is released.
    JsPromise().also { f.audio.endConversationCallVolume("call", it.promise) }.await()
    JsPromise().also { f.audio.endAudioVolumeControl("call", it.promise) }.await()
    waitFor { f.am.communicationDevice == null }
    assertNull(f.am.communicationDevice)
  }

  @Test
  fun theNewestLeaseDecidesTheStreamAndEndingTheLastGivesTheOriginalBack() {
    val before = activity.volumeControlStream
    // Leases stack by owner. The newer dialog lease wins with VOICE_CALL, ending it falls back to
    // page's MUSIC, and ending page restores the original stream.
    JsPromise().also { f.audio.beginAudioVolumeControl("page", "media", it.promise) }.await()
    JsPromise().also { f.audio.beginAudioVolumeControl("dialog", "communication", it.promise) }.await()
    assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)
    JsPromise().also { f.audio.endAudioVolumeControl("dialog", it.promise) }.await()
    assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
    JsPromise().also { f.audio.endAudioVolumeControl("page", it.promise) }.await()
    assertEquals(before, activity.volumeControlStream)
  }

  @Test
  fun theLoudspeakerIsHeldOnlyWhileNoHeadsetIsConnected() {
    // The fixture's headset is still connected here, so the conversation claims no communication
    // device.
    JsPromise().also { f.audio.beginConversationCallVolume("call", it.promise) }.await()
    waitFor { true }
    assertNull(f.am.communicationDevice)
    // Unplugging the headset gives the conversation the loudspeaker; plugging it back returns it.
    shadowOf(f.am).removeOutputDevice(f.headset, true)
    // Removing the headset with notification lets the module see the change and take the speaker.
    // Adding the headset back releases the speaker.
    waitFor { f.am.communicationDevice?.id == f.speaker.id }
    shadowOf(f.am).addOutputDevice(f.headset, true)
    waitFor { f.am.communicationDevice == null }
    JsPromise().also { f.audio.endConversationCallVolume("call", it.promise) }.await()
  }
}
