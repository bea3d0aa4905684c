package com.galvivo.audio;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Supplier that dispatches to one of several engine or service calls selected by [index]. */
public final class ProviderThunk implements Function0 {
    public final int index;

    public ProviderThunk(int index) {
        // Index is fixed at construction, so one instance always makes the same call.
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (index) {
            case 0:
                // The engine's default onFocusLost, {}.
                return Unit.INSTANCE;
            case 1:
                SimulAudioForegroundService.Companion.stopAsync();
                return Unit.INSTANCE;
            // Every index other than 0 or 1 finishes the active service, including negative ones.
            default:
                SimulAudioForegroundService.Companion.finishActiveService();
                return Unit.INSTANCE;
        }
    }
}
