package com.galvivo.audio;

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
            // Kinds 0 to 2 expect a String argument.
            case 0:
                return AndroidReadAloudEngine.ignoreStarted((String) argument);
            case 1:
                return AndroidReadAloudEngine.ignoreFinished((String) argument);
            case 2:
                return AndroidReadAloudEngine.ignoreCancelled((String) argument);
            // Every kind above 2 casts the argument to Byte; any other argument type throws
            // ClassCastException.
            default:
                return GuestHistoryAudioStore.formatHexByte((Byte) argument);
        }
    }
}
