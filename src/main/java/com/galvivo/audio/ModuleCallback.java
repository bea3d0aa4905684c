package com.galvivo.audio;

import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function1;

/** Callback that forwards a result to the module or controller selected by [kind]. */
public final class ModuleCallback implements Function1 {
    /**
     * Kinds 0 and 1 treat this as a Promise; other kinds cast it to Function1.
     */
    public final Object promise;
    public final int kind;
    public final Object target;

    /**
     * promise comes before kind here, unlike ModuleTask where target comes first.
     */
    public ModuleCallback(Object promise, int kind, Object target) {
        this.kind = kind;
        this.promise = promise;
        this.target = target;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (kind) {
            case 0:
                return ReadAloudModule.onSpeakResult((Promise) promise, (ReadAloudModule) target, (I4.g_2) argument);
            case 1:
                return ReadAloudModule.onVoiceLanguagesResult((Promise) promise, (ReadAloudModule) target, (I4.g_2) argument);
            // Kinds other than 0 and 1 expect a Boolean argument and a ReadAloudController target.
            default:
                return ReadAloudController.languagesReady((Function1) promise, (ReadAloudController) target, (Boolean) argument);
        }
    }
}
