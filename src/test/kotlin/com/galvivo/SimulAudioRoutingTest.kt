/*
 * Tests how SimulAudio lists and chooses audio devices through the fixture's shadow AudioManager,
 * which starts with a built-in microphone, a speaker and a wired headset, and gains or loses
 * devices during the tests. Results come from promise maps, from the AudioManager's communication
 * device and from the SimulAudioRoute events the module sends. Device switches and the route check
 * wait with delays on the main looper, so their promises are settled by advancing the looper
 * clock. The route event test changes devices through the shadow and waits for the matching event.
 */
package com.galvivo

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** SimulAudio's routing jobs: inputs, route, live device switching, dual output, the route check, route events. */
@RunWith(RobolectricTestRunner::class)
class SimulAudioRoutingTest {
  private val f = SimulAudioFixture()

  @After
  fun close() = f.close()

  /**
   * Awaits a promise that resolves with a map and turns it into a plain HashMap.
   */
  @Suppress("UNCHECKED_CAST")
  private fun JsPromise.map() = (await() as ReadableMap).toHashMap()

  /** Runs the main looper with its clock moving until the promise settles (route checks poll with delays). */
  private fun JsPromise.settleWithClock(): JsPromise {
    // Each poll advances the main looper clock 100 ms, so the 2.5 s rollback below takes about 25
    // polls.
    waitFor(10_000) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
      settled
    }
    return this
  }

  private fun routes() = f.events.named("SimulAudioRoute")

  @Test
  fun inputsAndRouteComeFromTheDevicesPresent() {
    // A second input with its own id, so it can be told apart from the built-in microphone.
    val usb = f.device(AudioDeviceInfo.TYPE_USB_HEADSET, input = true)
    shadowOf(f.am).setInputDevices(listOf(f.builtInMic, usb))
    val inputs = JsPromise().also { f.audio.getAudioInputs(it.promise) }.map()
    // The built-in microphone is listed under the fixed id "built-in", and other inputs under
    // their device id.
    assertEquals(listOf("built-in" to "BuiltInMic", usb.id.toString() to "UsbHeadset"),
      (inputs["inputs"] as List<*>).map { (it as Map<*, *>)["id"] to it["type"] })
    // While idle, the microphone the system would take: a headset's before the phone's.
    assertEquals(usb.id.toString(), inputs["currentInputId"])

    val route = JsPromise().also { f.audio.getAudioRoute(it.promise) }.map()
    assertEquals("WiredHeadset", route["route"])
    // A wired headset is reported as route WiredHeadset with output route headphones.
    assertEquals("headphones", route["outputRoute"])
    assertEquals(listOf("Speaker", "WiredHeadset"), (route["outputs"] as List<*>).map { (it as Map<*, *>)["type"] })
  }

  @Test
  fun devicesSwitchDuringASessionAndRollBackWhenTheRouteDoesNotTake() {
    // Switching devices needs a running session.
    val outside = JsPromise().also { f.audio.setAudioDevices(JavaOnlyMap.of("inputDeviceId", "built-in", "outputDevice", "speaker"), it.promise) }
    assertEquals("audio_not_running", outside.awaitError())

    f.start()
    // With a wired headset present, start made it the communication device.
    assertEquals(f.headset.id, f.am.communicationDevice?.id)
    // "system" leaves the input to the platform while the output moves to the speaker.
    val switched = JsPromise().also { f.audio.setAudioDevices(JavaOnlyMap.of("inputDeviceId", "system", "outputDevice", "speaker"), it.promise) }
    val applied = switched.settleWithClock().map()
    assertEquals("Speaker", applied["route"])
    assertEquals("speaker", applied["outputDevice"])
    assertEquals(f.speaker.id, f.am.communicationDevice?.id)

    // The recorder never reports the built-in microphone: after 2.5 s the earlier choice is put back.
    val refused = JsPromise().also { f.audio.setAudioDevices(JavaOnlyMap.of("inputDeviceId", "built-in", "outputDevice", "system"), it.promise) }
    assertEquals("audio_route_unavailable", refused.settleWithClock().awaitError())
    assertEquals("selection_restored", routes().last()["reason"])
    // After the rollback, the speaker chosen earlier is still the communication device.
    assertEquals(f.speaker.id, f.am.communicationDevice?.id)
    // An input id that matches no device fails with a different code.
    assertEquals("audio_route_failed",
      JsPromise().also { f.audio.setAudioDevices(JavaOnlyMap.of("inputDeviceId", "42", "outputDevice", "system"), it.promise) }.awaitError())
  }

  @Test
  fun dualOutputNeedsTheSpeakerAndAMediaHeadset() {
    // Reads the supported flag of the phone-headset entry.
    fun phoneHeadset() = (JsPromise().also { f.audio.getDualOutputCapabilities(it.promise) }.map()["phone-headset"] as Map<*, *>)["supported"]
    assertEquals(true, phoneHeadset())
    // A Bluetooth SCO headset alone does not count as a media headset.
    f.setOutputs(f.speaker, f.device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO))
    assertEquals(false, phoneHeadset())
    // An A2DP headset does.
    f.setOutputs(f.speaker, f.device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP))
    assertEquals(true, phoneHeadset())
  }

  @Test
  fun theIndependentRouteCheckRunsOnlyInAnIdleDebugAppAndProbesThePresentDevices() {
    // In an app without the debuggable flag the check is unavailable.
    assertEquals("route_check_unavailable", JsPromise().also { f.audio.checkIndependentRoutes(false, it.promise) }.awaitError())
    // Marking the app debuggable lets the check run, and it needs no session.
    f.app.applicationInfo.flags = f.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    val missing = JsPromise().also { f.audio.checkIndependentRoutes(false, it.promise) }
    assertEquals("route_check_failed", missing.awaitError())
    assertEquals("A2DP headset unavailable", missing.message)

    // With an A2DP headset present, the check moves on to the microphone.
    f.setOutputs(f.speaker, f.device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP))
    // The SCO probe needs a Bluetooth microphone.
    val sco = JsPromise().also { f.audio.checkIndependentRoutes(true, it.promise) }
    assertEquals("route_check_failed", sco.awaitError())
    assertEquals("Requested microphone is unavailable", sco.message)
    // With every device present the probe opens its streams (the track shadows take no preferred
    // device) and puts the mode back whatever happens.
    f.am.mode = AudioManager.MODE_RINGTONE
    val probed = JsPromise().also { f.audio.checkIndependentRoutes(false, it.promise) }
    assertEquals("route_check_failed", probed.awaitError())
    assertEquals("Output selection rejected", probed.message)
    assertEquals(AudioManager.MODE_RINGTONE, f.am.mode)
  }

  @Test
  fun routeEventsFollowDeviceChangesBecomingNoisyAndBluetoothScoLinks() {
    f.start()
    // A Bluetooth SCO device appears during the session as a communication device and an output;
    // the module moves communication to it and reports it connected.
    val sco = f.device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
    shadowOf(f.am).addAvailableCommunicationDevice(sco, false)
    shadowOf(f.am).addOutputDevice(sco, true)
    waitFor { routes().any { it["route"] == "BluetoothSco" && it["scoState"] == "connected" && it["reason"] == "device_changed" } }
    assertEquals(sco.id, f.am.communicationDevice?.id)
    assertEquals("bluetooth", routes().last()["outputRoute"])

    // Removing it sends the route back to the wired headset.
    shadowOf(f.am).removeAvailableCommunicationDevice(sco, false)
    shadowOf(f.am).removeOutputDevice(sco, true)
    waitFor { routes().last()["route"] == "WiredHeadset" }

    // The noisy broadcast is reported with its own reason.
    f.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    waitFor { routes().any { it["reason"] == "becoming_noisy" } }

    // Another app taking the communication device is reported as it happens.
    shadowOf(f.am).callOnCommunicationDeviceChangedListeners(f.speaker)
    waitFor { routes().last()["route"] == "Speaker" }
  }
}
