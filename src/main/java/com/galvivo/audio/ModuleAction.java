/*
 * Defers one of several module calls, or a lane release, until run; kind selects the call and
 * decides what type target is cast to.
 */
package com.galvivo.audio;

/** Runnable that dispatches a deferred module lifecycle call or a lane release selected by [kind]. */
public final class ModuleAction implements Runnable {
    public final int kind;
    public final Object target;

    public ModuleAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 marks the module invalidated, disposes its controller, then resets the
            // listener count to 0.
            case 0:
                ReadAloudModule module = (ReadAloudModule) target;
                module.setInvalidated$galvivo_android(true);
                module.getController$galvivo_android().dispose();
                module.setListeners$galvivo_android(0);
                return;
            // Kinds 1 and 3 both only stop the controller, leaving the invalidated flag and
            // listener count unchanged.
            case 1:
                ((ReadAloudModule) target).getController$galvivo_android().stop();
                return;
            // Kind 2 adds one to the listener count read from the module at run time.
            case 2:
                ((ReadAloudModule) target).setListeners$galvivo_android(((ReadAloudModule) target).getListeners$galvivo_android() + 1);
                return;
            case 3:
                ((ReadAloudModule) target).getController$galvivo_android().stop();
                return;
            case 4:
                ((ReadAloudModule) target).getController$galvivo_android().dispose();
                return;
            // Any kind other than 0 to 4 treats target as a DualMediaPlayback.Lane and releases
            // it.
            default: {
                DualMediaPlayback.releaseLane((DualMediaPlayback.Lane) target);
                return;
            }
        }
    }
}
