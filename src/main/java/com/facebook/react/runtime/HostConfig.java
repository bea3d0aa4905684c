/*
 * Immutable bundle of the host, a bundle name string, a dev-support object and a Promise2
 * listener, passed around together as one value.
 */
package com.facebook.react.runtime;

import promises.Promise2;

public final class HostConfig {
    public final String bundleName;
    public final Promise2 listener;
    public final com.facebook.react.devsupport.a_2 devSupport;
    public final ReactHostImpl host;

    public HostConfig(ReactHostImpl reactHostImpl, String str, com.facebook.react.devsupport.a_2 devSupport, Promise2 promise) {
        this.host = reactHostImpl;
        this.bundleName = str;
        this.devSupport = devSupport;
        this.listener = promise;
    }
}
