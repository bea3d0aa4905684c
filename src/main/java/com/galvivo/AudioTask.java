/*
 * Packs one deferred audio or media call into a Runnable. The integer key picks the target method,
 * and the three untyped slots are cast back to the types that method needs.
 */
package com.galvivo;

import com.facebook.react.bridge.Promise;

public final class AudioTask implements Runnable {
    public final int key;
    public final Object first;
    public final String name;
    public final Object second;
    public final Object third;

    /**
     * This constructor always selects key 1: first holds the module, second the volume and third the
     * Promise.
     */
    public AudioTask(SimulAudioModule audioModule, String name, Integer volume, Promise promise) {
        this.key = 1;
        this.first = audioModule;
        this.name = name;
        this.second = volume;
        this.third = promise;
    }

    @Override
    public void run() {
        // Slot meaning depends on key. Key 0 reads first as SimulMediaModule, second as Pending
        // and third as the document text. Key 1 reads first as SimulAudioModule, second as the
        // volume and third as the Promise. Any other key swaps the first two slots, reading second
        // as SimulAudioModule and first as the Promise. A wrong pairing throws ClassCastException
        // only here, not at construction.
        switch (key) {
            case 0:
                SimulMediaModule simulMediaModule = (SimulMediaModule) this.first;
                SimulMediaModule.Pending pending = (SimulMediaModule.Pending) this.second;
                String text = (String) this.third;
                simulMediaModule.createDocument$galvivo_android(this.name, text, pending);
                return;
            case 1:
                ((SimulAudioModule) this.first).beginAudioVolumeControlNow$galvivo_android(this.name, (Integer) this.second, (Promise) this.third);
                return;
            default:
                ((SimulAudioModule) this.second).writeGuestHistoryAudio$galvivo_android((Promise) this.first, this.name, (String) this.third);
                return;
        }
    }

    /**
     * This constructor always puts the text String into third, so it fits key 0 and keys from 2
     * up; key 1 needs the constructor above.
     */
    public AudioTask(Object first, Object second, String name, String text, int key) {
        this.key = key;
        this.first = first;
        this.second = second;
        this.name = name;
        this.third = text;
    }
}
