package com.galvivo;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Re-reads the system volume on each communication-device change (the call-volume listener). Unlike
 * TimedCommDeviceListener, it carries no timestamp or session.
 */
public final class CommDeviceListener implements AudioManager.OnCommunicationDeviceChangedListener {
    public CommDeviceListener(SimulAudioModule module) {
        this.module = module;
    }

    @Override
    public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
        this.module.refreshSystemVolume$galvivo_android();
    }

    public final SimulAudioModule module;
}
