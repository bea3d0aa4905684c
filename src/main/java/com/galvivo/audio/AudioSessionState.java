package com.galvivo.audio;

import G4.i_2;

import kotlin.enums.EnumEntries;

public enum AudioSessionState {
    IDLE, STARTING, RUNNING, STOPPING;

    /**
     * Computed once at class load from values(); getEntries returns this same instance.
     */
    private static final EnumEntries ENTRIES = i_2.g(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
