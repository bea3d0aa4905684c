/*
 * Runs one of three callbacks on two untyped arguments that are cast by mode: a volume-key
 * release, a system-volume read that settles a promise, or a QR image decode.
 */
package com.galvivo;

import android.net.Uri;

import com.facebook.react.bridge.Promise;

public final class ModuleUriRunnable implements Runnable {
    public ModuleUriRunnable(Object first, int mode, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                // releaseNativeVolumeKeys' UI-thread body.
                ((SimulAudioModule) this.first).getVolumeOwners$galvivo_android().remove((String) this.second);
                SimulAudioModule.Companion.getVolumeControls$galvivo_android().end((String) this.second);
                ((SimulAudioModule) this.first).refreshSystemVolume$galvivo_android();
                break;
            case 1:
                ((SimulAudioModule) this.first).readSystemVolume$galvivo_android((Promise) this.second);
                break;
            default:
                ((SimulQRScanActivity) this.first).decodeImageUri(
                    (Uri) this.second);
                break;
        }
    }

    // Selects which callback run() forwards to; the Object fields are cast to match it.
    public final int mode;
    public final Object first;
    public final Object second;
}
