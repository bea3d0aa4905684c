/*
 * Maps three permission flags to one of three status strings.
 */
package com.galvivo.audio;

public final class PermissionStateMapper {
    public static final PermissionStateMapper INSTANCE = new PermissionStateMapper();
    public static final String GRANTED = "granted";
    public static final String DENIED = "denied";
    public static final String UNDETERMINED = "undetermined";

    private PermissionStateMapper() {}

    /**
     * Granted wins; otherwise a never-requested or rationale-required permission is undetermined,
     * so only (false, true, false) yields denied.
     */
    public final String map(boolean isAllowed, boolean hasRequestedBefore, boolean isRationaleRequired) {
        if (isAllowed) {
            return GRANTED;
        }
        if (!hasRequestedBefore) {
            return UNDETERMINED;
        }
        if (isRationaleRequired) {
            return UNDETERMINED;
        }
        return DENIED;
    }
}
