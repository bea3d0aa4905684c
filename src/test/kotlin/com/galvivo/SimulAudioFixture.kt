package com.galvivo

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * SimulAudio as JavaScript reaches it: the app started with SimulAudioPackage, the microphone and the
 * outputs played by Robolectric's audio shadows (a microphone that always hears samples of value
 * 100, a speaker and a wired headset).
 */
class SimulAudioFixture(grantMicrophone: Boolean = true) {
  val app = RuntimeEnvironment.getApplication()
  val am = app.getSystemService(AudioManager::class.java)!!
  val speaker: AudioDeviceInfo = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
  val headset: AudioDeviceInfo = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
  val builtInMic: AudioDeviceInfo = device(AudioDeviceInfo.TYPE_BUILTIN_MIC)

  /** PCM the AudioTrack shadows received, with the sample rate they were written at. */
  val played = CopyOnWriteArrayList<Pair<Int, ByteArray>>()
  private val sink = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, format -> played += format.sampleRate to bytes }

  init {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    if (grantMicrophone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(5)
        audioData.fill(100, offsetInShorts, offsetInShorts + sizeInShorts)
        return sizeInShorts
      }
    })
    ShadowAudioTrack.addAudioDataListener(sink)
    shadowOf(am).setInputDevices(listOf(builtInMic))
    setOutputs(speaker, headset)
  }

  val controller = launchApp(SimulAudioPackage())
  val audio: SimulAudioModule = controller.module("SimulAudio")
  val events = JsEvents(controller.get().reactContext)

  init {
    for (name in listOf("SimulAudioPcm", "SimulAudioPlayback", "SimulAudioRoute", "SimulAudioError")) audio.addListener(name)
  }

  fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  fun setOutputs(vararg outputs: AudioDeviceInfo) {
    shadowOf(am).setOutputDevices(outputs.toList())
    shadowOf(am).setAvailableCommunicationDevices(outputs.toList())
  }

  /** The microphone frames sent to JavaScript so far, decoded. */
  fun frames(): List<ByteArray> = events.all.filter { it.first == "SimulAudioPcm" }.map { Base64.decode(it.second as String, Base64.NO_WRAP) }

  fun start(options: JavaOnlyMap? = null): Map<String, Any?> {
    val started = JsPromise()
    if (options == null) audio.start(24000.0, started.promise) else audio.startWithOptions(24000.0, options, started.promise)
    @Suppress("UNCHECKED_CAST")
    return (started.await() as com.facebook.react.bridge.ReadableMap).toHashMap()
  }

  fun stop() {
    val stopped = JsPromise()
    audio.stop(stopped.promise)
    stopped.await()
  }

  /** PCM16 as JavaScript sends it: base64 of [samples] samples of [value]. */
  fun pcm(samples: Int, value: Short = 1000): String {
    val bytes = ByteArray(samples * 2)
    for (i in 0 until samples) {
      bytes[2 * i] = value.toByte()
      bytes[2 * i + 1] = (value.toInt() shr 8).toByte()
    }
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
  }

  fun playback(segmentId: String, state: String) =
    events.named("SimulAudioPlayback").any { it["segmentId"] == segmentId && it["state"] == state }

  /** Ends the session if one runs and closes the app, as leaving it does. */
  fun close() {
    stop()
    ShadowAudioTrack.removeAudioDataListener(sink)
    ShadowAudioRecord.clearSource()
    controller.pause().stop().destroy()
    waitFor { true }
  }
}
