/*
 * Reacts to audio devices being added or removed by queueing reconcileSpeakerHold through
 * submitControl; the device arrays themselves are not read.
 */
package com.galvivo

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

class HoldDeviceCallback(private val module: SimulAudioModule) : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) { module.submitControl { module.reconcileSpeakerHold() } }
    override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) { module.submitControl { module.reconcileSpeakerHold() } }
}
