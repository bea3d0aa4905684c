/*
 * Forwards communication-device changes to the module with a session id, but only while the route
 * epoch captured at registration is still current. A listener from an older epoch passes nothing
 * on.
 */
package com.galvivo;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public final class TimedCommDeviceListener implements AudioManager.OnCommunicationDeviceChangedListener {
    public TimedCommDeviceListener(SimulAudioModule module, long timestamp, Long session) {
        this.module = module;
        this.timestamp = timestamp;
        // sessionId is a boxed Long that is passed through unchanged.
        this.sessionId = session;
    }

    @Override
    public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
        // The epoch is checked on each event, not once, so a listener that stays registered after
        // a newer epoch starts stays silent.
        if (this.module.getRouteEpoch$galvivo_android().isCurrent(this.timestamp)) this.module.onCommunicationDeviceChanged$galvivo_android(device, this.sessionId);
    }

    public final SimulAudioModule module;
    public final long timestamp;
    public final Long sessionId;
}
