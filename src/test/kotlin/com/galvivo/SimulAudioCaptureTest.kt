/*
 * Drives the SimulAudio module's microphone side through SimulAudioFixture, whose shadow
 * microphone fills every buffer with the sample 100 and whose outputs are a speaker and a wired
 * headset. Each test opens a fixture, with or without RECORD_AUDIO granted, and calls module
 * methods through JsPromise. Outcomes are read from settled promises, from the frames sent as
 * SimulAudioPcm events, from the AudioManager's mode and devices, and from the foreground service
 * intents that Robolectric recorded. The fixture a test opened is closed after it, which stops any
 * session and tears down the activity. Frames arrive asynchronously, so counts are checked with
 * waitFor and sleeps.
 */
package com.galvivo

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import com.facebook.react.bridge.JavaOnlyMap
import com.galvivo.audio.SimulAudioFgsContract
import com.galvivo.audio.SimulAudioForegroundService
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SimulAudio's microphone jobs: permission, sessions streaming PCM frames, pause and resume, stop. */
@RunWith(RobolectricTestRunner::class)
class SimulAudioCaptureTest {
  private var fixture: SimulAudioFixture? = null

  private fun open(grantMicrophone: Boolean = true) = SimulAudioFixture(grantMicrophone).also { fixture = it }

  @After
  fun close() {
    fixture?.close()
  }

  @Test
  fun permissionIsReportedAndConcurrentRequestsShareOneAnswer() {
    val f = open(grantMicrophone = false)
    val status = JsPromise().also { f.audio.getPermissionStatus(it.promise) }
    assertEquals("undetermined", status.await())

    val first = JsPromise().also { f.audio.requestPermission(it.promise) }
    val second = JsPromise().also { f.audio.requestPermission(it.promise) }
    val activity = f.controller.get()
    // The module asks for the microphone with request code 5601, and answering with that same code
    // through the activity's callback settles both pending requests.
    assertEquals(5601, shadowOf(activity).lastRequestedPermission.requestCode)
    activity.onRequestPermissionsResult(5601, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
    // Both promises settle from the single answer; the second request waited on the first instead
    // of asking again.
    assertEquals(false, first.await())
    assertEquals(false, second.await())
    // Asked once and refused without a rationale to show: denied.
    assertEquals("denied", JsPromise().also { f.audio.getPermissionStatus(it.promise) }.await())

    // Granting through the shadow changes the status without any dialog, and requestPermission
    // then resolves true.
    shadowOf(f.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("granted", JsPromise().also { f.audio.getPermissionStatus(it.promise) }.await())
    assertEquals(true, JsPromise().also { f.audio.requestPermission(it.promise) }.await())
  }

  @Test
  fun startStreamsSixteenKilohertzFramesWhileTheForegroundServiceRuns() {
    val f = open()
    val route = f.start()
    assertEquals("WiredHeadset", route["route"])
    assertEquals("voice-call", route["captureMode"])
    assertEquals("VOICE_COMMUNICATION", route["captureSource"])
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, f.am.mode)

    // Waiting for three frames shows the stream keeps going, not that one buffer was sent.
    waitFor { f.frames().size >= 3 }
    // Each frame is 80 ms of 16-bit mono audio at 16 kHz: the microphone's samples (100), little-endian.
    val frame = f.frames().first()
    // 80 ms at 16 000 samples per second is 1280 samples, and at two bytes each that is 2560
    // bytes.
    assertEquals(2560, frame.size)
    // Each sample of 100 is written low byte first, so even indexes hold 100 and odd ones hold 0.
    assertArrayEquals(ByteArray(2560) { if (it % 2 == 0) 100 else 0 }, frame)

    // nextStartedService returns the intent that start() sent, which must target the foreground
    // service with its start action.
    val service = shadowOf(f.app).nextStartedService
    assertEquals(SimulAudioFgsContract.ACTION_START, service.action)
    assertEquals(SimulAudioForegroundService::class.java.name, service.component!!.className)
  }

  @Test
  fun pauseStopsTheFramesAndResumeBringsThemBack() {
    val f = open()
    f.start()
    waitFor { f.frames().isNotEmpty() }
    assertEquals(true, JsPromise().also { f.audio.pauseCapture(it.promise) }.await())
    // The first sleep lets a frame already in flight land before counting; 300 ms then spans more
    // than three 80 ms frames, so a stream still flowing would change the count.
    Thread.sleep(100)
    val paused = f.frames().size
    Thread.sleep(300)
    assertEquals(paused, f.frames().size)

    assertEquals(true, JsPromise().also { f.audio.resumeCapture(it.promise) }.await())
    waitFor { f.frames().size > paused }
  }

  @Test
  fun stopEndsTheSessionAndItsServiceAndRestoresTheAudioStateStartFound() {
    val f = open()
    // Mode and speakerphone are set before start so that stop can be checked against them and not
    // against defaults.
    f.am.mode = AudioManager.MODE_RINGTONE
    @Suppress("DEPRECATION")
    f.am.isSpeakerphoneOn = true
    f.start()
    assertEquals(f.headset.id, f.am.communicationDevice?.id)
    // Builds the foreground service from the intent the module started and delivers that intent,
    // as the system would, so its foreground notification can be checked.
    val service = Robolectric.buildService(SimulAudioForegroundService::class.java, shadowOf(f.app).nextStartedService).create()
    service.startCommand(0, 1)
    assertEquals(SimulAudioFgsContract.NOTIFICATION_ID, shadowOf(service.get()).lastForegroundNotificationId)

    f.stop()
    // stop must make the service stop itself; destroy then ends its lifecycle before the audio
    // state is checked.
    waitFor { shadowOf(service.get()).isStoppedBySelf }
    service.destroy()
    assertEquals(AudioManager.MODE_RINGTONE, f.am.mode)
    @Suppress("DEPRECATION")
    assertTrue(f.am.isSpeakerphoneOn)
    // Start made the headset the communication device; after stop none is set.
    assertNull(f.am.communicationDevice)
    val frames = f.frames().size
    // 200 ms covers more than two frame periods, so a capture still running would add frames.
    Thread.sleep(200)
    assertEquals(frames, f.frames().size)
  }

  @Test
  fun theNotificationsStopActionEndsTheSession() {
    val f = open()
    f.start()
    val service = Robolectric.buildService(SimulAudioForegroundService::class.java, shadowOf(f.app).nextStartedService).create()
    service.startCommand(0, 1)
    // The notification carries exactly one action, the stop action; the intent saved in its
    // PendingIntent is delivered back to the service as a second start command.
    val stop = shadowOf(service.get()).lastForegroundNotification.actions.single()
    service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)

    waitFor { f.events.named("SimulAudioError").any { it["code"] == SimulAudioFgsContract.REASON_STOPPED_BY_USER } }
    waitFor { shadowOf(service.get()).isStoppedBySelf }
    service.destroy()
    // With no session left, pause reports false.
    assertEquals(false, JsPromise().also { f.audio.pauseCapture(it.promise) }.await())
  }

  @Test
  fun startWithOptionsAppliesCaptureModeEffectsAndDevices() {
    val f = open()
    // These options turn off noise suppression and echo cancelling and pick the built-in
    // microphone and the speaker; the route then reports none for both effects.
    val route = f.start(
      JavaOnlyMap.of("captureMode", "recognition", "noiseSuppressor", false, "echoCancel", false, "inputDeviceId", "built-in", "outputDevice", "speaker"),
    )
    assertEquals("recognition", route["captureMode"])
    assertEquals("VOICE_RECOGNITION", route["captureSource"])
    assertEquals("none", route["aec"])
    assertEquals("none", route["ns"])
    // Outside a call the platform keeps the media route and the mode.
    assertEquals(AudioManager.MODE_NORMAL, f.am.mode)
    waitFor { f.frames().isNotEmpty() }
  }

  @Test
  fun startIsRefusedWithoutThePermissionAndARepeatedStartOpensNoSecondSession() {
    val f = open(grantMicrophone = false)
    // Without RECORD_AUDIO, start rejects before any session opens.
    assertEquals("mic_permission_denied", JsPromise().also { f.audio.start(24000.0, it.promise) }.awaitError())

    shadowOf(f.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    f.start()
    // A start while a session runs resolves null.
    assertNull(JsPromise().also { f.audio.start(24000.0, it.promise) }.await())
    // nextStartedService removes the intent it returns, so the first read finds the service from
    // the first start and the second read finds nothing: the repeated start started no service.
    assertFalse(shadowOf(f.app).nextStartedService == null)
    assertNull(shadowOf(f.app).nextStartedService)
  }
}
