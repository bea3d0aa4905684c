package com.galvivo;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ModuleValueFunction implements Function1 {
    public ModuleValueFunction(SimulAudioModule module, int permissionState) {
        this.mode = permissionState;
        this.module = module;
    }

    /**
     * arg is cast without a check. Mode 0 needs a List and any other mode a String, and a mismatch
     * throws ClassCastException here.
     */
    @Override
    public Object invoke(Object arg) {
        switch (this.mode) {
            case 0:
                return SimulAudioModule.onStartDevicesListed(this.module, (List) arg);
            default:
                return SimulAudioModule.startInternal4(this.module, (String) arg);
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final SimulAudioModule module;
}
