package com.galvivo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.galvivo.meeting.MeetingBackgroundModule;

public final class PromiseRunnable implements Runnable {
    public final boolean flag;
    public final int key;
    public final ReactContextBaseJavaModule module;
    public final Promise promise;

    public PromiseRunnable(ReactContextBaseJavaModule module, Promise promise, boolean flag, int i) {
        this.key = i;
        this.module = module;
        this.promise = promise;
        this.flag = flag;
    }

    @Override
    public void run() {
        int i = key;
        boolean flag = this.flag;
        Promise promise = this.promise;
        ReactContextBaseJavaModule reactContextBaseJavaModule = this.module;
        // Key 0 requires a SimulQRModule. Every other key casts module to MeetingBackgroundModule.
        // The promise and flag go unchanged to either target.
        switch (i) {
            case 0:
                ((SimulQRModule) reactContextBaseJavaModule).launchOnUi(flag, promise);
                return;
            default:
                ((MeetingBackgroundModule) reactContextBaseJavaModule).startServiceOnUi(flag, promise);
                return;
        }
    }
}
