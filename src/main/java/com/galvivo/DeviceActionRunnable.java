package com.galvivo;

import android.media.AudioDeviceInfo;

import com.facebook.react.bridge.Promise;

/**
 * Runnable form of a device-routing call. It holds the same ten arguments as DeferredDeviceInvoker
 * but discards the forwarded call's result.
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
        int permissionState = this.mode;
        String category = this.category;
        String reason = this.reason;
        // Mode numbers are local to each class. Here 0 means applyAudioDevices and anything else
        // setAudioDevices2, while in DeferredDeviceInvoker 0 means setAudioDevicesVerify.
        switch (permissionState) {
            case 0:
                SimulAudioModule.applyAudioDevices(
                    this.sessionTag,
                    this.module,
                    this.promise,
                    this.deviceName,
                    this.deviceInfo,
                    this.routeName,
                    this.timestamp,
                    category,
                    reason);
                break;
            default:
                SimulAudioModule.setAudioDevices2(
                    this.sessionTag,
                    this.module,
                    this.promise,
                    this.deviceName,
                    this.deviceInfo,
                    this.routeName,
                    this.timestamp,
                    category,
                    reason);
                break;
        }
    }

    // Selects which SimulAudioModule callback run() forwards to.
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
