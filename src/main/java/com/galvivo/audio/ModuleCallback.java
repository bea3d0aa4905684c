package com.galvivo.audio;

import com.facebook.react.bridge.Promise;

import kotlin.Unit;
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
            // The argument of kinds 0 and 1 is a boxed kotlin.Result, which the module's members read.
            case 0:
                ((ReadAloudModule) target).onSpeakResult((Promise) promise, argument);
                return Unit.INSTANCE;
            case 1:
                ((ReadAloudModule) target).onVoiceLanguagesResult((Promise) promise, argument);
                return Unit.INSTANCE;
            // Kinds other than 0 and 1 expect a Boolean argument and a ReadAloudController target.
            default:
                ((ReadAloudController) target).languagesReady((Function1) promise, (Boolean) argument);
                return Unit.INSTANCE;
        }
    }
}
