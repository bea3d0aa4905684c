package com.galvivo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeferredInvoker implements Function0 {
    public final int key;
    public final SimulAudioModule audioModule;
    public final Object argument;

    public DeferredInvoker(SimulAudioModule audioModule, Object argument, int key) {
        this.key = key;
        this.audioModule = audioModule;
        this.argument = argument;
    }

    @Override
    public Object invoke() {
        // Key 0 expects argument to be a PlaybackChunk and any other key expects a String. A
        // mismatch throws ClassCastException when invoke runs, not at construction.
        switch (key) {
            case 0:
                SimulAudioModule.PlaybackChunk chunk = (SimulAudioModule.PlaybackChunk) argument;
                return audioModule.getPlaybackRunning$galvivo_android().get() && !audioModule.getMediaRouteFailed$galvivo_android()
                    && chunk.getGeneration() == audioModule.getPlaybackGeneration$galvivo_android().get();
            default:
                String str = (String) argument;
                audioModule.failMediaRoute$galvivo_android(str);
                audioModule.stopInternal$galvivo_android(null);
                return Unit.INSTANCE;
        }
    }
}
