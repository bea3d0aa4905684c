package com.galvivo;

import com.facebook.react.bridge.Promise;

public final class PromiseActionRunnable implements Runnable {
    public PromiseActionRunnable(SimulAudioModule module, String data, Promise promise, int mode) {
        this.mode = mode;
        this.module = module;
        this.text = data;
        this.promise = promise;
    }

    /**
     * This overload always uses mode 0, deleteGuestHistoryAudioNow. Note that promise comes first
     * here, while the other constructor takes module first.
     */
    public PromiseActionRunnable(Promise promise, SimulAudioModule module, String data) {
        this.mode = 0;
        this.promise = promise;
        this.module = module;
        this.text = data;
    }

    @Override
    public void run() {
        // Only 0 and 1 are explicit. Any other mode, negatives included, reaches
        // clearHistoryAudioCacheNow.
        switch (this.mode) {
            case 0:
                this.module.deleteGuestHistoryAudioNow$galvivo_android(this.promise, this.text);
                break;
            case 1:
                this.module.endAudioVolumeControlNow$galvivo_android(this.text, this.promise);
                break;
            default:
                this.module.clearHistoryAudioCacheNow$galvivo_android(this.text, this.promise);
                break;
        }
    }

    // Selects which SimulAudioModule callback run() forwards to.
    public final int mode;
    public final SimulAudioModule module;
    public final String text;
    public final Promise promise;
}
