package com.galvivo;

import com.facebook.react.bridge.Promise;

/**
 * The fields are untyped slots whose contents depend on key, so their names do not describe what
 * each branch casts them to.
 */
public final class AudioTask implements Runnable {
    public final int key;
    public final Object promise;
    public final String name;
    public final Object rawAvatarUri;
    public final Object session;

    /**
     * This constructor always selects key 1: promise holds the module, rawAvatarUri the volume and
     * session the Promise.
     */
    public AudioTask(SimulAudioModule audioModule, String name, Integer volume, Promise promise) {
        this.key = 1;
        this.promise = audioModule;
        this.name = name;
        this.rawAvatarUri = volume;
        this.session = promise;
    }

    @Override
    public void run() {
        // Each case casts the same slots differently. The constructor arguments must match the
        // order the chosen key reads, or run throws ClassCastException.
        switch (key) {
            case 0:
                SimulMediaModule simulMediaModule = (SimulMediaModule) this.promise;
                SimulMediaModule.Pending pending = (SimulMediaModule.Pending) this.rawAvatarUri;
                String text = (String) this.session;
                simulMediaModule.createDocument$galvivo_android(this.name, text, pending);
                return;
            case 1:
                ((SimulAudioModule) this.promise).beginAudioVolumeControlNow$galvivo_android(this.name, (Integer) this.rawAvatarUri, (Promise) this.session);
                return;
            default:
                ((SimulAudioModule) this.rawAvatarUri).writeGuestHistoryAudio$galvivo_android((Promise) this.promise, this.name, (String) this.session);
                return;
        }
    }

    public AudioTask(Object first, Object second, String name, String text, int i) {
        this.key = i;
        this.promise = first;
        this.rawAvatarUri = second;
        this.name = name;
        this.session = text;
    }
}
