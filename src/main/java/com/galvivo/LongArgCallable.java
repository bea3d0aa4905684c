package com.galvivo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LongArgCallable implements Function0 {
    /**
     * This overload fixes mode 0, playFile's ticket check. The three-argument one takes mode explicitly and
     * lists module before the long.
     */
    public LongArgCallable(long value, SimulAudioModule module) {
        this.mode = 0;
        this.value = value;
        this.module = module;
    }

    public LongArgCallable(SimulAudioModule module, long timestamp, int mode) {
        this.mode = mode;
        this.module = module;
        this.value = timestamp;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            case 0:
                return this.module.isCurrentPlayFileTicket$galvivo_android(this.value);
            case 1:
                this.module.finishBluetoothWait$galvivo_android(this.value, "timeout", "sco_timeout");
                return Unit.INSTANCE;
            // Any mode other than 0 or 1 finishes the wait as ScoReceiver does.
            default:
                this.module.finishBluetoothWait$galvivo_android(this.value, "connected", "sco_connected");
                return Unit.INSTANCE;
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final SimulAudioModule module;
    public final long value;
}
