/*
 * Runs one promise-based start call later, typically on the UI thread, passing along a stored
 * boolean flag. The key decides whether the QR scanner or the meeting background service is
 * started.
 */
package com.galvivo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.galvivo.meeting.MeetingBackgroundModule;

public final class PromiseRunnable implements Runnable {
    public final boolean flag;
    public final int key;
    public final ReactContextBaseJavaModule module;
    public final Promise promise;

    public PromiseRunnable(ReactContextBaseJavaModule module, Promise promise, boolean flag, int key) {
        this.key = key;
        this.module = module;
        this.promise = promise;
        this.flag = flag;
    }

    @Override
    public void run() {
        // Key 0 treats module as SimulQRModule; any other key treats it as
        // MeetingBackgroundModule. Passing the wrong module type throws ClassCastException here.
        switch (key) {
            case 0:
                ((SimulQRModule) module).launchOnUi(flag, promise);
                return;
            default:
                ((MeetingBackgroundModule) module).startServiceOnUi(flag, promise);
                return;
        }
    }
}
