package com.galvivo;

import callbacks.CurrentCheck;

public final class LongArgCallable implements CurrentCheck {
    /**
     * This overload fixes mode 0, playFile2. The three-argument one takes mode explicitly and
     * lists module before the long.
     */
    public LongArgCallable(long value, SimulAudioModule module) {
        this.mode = 0;
        this.value = value;
        this.module = module;
    }

    public LongArgCallable(SimulAudioModule module, long timestamp, int permissionState) {
        this.mode = permissionState;
        this.module = module;
        this.value = timestamp;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            case 0:
                return SimulAudioModule.playFile2(this.value, this.module);
            case 1:
                return SimulAudioModule.onBluetoothWaitTimeout(this.value, this.module);
            // Any mode other than 0 or 1 reaches finishScoConnected.
            default:
                return SimulAudioModule$registerScoReceiver$receiver$1.finishScoConnected(this.value, this.module);
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final SimulAudioModule module;
    public final long value;
}
