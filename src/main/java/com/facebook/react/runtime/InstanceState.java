/*
 * Immutable triple of a ReactInstance, an InstanceConfig and an enabled flag, grouped so they
 * travel together.
 */
package com.facebook.react.runtime;

public final class InstanceState {
    public final boolean enabled;
    public final ReactInstance instance;
    public final InstanceConfig config;

    public InstanceState(ReactInstance reactInstance, InstanceConfig config, boolean z) {
        this.instance = reactInstance;
        this.config = config;
        this.enabled = z;
    }
}
