package com.galvivo;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ss.bytertc.base.media.RTCSurfaceTextureListener;
import com.ss.bytertc.base.media.RTCSurfaceViewListener;

import java.io.File;

/**
 * Untyped fields let one class serve unrelated targets. A wrong argument type passes construction
 * and throws ClassCastException only when run() executes.
 */
public final class SurfaceRunnable implements Runnable {
    /**
     * Typed constructor that always selects mode 0, shareAudioFile2.
     */
    public SurfaceRunnable(long value, SimulAudioModule module, File file, Promise promise) {
        this.mode = 0;
        this.value = value;
        this.first = module;
        this.second = file;
        this.third = promise;
    }

    /**
     * Mode 1 needs an RTCSurfaceTextureListener and a SurfaceTexture, any other mode an
     * RTCSurfaceViewListener and a Surface. third must be a String in both cases.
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
            case 0: {
                // shareAudioFileAction's main-thread body: value is the export's cache ticket.
                SimulAudioModule module = (SimulAudioModule) this.first;
                File file = (File) this.second;
                Promise promise = (Promise) this.third;
                try {
                    if (this.value != module.getAudioCache$galvivo_android().ticket() || !file.isFile()) throw new IllegalStateException("audio_request_expired");
                    ReactApplicationContext context = module.getReactContext$galvivo_android();
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".apkupdater.fileprovider", file);
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("audio/wav");
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    send.setClipData(ClipData.newRawUri("Luna audio", uri));
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(send, "导出完整音频").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    promise.resolve(true);
                } catch (Exception error) {
                    promise.reject("audio_share_failed", error.getMessage());
                }
                break;
            }
            case 1:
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
