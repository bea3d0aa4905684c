/*
 * Runs one SimulAudioModule action per instance, chosen by the mode fixed at construction. Apart
 * from mode and module it holds no state, so one instance can be posted more than once. Paired
 * modes undo each other: 6 and 0 register and unregister the notification-stop receiver, 1 and 2
 * start and stop the JS keep-alive, and 7 and the default start and stop the media mirror.
 */
package com.galvivo;

import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Runnable that runs one of twelve SimulAudioModule lambdas, chosen by mode.
 */
public final class ModuleActionRunnable implements Runnable {
    public ModuleActionRunnable(SimulAudioModule module, int mode) {
        this.mode = mode;
        this.module = module;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so mode 0 must follow a mode 6 registration.
                module.getReactContext$galvivo_android().unregisterReceiver(module.getForegroundReceiver$galvivo_android());
                break;
            case 1:
                module.startJsKeepAliveNow$galvivo_android();
                break;
            case 2:
                module.stopJsKeepAliveNow$galvivo_android();
                break;
            case 3:
                // Mode 3 does not reassert the hold on this thread. It queues ModuleQueryCallable
                // mode 6 on the control queue.
                module.submitControl$galvivo_android(new ModuleQueryCallable(module, 6));
                break;
            case 4:
                module.refreshSystemVolume$galvivo_android();
                break;
            case 5:
                // The volume controls are resumed for volumeTarget() before the volume is read
                // again, so the refresh sees the resumed state.
                SimulAudioModule.Companion.getVolumeControls$galvivo_android().resume(module.volumeTarget$galvivo_android());
                module.refreshSystemVolume$galvivo_android();
                break;
            case 6:
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, so the
                // notification's stop intent must come from within the app.
                ContextCompat.registerReceiver(
                    module.getReactContext$galvivo_android(),
                    module.getForegroundReceiver$galvivo_android(),
                    new IntentFilter("com.galvivo.STOP_FROM_NOTIFICATION"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
                break;
            case 7:
                module.startMediaMirror$galvivo_android();
                break;
            case 8:
                module.captureLoop$galvivo_android();
                break;
            case 9:
                module.playbackLoop$galvivo_android();
                break;
            case 10:
                module.playbackClockLoop$galvivo_android();
                break;
            // Any mode outside 0 to 10 runs stopMediaMirror. A new mode needs its
            // case above this default, or it will land here.
            default:
                module.stopMediaMirror$galvivo_android();
                break;
        }
    }

    // Selects which SimulAudioModule callback run() forwards to.
    public final int mode;
    public final SimulAudioModule module;
}
