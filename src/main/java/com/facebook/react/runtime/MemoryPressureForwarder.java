/*
 * Forwards memory-pressure levels to a React instance that is held only weakly, so this listener
 * does not keep the instance alive.
 */
package com.facebook.react.runtime;

import com.facebook.react.bridge.MemoryPressureListener;

import java.lang.ref.WeakReference;

public final class MemoryPressureForwarder implements MemoryPressureListener {
    public final ReactHostImpl host;
    public final WeakReference instanceRef;

    public MemoryPressureForwarder(ReactHostImpl reactHostImpl, WeakReference weakReference) {
        this.host = reactHostImpl;
        this.instanceRef = weakReference;
    }

    @Override // com.facebook.react.bridge.MemoryPressureListener
    public final void handleMemoryPressure(int i) {
        // Posts to the host's executor d, where DispatchRunnable type 0 calls f with the level on
        // the instance, or does nothing if the instance was collected.
        this.host.d.execute(new DispatchRunnable(i, 0, this.instanceRef));
    }
}
