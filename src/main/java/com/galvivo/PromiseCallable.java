package com.galvivo;

import com.facebook.react.bridge.Promise;

import callbacks.CurrentCheck;

/**
 * Modes 0 to 2 pick stopWithPromise, getAudioInputs2 and resumeCapture2. Every other value,
 * negatives included, picks getAudioRoute2.
 */
public final class PromiseCallable implements CurrentCheck {
    public PromiseCallable(SimulAudioModule module, Promise promise, int permissionState) {
        this.mode = permissionState;
        this.module = module;
        this.promise = promise;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            case 0:
                return SimulAudioModule.stopWithPromise(this.module, this.promise);
            case 1:
                return SimulAudioModule.getAudioInputs2(this.module, this.promise);
            case 2:
                return SimulAudioModule.resumeCapture2(this.module, this.promise);
            default:
                return SimulAudioModule.getAudioRoute2(this.module, this.promise);
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final SimulAudioModule module;
    public final Promise promise;
}
