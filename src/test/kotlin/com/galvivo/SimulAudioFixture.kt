package com.galvivo

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Base64
import androidx.core.content.FileProvider
import com.facebook.react.bridge.JavaOnlyMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers

/**
 * SimulAudio as JavaScript reaches it: the app as it starts, the microphone and the
 * outputs played by Robolectric's audio shadows (a microphone that always hears samples of value
 * 100, a speaker and a wired headset).
 */
class SimulAudioFixture(grantMicrophone: Boolean = true) {
  val app = RuntimeEnvironment.getApplication()
  val am = app.getSystemService(AudioManager::class.java)!!
  private var nextId = 1
  val speaker: AudioDeviceInfo = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
  val headset: AudioDeviceInfo = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
  val builtInMic: AudioDeviceInfo = device(AudioDeviceInfo.TYPE_BUILTIN_MIC, input = true)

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
    // FileProvider keeps the roots it resolved in a static map; each test has its own data folder.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    shadowOf(am).setInputDevices(listOf(builtInMic))
    setOutputs(speaker, headset)
  }

  val controller = launchApp()
  val audio: SimulAudioModule = controller.module("SimulAudio")
  val events = JsEvents(controller.get().reactContext)

  init {
    for (name in listOf("SimulAudioPcm", "SimulAudioPlayback", "SimulAudioRoute", "SimulAudioError")) audio.addListener(name)
  }

  /**
   * A device with its own id and its direction (AudioDeviceInfoBuilder gives every device id 0, no
   * direction, and no input type for the built-in microphone).
   */
  fun device(type: Int, input: Boolean = false): AudioDeviceInfo {
    val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = ReflectionHelpers.getField<Any>(info, "mPort")
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", nextId++)
    ReflectionHelpers.setField(port, "mRole", if (input) 1 else 2)
    ReflectionHelpers.setField(port, "mName", "device $type")
    // AudioSystem.DEVICE_IN_BUILTIN_MIC
    if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC) ReflectionHelpers.setField(port, "mType", 0x80000004.toInt())
    return info
  }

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
