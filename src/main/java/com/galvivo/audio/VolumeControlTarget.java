package com.galvivo.audio;

/**
 * Volume control capability. [read] returns the current level; [write] sets an absolute level.
 */
public interface VolumeControlTarget {

    /**
     * Boxed Integer, so a read may yield null instead of a level.
     */
    abstract Integer read();
    Object getIdentity();
    void write(int level);
}
