/*
 * Creates JSTimerExecutor objects; createJSTimerExecutor is marked as called from native code and
 * returns ReactInstance.a().
 */
package com.facebook.react.runtime;

import annotations.CalledFromNative;

public final class TimerExecutorFactory {
    public static final JSTimerExecutor newTimerExecutor() {
        return ReactInstance.h.createJSTimerExecutor();
    }

    @CalledFromNative
    private final JSTimerExecutor createJSTimerExecutor() {
        return ReactInstance.a();
    }
}
