package com.galvivo;

import android.media.AudioDeviceInfo;

import com.facebook.react.bridge.Promise;

import callbacks.CurrentCheck;

/**
 * Deferred device-routing call. It holds every argument until invoke() runs, then forwards them to
 * SimulAudioModule and returns that call's result.
 */
public final class DeferredDeviceInvoker implements CurrentCheck {
    /**
     * sessionTag comes before mode here, while the fields and forwarded calls use other orders.
     * Callers must follow this parameter order.
     */
    public DeferredDeviceInvoker(int sessionTag, int mode, long timestamp, AudioDeviceInfo deviceInfo, Promise promise, SimulAudioModule module, String deviceName, String routeName, String category, String reason) {
        this.mode = mode;
        this.sessionTag = sessionTag;
        this.module = module;
        this.promise = promise;
        this.deviceName = deviceName;
        this.deviceInfo = deviceInfo;
        this.routeName = routeName;
        this.timestamp = timestamp;
        this.category = category;
        this.reason = reason;
    }

    @Override
    public Object invoke() {
        int permissionState = this.mode;
        String category = this.category;
        String reason = this.reason;
        // Mode 0 reaches setAudioDevicesVerify. Every other value, negatives included, reaches
        // applyAudioDevices2.
        switch (permissionState) {
            case 0:
                return SimulAudioModule.setAudioDevicesVerify(
                    this.sessionTag,
                    this.module,
                    this.promise,
                    this.deviceName,
                    this.deviceInfo,
                    this.routeName,
                    this.timestamp,
                    category,
                    reason);
            default:
                return SimulAudioModule.applyAudioDevices2(
                    this.sessionTag,
                    this.module,
                    this.promise,
                    this.deviceName,
                    this.deviceInfo,
                    this.routeName,
                    this.timestamp,
                    category,
                    reason);
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final int sessionTag;
    public final SimulAudioModule module;
    public final Promise promise;
    public final String deviceName;
    public final AudioDeviceInfo deviceInfo;
    public final String routeName;
    public final long timestamp;
    public final String category;
    public final String reason;
}
