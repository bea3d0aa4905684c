/*
 * Maps a mode number to a single SimulAudioModule call for the control queue. Action modes return
 * Unit, and the two query modes return values: mode 2 returns a new GuestHistoryAudioStore and
 * mode 8 returns a Boolean. Several modes share a target: 0 and 1 stop the foreground service, 5,
 * 9 and 10 call stopInternal(null), and 11 and 12 reconcile the speaker hold.
 */
package com.galvivo;

import com.galvivo.audio.AudioSessionState;
import com.galvivo.audio.GuestHistoryAudioStore;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Returns the result of one of fourteen queries picked by mode. Modes 11 to 13 are the control
 * tasks of HoldDeviceCallback and NoisyReceiver.
 */
public final class ModuleQueryCallable implements Function0 {
    public ModuleQueryCallable(SimulAudioModule module, int mode) {
        this.mode = mode;
        this.module = module;
    }

    @Override
    public Object invoke() {
        SimulAudioModule m = this.module;
        switch (this.mode) {
            case 0:
                m.stopForegroundService$galvivo_android();
                return Unit.INSTANCE;
            case 1:
                m.stopForegroundService$galvivo_android();
                return Unit.INSTANCE;
            case 2:
                // A fresh store object is built on each call. It is rooted at the no-backup files
                // directory, so its files are left out of Android auto backup.
                return new GuestHistoryAudioStore(new File(m.getReactContext$galvivo_android().getNoBackupFilesDir(), "guest-meeting-audio"));
            case 3:
                // Modes 3 and 7 differ only in the lifecycle label passed as the reason.
                m.syncAudioFocusAfterActivityChange$galvivo_android("onHostPause");
                return Unit.INSTANCE;
            case 4:
                m.applyDeviceChange$galvivo_android();
                return Unit.INSTANCE;
            case 5:
                m.stopInternal$galvivo_android(null);
                return Unit.INSTANCE;
            case 6:
                m.reassertSpeakerHold$galvivo_android();
                return Unit.INSTANCE;
            case 7:
                m.syncAudioFocusAfterActivityChange$galvivo_android("onHostResume");
                return Unit.INSTANCE;
            case 8:
                // Calling equals on the literal gives false rather than a NullPointerException
                // when actualInputId() returns null.
                return "built-in".equals(m.actualInputId$galvivo_android());
            case 9:
                m.stopInternal$galvivo_android(null);
                return Unit.INSTANCE;
            case 10:
                m.stopInternal$galvivo_android(null);
                return Unit.INSTANCE;
            case 11:
                m.reconcileSpeakerHold$galvivo_android();
                return Unit.INSTANCE;
            case 12:
                m.reconcileSpeakerHold$galvivo_android();
                return Unit.INSTANCE;
            // Mode 13 and every unlisted value reselect the route as NoisyReceiver does. A new mode must get
            // its own case above this default.
            default:
                // Outside RUNNING the route is left alone, so a noisy event while stopped does
                // nothing.
                if (m.getStateMachine$galvivo_android().getState() == AudioSessionState.RUNNING) m.applyPlaybackRoute$galvivo_android(m.audioManager$galvivo_android(), "becoming_noisy");
                return Unit.INSTANCE;
        }
    }

    // Selects which SimulAudioModule callback invoke() forwards to.
    public final int mode;
    public final SimulAudioModule module;
}
