/*
 * Defers one utterance callback, chosen by kind, and passes the stored text to it when run.
 */
package com.galvivo.audio;

/** Runnable that relays an utterance event with its [text] to the engine's progress listener. */
public final class InitCallbackRunnable implements Runnable {
    public final AndroidReadAloudEngine engine;
    public final String text;
    public final int kind;

    public InitCallbackRunnable(AndroidReadAloudEngine engine, String text, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kinds 0 and 3 call the started and finished listeners; kinds 1, 2 and any other value
        // all call the cancelled listener.
        switch (kind) {
            case 0:
                // Each listener is read from the engine when the task runs, so a listener replaced
                // after this task was created is the one that receives the text.
                engine.getOnStarted().invoke(text);
                return;
            case 1:
                engine.getOnCancelled().invoke(text);
                return;
            case 2:
                engine.getOnCancelled().invoke(text);
                return;
            case 3:
                engine.getOnFinished().invoke(text);
                return;
            default: {
                engine.getOnCancelled().invoke(text);
                return;
            }
        }
    }
}
