/*
 * Wraps AudioManager.setCommunicationDevice in one static call.
 */
package com.galvivo;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public abstract class AudioRoutingUtil {

    /**
     * setCommunicationDevice exists only from Android API level 31.
     */
    public static void selectCommunicationDevice(AudioManager am, AudioDeviceInfo device) {
        am.setCommunicationDevice(device);
    }
}
