package com.galvivo.audio;

/** Runnable that asks the foreground service to stop when it is idle. */
public final class ServiceStopRunnable implements Runnable {
    @Override
    public final void run() {
        // Holds no state; every run makes the same idle-checked stop request.
        SimulAudioForegroundService.Companion.stopIfIdle();
    }
}
