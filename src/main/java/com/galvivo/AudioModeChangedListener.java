package com.galvivo;

import android.media.AudioManager;

/**
 * Passes each audio mode change to SimulAudioModule, along with the module and the handle fixed at
 * construction.
 */
public final class AudioModeChangedListener implements AudioManager.OnModeChangedListener {
    public final SimulAudioModule audioModule;
    public final long handle;

    public AudioModeChangedListener(SimulAudioModule audioModule, long handle) {
        this.audioModule = audioModule;
        this.handle = handle;
    }

    @Override
    public void onModeChanged(int mode) {
        SimulAudioModule.registerModeListener2(audioModule, handle, mode);
    }
}
