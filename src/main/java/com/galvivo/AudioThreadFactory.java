/*
 * A thread factory that hands creation to one of two SimulAudioModule factory methods, chosen by
 * key.
 */
package com.galvivo;

import java.util.concurrent.ThreadFactory;

public final class AudioThreadFactory implements ThreadFactory {
    public final int key;

    public AudioThreadFactory(int key) {
        this.key = key;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Key 0 gives newControlThread; every other key gives createHistoryThread.
        switch (key) {
            case 0:
                return SimulAudioModule.newControlThread(runnable);
            default:
                return SimulAudioModule.createHistoryThread(runnable);
        }
    }
}
