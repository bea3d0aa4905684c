package com.galvivo;

import com.facebook.react.bridge.Promise;
import com.galvivo.audio.ConversationPlaybackSettings;

import callbacks.CurrentCheck;

/**
 * Returns the result of a conversation playback call chosen by mode.
 */
public final class PlaybackCallable implements CurrentCheck {
    public PlaybackCallable(SimulAudioModule module, Object payload, Promise promise, int permissionState) {
        this.mode = permissionState;
        this.module = module;
        this.payload = payload;
        this.promise = promise;
    }

    @Override
    public Object invoke() {
        // payload must be a String for modes 0 and 1 and a ConversationPlaybackSettings otherwise.
        // Promise is passed first to the call-volume pair but last to
        // configureConversationPlayback2.
        switch (this.mode) {
            case 0:
                return SimulAudioModule.endConversationCallVolume2(
                    this.promise,
                    this.module,
                    (String) this.payload);
            case 1:
                return SimulAudioModule.beginConversationCallVolume2(
                    this.promise,
                    this.module,
                    (String) this.payload);
            default:
                return SimulAudioModule.configureConversationPlayback2(
                    this.module,
                    (ConversationPlaybackSettings) this.payload,
                    this.promise);
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final SimulAudioModule module;
    public final Object payload;
    public final Promise promise;
}
