package com.galvivo.audio;

/**
 * Generation token for waiting on a Bluetooth route. Each [#begin] issues a new token;
 * [#abort] invalidates the current one.
 */
public final class BluetoothWaitEpoch {
    private long generation;
    /**
     * Volatile so the unsynchronized isWaiting() read sees the latest value written under the
     * lock.
     */
    private volatile boolean isWaiting;

    /** Begin a new Bluetooth wait and return its generation token. */
    public synchronized long begin() {
        generation += 1;
        isWaiting = true;
        return generation;
    }

    /**
     * Completes the wait for [token]. Returns false when no wait is pending or the token was
     * superseded by [#begin] or [#abort].
     */
    public synchronized boolean complete(long token) {
        if (!isWaiting || token != generation) {
            return false;
        }
        // Clearing the flag makes a second complete with the same token return false.
        isWaiting = false;
        return true;
    }

    /**
     * Cancels the pending wait and invalidates its token.
     */
    public synchronized void abort() {
        // Bumped even when no wait is pending, so no earlier token can complete afterwards.
        generation += 1;
        isWaiting = false;
    }

    public boolean isWaiting() {
        return isWaiting;
    }
}
