/*
 * Defers one of two foreground service calls until invoked, choosing by kind and always returning
 * Unit.
 */
package com.galvivo.audio;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Supplier that dispatches a foreground service call with [context], selected by [kind]. */
public final class ContextSupplier implements Function0 {
    public final Context context;
    public final int kind;

    public ContextSupplier(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            // Kind 0 casts the stored context to the service itself, so it must be a
            // SimulAudioForegroundService or invoke throws ClassCastException.
            case 0:
                SimulAudioForegroundService.finishFrom((SimulAudioForegroundService) context);
                return Unit.INSTANCE;
            // Every other kind starts the service in the foreground from the stored context.
            default:
                SimulAudioForegroundService.Companion.startInForeground(context);
                return Unit.INSTANCE;
        }
    }
}
