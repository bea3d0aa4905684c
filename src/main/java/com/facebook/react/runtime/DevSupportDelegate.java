/*
 * Gives dev-support tooling access to the host: it returns the current Activity through a weak
 * reference obtained from the host, and lets tooling toggle the element inspector in JS.
 */
package com.facebook.react.runtime;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.ReactInstanceDevHelper;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;

public final class DevSupportDelegate implements ReactInstanceDevHelper {
    public final ReactHostImpl host;

    public DevSupportDelegate(ReactHostImpl reactHostImpl) {
        this.host = reactHostImpl;
    }

    /**
     * Returns null when the host yields no reference or when the Activity has already been
     * collected.
     */
    public final Activity getCurrentActivity() {
        WeakReference weakReference = (WeakReference) this.host.o.get();
        if (weakReference != null) {
            return (Activity) weakReference.get();
        }
        return null;
    }

    /**
     * Sends toggleElementInspector with no payload to JS listeners, and does nothing when there is
     * no context or emitter module.
     */
    public final void toggleInspector() {
        ReactContext context = this.host.b();
        if (context != null) {
            DeviceEventManagerModule.RCTDeviceEventEmitter jSModule = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            if (jSModule != null) {
                jSModule.emit("toggleElementInspector", null);
            }
        }
    }
}
