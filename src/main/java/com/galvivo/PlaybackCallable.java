package com.galvivo;

import com.facebook.react.bridge.Promise;
import com.galvivo.audio.ConversationPlaybackSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Returns the result of a conversation playback call chosen by mode.
 */
public final class PlaybackCallable implements Function0 {
    public PlaybackCallable(SimulAudioModule module, Object payload, Promise promise, int mode) {
        this.mode = mode;
        this.module = module;
        this.payload = payload;
        this.promise = promise;
    }

    @Override
    public Object invoke() {
        // payload must be a String for modes 0 and 1 and a ConversationPlaybackSettings otherwise.
        // Promise is passed first to activateConversationCallVolume but last to
        // the other two.
        switch (this.mode) {
            case 0:
                this.module.deactivateConversationCallVolume$galvivo_android(
                    (String) this.payload,
                    this.promise);
                return Unit.INSTANCE;
            case 1:
                this.module.activateConversationCallVolume$galvivo_android(
                    this.promise,
                    (String) this.payload);
                return Unit.INSTANCE;
            default:
                this.module.applyConversationPlayback$galvivo_android(
                    (ConversationPlaybackSettings) this.payload,
                    this.promise);
                return Unit.INSTANCE;
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final SimulAudioModule module;
    public final Object payload;
    public final Promise promise;
}
