/*
 * Enumerates the four actions NONE, PAUSE, RESUME and STOP, with an entries list built once from
 * values().
 */
package com.galvivo.audio;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum AudioFocusAction {
    NONE, PAUSE, RESUME, STOP;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
