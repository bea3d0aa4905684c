/*
 * Lazily creates one value shared across threads and tracks an Init, Creating, Success or Failure
 * state under the object's monitor. The first caller of getOrCreate that finds the state neither
 * settled nor Creating claims creation and runs the provider outside the lock. Callers arriving
 * during creation wait on the monitor until it succeeds or fails. A failure stays in place until
 * reset, which restores the constructor's value and the Init state.
 */
package com.facebook.react.runtime;

import tasks.DeferredResult;

public final class BridgelessAtomicRef {
    public volatile Object value;
    public volatile String failureReason;
    public volatile RefState state;
    public final Object initialValue;

    /**
     * The starting DeferredResult is kept in initialValue so that reset can put it back.
     */
    public BridgelessAtomicRef(DeferredResult value) {
        this.value = value;
        this.initialValue = this.value;
        this.state = RefState.Init;
        this.failureReason = "";
    }

    public final synchronized Object requireValue() {
        Object obj;
        obj = this.value;
        if (obj == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return obj;
    }

    public final synchronized Object peekValue() {
        Object value;
        value = this.value;
        return value;
    }

    public final Object getOrCreate(ValueProvider provider) {
        boolean sawSpuriousWakeup;
        synchronized (this) {
            // The flag records that this caller claimed creation; in the waiting branch it is
            // reused to remember an interrupt.
            sawSpuriousWakeup = false;
            if (this.state == RefState.Success) {
                return requireValue();
            }
            if (this.state == RefState.Failure) {
                throw new RuntimeException("BridgelessAtomicRef: Failed to create object. Reason: " + this.failureReason);
            }
            if (this.state != RefState.Creating) {
                this.state = RefState.Creating;
                sawSpuriousWakeup = true;
            }
        }
        if (sawSpuriousWakeup) {
            try {
                // The provider runs without holding the lock, so other callers can enter the wait
                // loop while it works.
                this.value = provider.get();
                synchronized (this) {
                    this.state = RefState.Success;
                    notifyAll();
                    return requireValue();
                }
            } catch (RuntimeException e) {
                synchronized (this) {
                    this.state = RefState.Failure;
                    // String.valueOf turns a null message into "null", so later callers always get
                    // a non-null reason in their exception text.
                    this.failureReason = String.valueOf(e.getMessage());
                    notifyAll();
                    throw new RuntimeException("BridgelessAtomicRef: Failed to create object.", e);
                }
            }
        } else {
            // Another thread is creating the value; wait until it finishes.
            synchronized (this) {
                // The loop re-checks the state after every wakeup and leaves only once the state
                // is no longer Creating.
                while (this.state == RefState.Creating) {
                    try {
                        wait();
                    } catch (InterruptedException unused2) {
                        // An interrupt does not end the wait; the thread's interrupt flag is set
                        // again once the state settles, so the caller can still see it.
                        sawSpuriousWakeup = true;
                    }
                }
                if (sawSpuriousWakeup) {
                    Thread.currentThread().interrupt();
                }
                if (this.state == RefState.Failure) {
                    throw new RuntimeException("BridgelessAtomicRef: Failed to create object. Reason: " + this.failureReason);
                }
                return requireValue();
            }
        }
    }

    public final synchronized void reset() {
        this.value = this.initialValue;
        this.state = RefState.Init;
        this.failureReason = "";
    }
}
