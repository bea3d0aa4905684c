package com.galvivo;

import callbacks.CurrentCheck;

/**
 * Returns the result of one of fourteen queries picked by mode. Modes 11 to 13 go to
 * SimulAudioModule$holdDeviceCallback$1 or SimulAudioModule$noisyReceiver$1 rather than to
 * SimulAudioModule.
 */
public final class ModuleQueryCallable implements CurrentCheck {
    public ModuleQueryCallable(SimulAudioModule module, int permissionState) {
        this.mode = permissionState;
        this.module = module;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            case 0:
                return SimulAudioModule.invalidate3(this.module);
            case 1:
                return SimulAudioModule.invalidate4(this.module);
            case 2:
                return SimulAudioModule.createGuestHistoryAudio(this.module);
            case 3:
                return SimulAudioModule.onHostPause2(this.module);
            case 4:
                return SimulAudioModule.currentRouteState(this.module);
            case 5:
                return SimulAudioModule.onServiceStopRequest2(this.module);
            case 6:
                return SimulAudioModule.reassertSpeakerHold(this.module);
            case 7:
                return SimulAudioModule.onHostResumeAsync(this.module);
            case 8:
                return SimulAudioModule.canStartSession(this.module);
            case 9:
                return SimulAudioModule.fatalCaptureError2(this.module);
            case 10:
                return SimulAudioModule.reportMediaRouteFailure(this.module);
            case 11:
                return SimulAudioModule$holdDeviceCallback$1.reconcileAfterAddition(this.module);
            case 12:
                return SimulAudioModule$holdDeviceCallback$1.reconcileAfterRemoval(this.module);
            // Mode 13 and every unlisted value reach reselectRouteIfRunning. A new mode must get
            // its own case above this default.
            default:
                return SimulAudioModule$noisyReceiver$1.reselectRouteIfRunning(this.module);
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final SimulAudioModule module;
}
