package com.galvivo;

/**
 * Runnable that forwards to one of twelve SimulAudioModule static calls, chosen by mode.
 */
public final class ModuleActionRunnable implements Runnable {
    public ModuleActionRunnable(SimulAudioModule module, int routeState) {
        this.mode = routeState;
        this.module = module;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                SimulAudioModule.invalidate2(module);
                break;
            case 1:
                SimulAudioModule.startJsKeepAlive2(module);
                break;
            case 2:
                SimulAudioModule.stopJsKeepAliveNow(module);
                break;
            case 3:
                SimulAudioModule.reassertSpeakerHold2(module);
                break;
            case 4:
                SimulAudioModule.refreshSystemVolume2(module);
                break;
            case 5:
                SimulAudioModule.bindVolumeKeys(module);
                break;
            case 6:
                SimulAudioModule.onHostResume2(module);
                break;
            case 7:
                SimulAudioModule.triggerMediaMirror(module);
                break;
            case 8:
                SimulAudioModule.startInternal2(module);
                break;
            case 9:
                SimulAudioModule.startInternal3(module);
                break;
            case 10:
                SimulAudioModule.runStartInternal(module);
                break;
            // Any mode outside 0 to 10 runs unregisterCallVolumeCallbacks2. A new mode needs its
            // case above this default, or it will land here.
            default:
                SimulAudioModule.unregisterCallVolumeCallbacks2(module);
                break;
        }
    }

    // Selects which SimulAudioModule callback run() forwards to.
    public final int mode;
    public final SimulAudioModule module;
}
