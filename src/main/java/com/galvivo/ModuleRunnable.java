/*
 * Defers one media or avatar module call into a Runnable. The key picks the call and casts module,
 * payload and argument back to its types.
 */
package com.galvivo;

import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public final class ModuleRunnable implements Runnable {
    public final int key;
    public final ReactContextBaseJavaModule module;
    public final Object payload;
    public final Object argument;

    public ModuleRunnable(ReactContextBaseJavaModule module, Object payload, Object argument, int key) {
        this.key = key;
        this.module = module;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public void run() {
        // Key 0 writes a Pending item to the Uri in payload. Key 1 starts an avatar pick, with
        // payload as the Promise and argument as a String. Any other key saves the image named by
        // the String payload and settles the Promise in argument. A mismatched cast fails only
        // when run executes.
        switch (key) {
            case 0:
                SimulMediaModule simulMediaModule = (SimulMediaModule) this.module;
                simulMediaModule.writeToUri((Uri) this.payload, (SimulMediaModule.Pending) this.argument);
                return;
            case 1:
                ((ProfileAvatarModule) this.module).startPick((Promise) this.payload, (String) this.argument);
                return;
            default:
                ((SimulMediaModule) this.module).saveImage((String) this.payload, (Promise) this.argument);
                return;
        }
    }

    /**
     * This shortcut fixes key 2, the saveImage branch, so callers cannot mismatch key and slots
     * for that case.
     */
    public ModuleRunnable(String payload, SimulMediaModule simulMediaModule, Promise promise) {
        this.key = 2;
        this.payload = payload;
        this.module = simulMediaModule;
        this.argument = promise;
    }
}
