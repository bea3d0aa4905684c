/*
 * Ends the Bluetooth SCO wait identified by timestamp as a timeout, preferably on the control
 * queue through LongArgCallable mode 1.
 */
package com.galvivo;

public final class ModuleTimeoutRunnable implements Runnable {
    public ModuleTimeoutRunnable(SimulAudioModule module, long timestamp) {
        this.module = module;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        // If the control queue refuses the task, the timeout is finished on this thread instead,
        // so the wait is still closed.
        if (!this.module.submitControl$galvivo_android(new LongArgCallable(this.module, this.timestamp, 1))) {
            this.module.finishBluetoothWait$galvivo_android(this.timestamp, "timeout", "sco_timeout");
        }
    }

    public final SimulAudioModule module;
    public final long timestamp;
}
