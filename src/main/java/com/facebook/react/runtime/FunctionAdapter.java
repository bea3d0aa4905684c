package com.facebook.react.runtime;

import kotlin.jvm.functions.Function1;
import tasks.DeferredResult;
import tasks.TaskContinuation;

/**
 * Adapts a Function1 to TaskContinuation. Equality and hashing follow the wrapped function, so
 * two adapters of one function compare equal.
 */
public final class FunctionAdapter implements TaskContinuation {
    public final Function1 function;

    public FunctionAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public final Object then(DeferredResult deferredResult) {
        return this.function.invoke(deferredResult);
    }

    @Override
    public final boolean equals(Object obj) {
        // Only another FunctionAdapter can be equal; passing the FunctionAdapter check implies the
        // TaskContinuation one.
        if (!(obj instanceof TaskContinuation) || !(obj instanceof FunctionAdapter)) {
            return false;
        }
        return this.function.equals(((FunctionAdapter) obj).function);
    }

    @Override
    public final int hashCode() {
        return this.function.hashCode();
    }
}
