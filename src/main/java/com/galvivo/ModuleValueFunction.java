/*
 * Single-argument callback that forwards its value to the module. Mode 0 passes a List to
 * emitPlaybackEvents. Any other mode wraps a String in a DeferredInvoker of mode 1 and queues it
 * on the control queue.
 */
package com.galvivo;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ModuleValueFunction implements Function1 {
    public ModuleValueFunction(SimulAudioModule module, int mode) {
        this.mode = mode;
        this.module = module;
    }

    @Override
    public Object invoke(Object arg) {
        switch (this.mode) {
            case 0:
                this.module.emitPlaybackEvents$galvivo_android((List) arg);
                return Unit.INSTANCE;
            default:
                // The argument is cast to String here, so any other type throws
                // ClassCastException.
                this.module.submitControl$galvivo_android(new DeferredInvoker(this.module, (String) arg, 1));
                return Unit.INSTANCE;
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final SimulAudioModule module;
}
