/*
 * Defers one engine or history player call that carries an int argument, with kind choosing the
 * call and the type target is cast to.
 */
package com.galvivo.audio;

/** Runnable that dispatches a deferred engine or history player call selected by [kind]. */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int argument;

    public TaskRunnable(int argument, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * The two-argument constructor always builds kind 1, the focus-loss check on an
     * AndroidReadAloudEngine.
     */
    public TaskRunnable(int argument, AndroidReadAloudEngine target) {
        this.kind = 1;
        this.argument = argument;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 passes argument to finishInitialize with false.
            case 0: {
                ((AndroidReadAloudEngine) target).finishInitialize(argument, false);
                return;
            }
            case 1: {
                AndroidReadAloudEngine engine = (AndroidReadAloudEngine) target;
                // Kind 1 treats argument as a focus generation: if the engine moved on since
                // posting, e.g. 3 posted but 4 now current, onFocusLost is skipped.
                if (engine.getFocusGeneration() == argument) engine.getOnFocusLost().invoke();
                return;
            }
            // Any other kind forwards argument to the history player's focus-change dispatch.
            default: {
                ((HistoryAudioPlayer) target).dispatchFocusChange(argument);
                return;
            }
        }
    }
}
