package com.galvivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.galvivo.audio.AudioCallbackEpoch
import com.galvivo.audio.AudioSessionState
import com.galvivo.audio.AudioStateMachine
import com.galvivo.audio.BluetoothWaitEpoch
import com.galvivo.audio.ConversationSpeakerHold
import com.galvivo.audio.VolumeControlLeases
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SimulAudioModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {


  private val capturePaused = AtomicBoolean(false)
  @Volatile private var mediaOutputDeviceId: String? = null
  private val volumeOwners: MutableSet<String> = mutableSetOf()

  @Volatile private var preferredInputId: String? = null
  @Volatile private var audioRecord: AudioRecord? = null
  private var aec: AcousticEchoCanceler? = null
  private var noiseSuppressor: NoiseSuppressor? = null
  private val recordLock = Any()

  private val controlExecutor: ExecutorService =
      Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "SimulAudio-Control") }
  internal val stateMachine = AudioStateMachine()

  private var previousAudioMode = AudioManager.MODE_NORMAL
  private var previousSpeakerphoneOn = false
  private var appliedCommunicationDevice = false
  private var routeStateSaved = false
  private var ownsAudioEnvironment = false
  private var hasAudioFocus = false
  private var focusRequest: AudioFocusRequest? = null
  private var activeFocusListener: AudioManager.OnAudioFocusChangeListener? = null
  @Volatile private var focusInterrupted = false
  private var pausedBeforeFocusLoss = false
  private var activePlaybackTrack: AudioTrack? = null
  private val playbackTrackLock = Any()
  private val speakerHold: ConversationSpeakerHold
  private val holdDeviceCallback: AudioDeviceCallback
  private var holdCommListener: Any? = null
  private val routeHandler = Handler(Looper.getMainLooper())
  private var deviceCallbackRegistered = false
  @Volatile private var noisyReceiverRegistered = false
  private val noisyReceiver: BroadcastReceiver
  private val deviceCallback: AudioDeviceCallback
  private var modeListener: Any? = null
  private var commDeviceListener: Any? = null
  private var commDeviceWaitToken: Long? = null
  private var scoReceiver: BroadcastReceiver? = null
  private var nativeVolumeOwner: String? = null
  private var nativeVolumeStream: Int? = null
  private val playbackGeneration = AtomicInteger(0)
  private val routeEpoch = AudioCallbackEpoch()
  private val focusEpoch = AudioCallbackEpoch()
  private var routeEpochToken = 0L
  private val btWaitEpoch = BluetoothWaitEpoch()
  private var btWaitToken = 0L
  private val btWaitLock = Any()
  private val holdReassert: Runnable
  private val permissionLock = Any()
  private val pendingPermissionPromises: MutableList<Promise> = ArrayList()

  private fun registerCallVolumeCallbacks() {
    val am = audioManager()
    try {
      // A failure is logged rather than thrown, so the communication listener and the media mirror
      // are still set up.
      am.registerAudioDeviceCallback(holdDeviceCallback, routeHandler)
    } catch (e: Exception) {
      Log.w(TAG, "hold device callback failed", e)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && holdCommListener == null) {
      val listener = AudioManager.OnCommunicationDeviceChangedListener { refreshSystemVolume() }
      try {
        am.addOnCommunicationDeviceChangedListener(controlExecutor, listener)
        // The listener is stored only if adding it succeeded, so the null check above allows a
        // retry after a failure.
        holdCommListener = listener
      } catch (e: Exception) {
        Log.w(TAG, "hold communication listener failed", e)
      }
    }
    UiThreadUtil.runOnUiThread { startMediaMirror() }
  }

  private fun registerCommDeviceListener(
      am: AudioManager,
      token: Long? =
          synchronized(btWaitLock) { if (btWaitEpoch.isWaiting) btWaitToken else null },
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    // An existing listener is kept only if it was registered for the same Bluetooth wait token.
    // Otherwise it is replaced, so callbacks report the current token.
    if (commDeviceListener != null && commDeviceWaitToken == token) return
    (commDeviceListener as? AudioManager.OnCommunicationDeviceChangedListener)
        ?.let { am.removeOnCommunicationDeviceChangedListener(it) }
    commDeviceListener = null
    // The listener keeps the epoch from registration time and ignores events once that epoch is no
    // longer current.
    val epoch = routeEpochToken
    val listener =
        AudioManager.OnCommunicationDeviceChangedListener { device ->
          if (routeEpoch.isCurrent(epoch)) onCommunicationDeviceChanged(device, token)
        }
    try {
      am.addOnCommunicationDeviceChangedListener(controlExecutor, listener)
      commDeviceListener = listener
      commDeviceWaitToken = token
    } catch (e: Exception) {
      Log.w(TAG, "registering communication device listener failed", e)
    }
  }

  private fun registerDeviceCallback() {
    if (deviceCallbackRegistered) return
    val am = audioManager()
    am.registerAudioDeviceCallback(deviceCallback, routeHandler)
    deviceCallbackRegistered = true
  }

  private fun registerModeListener(am: AudioManager) {
    // The mode listener is added only on API 31+, only while this module owns the audio
    // environment, and only once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !ownsAudioEnvironment || modeListener != null) {
      return
    }
    val epoch = routeEpochToken
    // A mode other than the ones this module sets means the owned route was taken away.
    val listener =
        AudioManager.OnModeChangedListener { mode ->
          if (routeEpoch.isCurrent(epoch) &&
              stateMachine.state == AudioSessionState.RUNNING &&
              ownsAudioEnvironment &&
              mode != AudioManager.MODE_IN_CALL &&
              mode != (if (isVoiceCallMode()) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL)) {
            recoverOwnedAudioEnvironment("audio_mode_changed")
          }
        }
    try {
      am.addOnModeChangedListener(controlExecutor, listener)
      modeListener = listener
    } catch (e: Exception) {
      Log.w(TAG, "registering mode listener failed", e)
    }
  }

  private fun registerNoisyReceiver() {
    if (noisyReceiverRegistered) return
    try {
      reactApplicationContext.registerReceiver(
          noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
      // The flag is set only after registration succeeds, so a failed attempt is retried on the
      // next call.
      noisyReceiverRegistered = true
    } catch (e: Exception) {
      Log.w(TAG, "registering BECOMING_NOISY receiver failed", e)
    }
  }

  private fun registerScoReceiver(epoch: Long) {
    if (scoReceiver != null) return
    val receiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            if (!routeEpoch.isCurrent(epoch)) return
            // A null intent is ignored. An intent without the extra passes -1 on to
            // handleScoState.
            val state = intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) ?: return
            handleScoState(state, epoch)
          }
        }
    try {
      reactApplicationContext.registerReceiver(
          receiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
      scoReceiver = receiver
    } catch (e: Exception) {
      Log.w(TAG, "registering SCO state receiver failed", e)
    }
  }

  private fun releaseCapture() {
    synchronized(recordLock) {
      try {
        // audioRecord is nulled even if release throws, so no caller sees a half-released
        // recorder.
        audioRecord?.release()
      } catch (e: Exception) {
        Log.w(TAG, "AudioRecord.release failed", e)
      }
      audioRecord = null
    }
    releaseEffects()
  }

  private fun releaseEffects() {
    // Effect release errors are ignored so that one failing effect does not keep the other from
    // being released.
    try { aec?.release() } catch (_: Exception) {}
    aec = null
    try { noiseSuppressor?.release() } catch (_: Exception) {}
    noiseSuppressor = null
  }

  private fun releaseNativeVolumeKeys() {
    // The fields are cleared right away so a repeated call returns early. The lease itself is
    // ended on the UI thread, the same thread that edits volumeOwners here.
    val owner = nativeVolumeOwner ?: return
    nativeVolumeOwner = null
    nativeVolumeStream = null
    UiThreadUtil.runOnUiThread {
      volumeOwners.remove(owner)
      volumeControls.end(owner)
      refreshSystemVolume()
    }
  }

  private fun releaseTrack(track: AudioTrack) {
    // Let data queued before stopFile drain instead of truncating it.
    // This bound preserves responsive cleanup if the device stops advancing.
    val generation = playbackGeneration.get()
    try {
      val deadline = SystemClock.elapsedRealtime() + 500L
      var lastHead = -1
      // The drain loop ends at whichever comes first: 500 ms pass, the head position stops moving
      // between 20 ms polls, or a newer playback bumps the generation. That is about 25 polls at
      // most.
      while (SystemClock.elapsedRealtime() < deadline && generation == playbackGeneration.get()) {
        // The head is read under playbackTrackLock so the read cannot overlap the stop/release
        // below on the same track.
        val head = synchronized(playbackTrackLock) { track.playbackHeadPosition }
        if (head == lastHead) break
        lastHead = head
        Thread.sleep(20L)
      }
    } catch (error: Exception) {
      // Restore the interrupt flag, which Thread.sleep clears, so the caller can still see the
      // interruption.
      if (error is InterruptedException) Thread.currentThread().interrupt()
    }
    synchronized(playbackTrackLock) {
      // Clear the field only if it still points at this track, so a track started meanwhile stays
      // active.
      if (activePlaybackTrack === track) activePlaybackTrack = null
      try { track.stop() } catch (_: Exception) {}
      try { track.release() } catch (_: Exception) {}
    }
  }

  private fun requestAudioFocus(am: AudioManager): Boolean {
    // Each request starts a new focus epoch, and its token is handed to the listener so it can be
    // told apart from listeners of earlier requests.
    val listener = focusListener(focusEpoch.begin())
    activeFocusListener = listener
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(playbackAttributes())
          .setOnAudioFocusChangeListener(listener)
          .build()
      focusRequest = request
      am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } else {
      // Before API 26, focus is requested per stream: voice-communication usage maps to the
      // voice-call stream and everything else to music.
      @Suppress("DEPRECATION")
      val stream =
          when (playbackUsage()) {
            AudioAttributes.USAGE_VOICE_COMMUNICATION -> AudioManager.STREAM_VOICE_CALL
            else -> AudioManager.STREAM_MUSIC
          }
      @Suppress("DEPRECATION")
      am.requestAudioFocus(listener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) ==
          AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }
  }

  // Handles only the result of the module's own microphone permission request (code 5601).
  @Suppress("UNUSED_PARAMETER")
  private fun onPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
    if (requestCode != 5601) return false
    // An empty result array, as from a cancelled request, resolves false. A value of 0 is
    // PackageManager.PERMISSION_GRANTED.
    resolvePendingPermissionPromises(grantResults.isNotEmpty() && grantResults[0] == 0)
    return true
  }

  private fun resolvePendingPermissionPromises(granted: Boolean) {
    val waiting =
        synchronized(permissionLock) {
          // Snapshot and clear under the lock, then resolve outside it, so each waiting promise is
          // resolved exactly once and no promise callback runs while the lock is held.
          pendingPermissionPromises.toList().also { pendingPermissionPromises.clear() }
        }
    waiting.forEach { it.resolve(granted) }
  }

  private fun restoreAudioEnvironment(am: AudioManager) {
    // Both epochs are invalidated before the ownership check, so late focus and route callbacks
    // are ignored even when nothing else is torn down.
    focusEpoch.invalidate()
    routeEpoch.invalidate()
    if (!ownsAudioEnvironment) return
    // Ownership is cleared before the route and mode are restored, so the mode listener (which
    // requires ownsAudioEnvironment) does not treat this restore as a lost route.
    ownsAudioEnvironment = false
    abortBluetoothWait()
    unregisterCommDeviceListener(am)
    openRouteGate()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (appliedCommunicationDevice) {
          am.clearCommunicationDevice()
          appliedCommunicationDevice = false
        }
      } else {
        stopBluetoothScoIfStarted(am)
        if (routeStateSaved) {
          @Suppress("DEPRECATION")
          am.isSpeakerphoneOn = previousSpeakerphoneOn
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "restoring playback route failed", e)
    }
    routeStateSaved = false
    // Focus is abandoned when a request object exists even if it was never granted, so a pending
    // request is not left registered.
    if (hasAudioFocus || focusRequest != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        focusRequest?.let { am.abandonAudioFocusRequest(it) }
      } else {
        @Suppress("DEPRECATION") activeFocusListener?.let { am.abandonAudioFocus(it) }
      }
    }
    focusRequest = null
    activeFocusListener = null
    hasAudioFocus = false
    try {
      // Put back the saved mode only if the mode is still the one this module sets. A mode changed
      // by someone else is left alone.
      if (am.mode == (if (isVoiceCallMode()) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL)) {
        am.mode = previousAudioMode
      }
    } catch (e: Exception) {
      Log.w(TAG, "restoring audio mode failed", e)
    }
  }

  private fun resumeCaptureNow(promise: Promise) {
    if (stateMachine.state == AudioSessionState.RUNNING && recoverOwnedAudioEnvironment("resume")) {
      // while focus is lost, clear only the remembered pause so capture resumes when focus returns
      if (focusInterrupted) {
        pausedBeforeFocusLoss = false
      } else {
        capturePaused.set(false)
      }
      Log.i(TAG, "capture resumed")
      promise.resolve(true)
    } else {
      promise.resolve(false)
    }
  }

  private fun routeInputMap(info: AudioDeviceInfo): WritableMap {
    val map = Arguments.createMap()
    map.putString("id", inputIdentifier(info))
    map.putString("type", inputTypeName(info.type))
    map.putString("label", if (info.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) "内置麦克风" else inputTypeLabel(info))
    map.putString("name", info.productName.toString())
    return map
  }

  private fun routeNameForDeviceType(type: Int): String =
      when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WiredHeadset"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WiredHeadphones"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BluetoothSco"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BluetoothA2dp"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "UsbDevice"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "UsbHeadset"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "BleHeadset"
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BleSpeaker"
        else -> "Other($type)"
      }

  private fun routeOutputMap(info: AudioDeviceInfo): WritableMap {
    val map = Arguments.createMap()
    val routeName = routeNameForDeviceType(info.type)
    map.putString("id", info.id.toString())
    map.putString("type", routeName)
    map.putString(
        "label",
        when (info.type) {
          AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "听筒"
          AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "手机扬声器"
          AudioDeviceInfo.TYPE_WIRED_HEADSET,
          AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "有线耳机"
          AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
          AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
          AudioDeviceInfo.TYPE_BLE_HEADSET -> "蓝牙耳机"
          AudioDeviceInfo.TYPE_BLE_SPEAKER -> "蓝牙音箱"
          AudioDeviceInfo.TYPE_USB_DEVICE,
          AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 音频设备"
          else -> routeName
        },
    )
    map.putString("name", info.productName.toString())
    return map
  }

  private fun scheduleHoldReassert() {
    routeHandler.removeCallbacks(holdReassert)
    // Removing first keeps at most one reassert pending. It is rescheduled every 4000 ms only
    // while the hold is applied and the SDK level requires it.
    if (speakerHold.applied && ConversationSpeakerHold.needsReassert(Build.VERSION.SDK_INT)) {
      routeHandler.postDelayed(holdReassert, 4000L)
    }
  }

  private companion object {
    const val TAG = "SimulAudio"

    /**
     * Kept in the companion, so the leases are shared by every instance of this module in the
     * process.
     */
    private val volumeControls = VolumeControlLeases()
  }

  private fun selectableInputs(): List<AudioDeviceInfo> =
      audioManager()
          .getDevices(AudioManager.GET_DEVICES_INPUTS)
          .filter {
            it.type in
                setOf(
                    AudioDeviceInfo.TYPE_BUILTIN_MIC,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_USB_DEVICE,
                    AudioDeviceInfo.TYPE_USB_ACCESSORY,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_LINE_ANALOG,
                    AudioDeviceInfo.TYPE_LINE_DIGITAL,
                    AudioDeviceInfo.TYPE_AUX_LINE,
                )
          }

  private fun selectedInput(): AudioDeviceInfo? =
      selectableInputs().firstOrNull { input ->
        if (preferredInputId == "built-in") {
          input.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
        } else {
          input.id.toString() == preferredInputId
        }
      }

  private fun selectedMediaOutput(): AudioDeviceInfo? {
    return audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
      // A stored id matches only a device of an allowed output type. An unplugged or disallowed
      // device yields null.
      it.id.toString() == mediaOutputDeviceId &&
          (isBluetoothMediaOutputType(it.type) ||
              isWiredOutputType(it.type) ||
              it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    }
  }

}
