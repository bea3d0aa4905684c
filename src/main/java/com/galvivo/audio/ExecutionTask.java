/*
 * Captures six arguments as plain objects and, when run, casts them to the parameter types of one
 * of two calls chosen by kind. The same fields carry different meanings per kind, so callers must
 * match the constructor's argument order to that kind.
 */
package com.galvivo.audio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

/** Runnable that dispatches a module speak request or a message consumer call selected by [kind]. */
public final class ExecutionTask implements Runnable {
    public final Object target;
    public final Object params;
    public final Object errors;
    public final Object promise;
    /**
     * Typed Serializable because it holds a String in kind 0 and an Exception array otherwise, and
     * both are Serializable.
     */
    public final Serializable context;
    public final Object latch;
    public final int kind;

    /**
     * Argument order differs from field order: promise comes second and params third.
     */
    public ExecutionTask(Object target, Object promise, Object params, Object errors, Serializable context, Object latch, int kind) {
        this.kind = kind;
        this.target = target;
        this.promise = promise;
        this.params = params;
        this.errors = errors;
        this.context = context;
        this.latch = latch;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 passes the promise, the params map and three strings held in errors, context
            // and latch to runSpeak.
            case 0:
                ((ReadAloudModule) target).runSpeak((Promise) promise, (ReadableMap) params, (String) errors, (String) context, (String) latch);
                return;
            // Any other kind hands every field to MessageConsumer.a as an array, call parameters,
            // execution context, exception array and countdown latch.
            default:
                MessageConsumer.a((MessageConsumer) target, (Object[]) promise, (Spec.CallParams) params, (AsyncHelper.AsyncExecutionContext) errors, (Exception[]) context, (CountDownLatch) latch);
                return;
        }
    }
}
