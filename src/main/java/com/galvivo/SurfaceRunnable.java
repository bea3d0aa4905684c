/*
 * Carries one long and three untyped values to a callback picked by mode, casting them when run.
 * The four-argument constructor always builds mode 0, which shares an exported audio file and
 * settles a promise. The five-argument constructor takes mode explicitly and stores a String in
 * third, as modes 1 and 2 expect when they forward to the RTC texture and view listener classes.
 */
package com.galvivo;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.facebook.react.bridge.Promise;
import com.ss.bytertc.base.media.RTCSurfaceTextureListener;
import com.ss.bytertc.base.media.RTCSurfaceViewListener;

import java.io.File;

public final class SurfaceRunnable implements Runnable {
    /**
     * value comes before module here, while the other constructor places it after first and
     * second.
     */
    public SurfaceRunnable(long value, SimulAudioModule module, File file, Promise promise) {
        this.mode = 0;
        this.value = value;
        this.first = module;
        this.second = file;
        this.third = promise;
    }

    /**
     * This constructor suits modes 1 and 2 only, because mode 0 casts second to File and third to
     * Promise, and this constructor always stores a String in third.
     */
    public SurfaceRunnable(Object first, Object second, long value, String third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.value = value;
        this.third = third;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                ((SimulAudioModule) this.first).shareExportedAudio$galvivo_android(this.value, (File) this.second, (Promise) this.third);
                break;
            case 1:
                // The static call takes the listener first, then the surface texture, value and
                // string in that order.
                RTCSurfaceTextureListener.a(
                    (RTCSurfaceTextureListener) this.first,
                    (SurfaceTexture) this.second,
                    this.value,
                    (String) this.third);
                break;
            default:
                RTCSurfaceViewListener.a(
                    (RTCSurfaceViewListener) this.first,
                    (Surface) this.second,
                    this.value,
                    (String) this.third);
                break;
        }
    }

    // Selects which callback run() forwards to; the Object fields are cast to match it.
    public final int mode;
    public final long value;
    public final Object first;
    public final Object second;
    public final Object third;
}
