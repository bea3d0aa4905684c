package com.galvivo;

import callbacks.CurrentCheck;

public final class DeferredInvoker implements CurrentCheck {
    public final int key;
    public final SimulAudioModule audioModule;
    public final Object runnable;

    public DeferredInvoker(SimulAudioModule audioModule, Object runnable, int key) {
        this.key = key;
        this.audioModule = audioModule;
        this.runnable = runnable;
    }

    @Override
    public Object invoke() {
        // Key 0 expects runnable to be a PlaybackChunk and any other key expects a String. A
        // mismatch throws ClassCastException when invoke runs, not at construction.
        switch (key) {
            case 0:
                SimulAudioModule.PlaybackChunk chunk = (SimulAudioModule.PlaybackChunk) runnable;
                return SimulAudioModule.playbackLoop3(audioModule, chunk);
            default:
                String str = (String) runnable;
                return SimulAudioModule.startInternalCallback(audioModule, str);
        }
    }
}
