/*
 * Watches system audio-mode changes and asks SimulAudioModule to rebuild its audio environment
 * when another party moves the mode away from the one the module expects.
 */
package com.galvivo;

import android.media.AudioManager;

import com.galvivo.audio.AudioSessionState;

public final class AudioModeChangedListener implements AudioManager.OnModeChangedListener {
    public final SimulAudioModule audioModule;
    public final long handle;

    public AudioModeChangedListener(SimulAudioModule audioModule, long handle) {
        this.audioModule = audioModule;
        this.handle = handle;
    }

    @Override
    public void onModeChanged(int mode) {
        SimulAudioModule m = audioModule;
        // All five checks must hold. The handle must match the module's current route epoch, so
        // listeners from older routes do nothing, and the session must be RUNNING in an
        // environment the module owns. The expected mode is MODE_IN_COMMUNICATION in voice-call
        // mode and MODE_NORMAL otherwise. For example, with voice-call mode off, a switch to
        // MODE_IN_COMMUNICATION triggers recovery, but MODE_NORMAL and MODE_IN_CALL do not.
        if (m.getRouteEpoch$galvivo_android().isCurrent(handle)
                && m.getStateMachine$galvivo_android().getState() == AudioSessionState.RUNNING
                && m.getOwnsAudioEnvironment$galvivo_android()
                && mode != AudioManager.MODE_IN_CALL
                && mode != (m.isVoiceCallMode$galvivo_android() ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL)) {
            m.recoverOwnedAudioEnvironment$galvivo_android("audio_mode_changed");
        }
    }
}
