package com.galvivo.audio;

import android.speech.tts.TextToSpeech;

/** Forwards text-to-speech initialization to the engine together with the [token] it was created with. */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final AndroidReadAloudEngine engine;
    /**
     * Final, so every init callback from this listener carries the same token.
     */
    public final int token;

    public TtsInitListener(int token, AndroidReadAloudEngine engine) {
        this.engine = engine;
        this.token = token;
    }

    @Override
    public final void onInit(int status) {
        // Forwards the raw status; it is not interpreted here.
        engine.postInitialize(token, status);
    }
}
