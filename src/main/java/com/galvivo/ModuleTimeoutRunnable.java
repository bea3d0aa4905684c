package com.galvivo;

/**
 * run() passes the timestamp captured at construction, not the time it executes.
 */
public final class ModuleTimeoutRunnable implements Runnable {
    public ModuleTimeoutRunnable(SimulAudioModule module, long timestamp) {
        this.module = module;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        SimulAudioModule.beginBluetoothWait2(this.timestamp, this.module);
    }

    public final SimulAudioModule module;
    public final long timestamp;
}
