package com.galvivo.audio;

import android.media.AudioManager;

/**
 * Forwards audio focus changes to the engine together with the [token] it was created with.
 */
public final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
    public final AndroidReadAloudEngine engine;
    /**
     * Final, so every callback from this listener carries the same token.
     */
    public final int token;

    public FocusChangeListener(int token, AndroidReadAloudEngine engine) {
        this.engine = engine;
        this.token = token;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Forwards the focus change unchanged, paired with the construction token.
        engine.postFocusChange(token, focusChange);
    }
}
