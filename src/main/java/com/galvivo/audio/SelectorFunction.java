package com.galvivo.audio;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Function that dispatches to one of several engine or store functions selected by [kind]. */
public final class SelectorFunction implements Function1 {
    public final int kind;

    public SelectorFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (kind) {
            // Kinds 0 to 2 are the engine's default onStarted, onFinished and onCancelled, {}.
            case 0:
                return Unit.INSTANCE;
            case 1:
                return Unit.INSTANCE;
            case 2:
                return Unit.INSTANCE;
            // Every kind above 2 casts the argument to Byte; any other argument type throws
            // ClassCastException.
            default:
                return String.format("%02x", (Byte) argument);
        }
    }
}
