/*
 * Lets an implementer expose a single integer volume-stream value for reading and replacing.
 */
package com.galvivo;

public interface VolumeStreamWindow {
    int getVolumeStream();

    void setVolumeStream(int volumeStream);
}
