package com.galvivo.audio;

import com.facebook.react.bridge.Promise;
import kotlin.jvm.functions.Function0;

/** Runnable that dispatches a deferred history player or module call selected by [kind]. */
public final class ModuleTask implements Runnable {
    /**
     * Holds either a Function0 or a Promise depending on kind, hence the Object type.
     */
    public final Object promise;
    public final int kind;
    public final Object target;

    public ModuleTask(Object target, int kind, Object promise) {
        this.kind = kind;
        this.target = target;
        this.promise = promise;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((HistoryAudioPlayer) target).stopAndNotify((Function0) promise);
                return;
            // Every kind except 0 casts target to ReadAloudModule and promise to Promise.
            default:
                ((ReadAloudModule) target).runGetVoiceLanguages((Promise) promise);
                return;
        }
    }
}
