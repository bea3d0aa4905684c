/*
 * Runs one promise-taking module call as a control-queue task. The promise goes to the target
 * unchanged, invoke() never settles it itself, and every mode returns Unit.
 */
package com.galvivo;

import com.facebook.react.bridge.Promise;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Modes 0 to 2 pick stopOnControl, resolveAudioInputs and resumeCaptureNow. Every other value,
 * negatives included, picks resolveAudioRoute.
 */
public final class PromiseCallable implements Function0 {
    /**
     * mode is checked only when invoke() runs, so the constructor accepts any int.
     */
    public PromiseCallable(SimulAudioModule module, Promise promise, int mode) {
        this.mode = mode;
        this.module = module;
        this.promise = promise;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            case 0:
                this.module.stopOnControl$galvivo_android(this.promise);
                return Unit.INSTANCE;
            case 1:
                this.module.resolveAudioInputs$galvivo_android(this.promise);
                return Unit.INSTANCE;
            case 2:
                this.module.resumeCaptureNow$galvivo_android(this.promise);
                return Unit.INSTANCE;
            default:
                this.module.resolveAudioRoute$galvivo_android(this.promise);
                return Unit.INSTANCE;
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final SimulAudioModule module;
    public final Promise promise;
}
