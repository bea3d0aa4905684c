package com.galvivo;

import android.net.Uri;

import com.facebook.react.bridge.Promise;

public final class ModuleUriRunnable implements Runnable {
    /**
     * mode sits between the two untyped arguments. Mode 0 needs a SimulAudioModule and a String,
     * mode 1 a SimulAudioModule and a Promise, and any other a SimulQRScanActivity and a Uri.
     */
    public ModuleUriRunnable(Object first, int permissionState, Object second) {
        this.mode = permissionState;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                SimulAudioModule.releaseVolumeKeys((SimulAudioModule) this.first, (String) this.second);
                break;
            case 1:
                SimulAudioModule.readSystemVolume2((SimulAudioModule) this.first, (Promise) this.second);
                break;
            default:
                SimulQRScanActivity.decodeImageUri(
                    (SimulQRScanActivity) this.first,
                    (Uri) this.second);
                break;
        }
    }

    // Selects which callback run() forwards to; the Object fields are cast to match it.
    public final int mode;
    public final Object first;
    public final Object second;
}
