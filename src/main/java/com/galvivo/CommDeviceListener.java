package com.galvivo;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Forwards each communication-device change to forwardCallVolumeDevice. Unlike
 * TimedCommDeviceListener, it carries no timestamp or session.
 */
public final class CommDeviceListener implements AudioManager.OnCommunicationDeviceChangedListener {
    public CommDeviceListener(SimulAudioModule module) {
        this.module = module;
    }

    @Override
    public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
        SimulAudioModule.forwardCallVolumeDevice(this.module, device);
    }

    public final SimulAudioModule module;
}
