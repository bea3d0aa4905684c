package com.galvivo;

import android.media.AudioDeviceInfo;

import com.facebook.react.bridge.Promise;

/**
 * Runnable form of a device-routing check. It holds the same ten arguments as DeferredDeviceInvoker
 * and queues it on the control thread.
 */
public final class DeviceActionRunnable implements Runnable {
    /**
     * sessionTag precedes mode. All fields are final, so the forwarded arguments are fixed at
     * construction.
     */
    public DeviceActionRunnable(int sessionTag, int mode, long timestamp, AudioDeviceInfo deviceInfo, Promise promise, SimulAudioModule module, String deviceName, String routeName, String category, String reason) {
        this.mode = mode;
        this.module = module;
        this.promise = promise;
        this.sessionTag = sessionTag;
        this.deviceName = deviceName;
        this.deviceInfo = deviceInfo;
        this.routeName = routeName;
        this.timestamp = timestamp;
        this.category = category;
        this.reason = reason;
    }

    @Override
    public void run() {
        String category = this.category;
        String reason = this.reason;
        // Both modes are applyAudioDevicesRequest's delayed retry: verify() (DeferredDeviceInvoker
        // of the same mode) on the control queue, or a rejection when that queue is shut down.
        switch (this.mode) {
            case 0:
            default:
                if (!this.module.submitControl$galvivo_android(new DeferredDeviceInvoker(
                    this.sessionTag,
                    this.mode,
                    this.timestamp,
                    this.deviceInfo,
                    this.promise,
                    this.module,
                    this.deviceName,
                    this.routeName,
                    category,
                    reason))) {
                    this.promise.reject("simulaudio_invalidated", "module is shutting down");
                }
                break;
        }
    }

    // Which of applyAudioDevicesRequest's two retries this is; both run verify().
    public final int mode;
    public final SimulAudioModule module;
    public final Promise promise;
    public final int sessionTag;
    public final String deviceName;
    public final AudioDeviceInfo deviceInfo;
    public final String routeName;
    public final long timestamp;
    public final String category;
    public final String reason;
}
