package com.galvivo;

import com.facebook.react.bridge.Promise;

public final class ModuleCallRunnable implements Runnable {
    /**
     * The two constructors take the same types and differ only in parameter order, and that order
     * alone sets the mode. This one gives mode 0 (cacheAudioFileNow) and the other mode 1
     * (shareAudioFileAction).
     */
    public ModuleCallRunnable(String name, SimulAudioModule module, String text, long timestamp, Promise promise) {
        this.mode = 0;
        this.name = name;
        this.module = module;
        this.text = text;
        this.timestamp = timestamp;
        this.promise = promise;
    }

    public ModuleCallRunnable(SimulAudioModule module, String name, long timestamp, String text, Promise promise) {
        this.mode = 1;
        this.module = module;
        this.name = name;
        this.timestamp = timestamp;
        this.text = text;
        this.promise = promise;
    }

    @Override
    public void run() {
        // Both targets receive the same fields, so swapping constructors changes
        // which call runs without any type error.
        switch (this.mode) {
            case 0:
                this.module.cacheAudioFileNow$galvivo_android(
                    this.name,
                    this.timestamp,
                    this.promise,
                    this.text);
                break;
            default:
                this.module.shareAudioFileAction$galvivo_android(
                    this.module,
                    this.name,
                    this.timestamp,
                    this.text,
                    this.promise);
                break;
        }
    }

    // Selects which SimulAudioModule callback run() forwards to.
    public final int mode;
    public final SimulAudioModule module;
    public final String name;
    public final long timestamp;
    public final String text;
    public final Promise promise;
}
