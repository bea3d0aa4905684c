package com.galvivo.audio;

/** Runnable that finishes the active foreground service (the task stopAsync posts). */
public final class ServiceStopRunnable implements Runnable {
    @Override
    public final void run() {
        // Holds no state; every run makes the same stop request.
        SimulAudioForegroundService.Companion.finishActiveService();
    }
}
