package com.facebook.react.runtime;

import tracing.AsyncTracer;

import com.bytedance.realx.video.SurfaceTextureHelper;
import com.bytedance.realx.video.TextureBufferImpl;
import com.facebook.react.ReactRootView;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.react.uimanager.JSPointerDispatcher;
import com.facebook.react.uimanager.JSTouchDispatcher;
import com.facebook.react.uimanager.ReactRoot;
import com.facebook.react.views.debuggingoverlay.DebuggingOverlay;
import com.galvivo.ProfileAvatarModule;
import com.ss.bytertc.engine.utils.TextureHelper;
import com.ss.bytertc.engine.utils.VideoFrameConverter;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one int-argument action chosen by type on target, whose expected class
 * depends on type.
 */
public final class DispatchRunnable implements Runnable {
    public final int arg;
    public final Object target;
    public final int type;

    /**
     * Root-view constructor; type is always 1.
     */
    public DispatchRunnable(int i, ReactRoot j) {
        super();
        this.type = 1;
        this.arg = i;
        this.target = j;
    }

    /**
     * Argument order is (arg, type, target), which differs from the field order.
     */
    public DispatchRunnable(int i, int i2, Object obj) {
        super();
        this.type = i2;
        this.target = obj;
        this.arg = i;
    }

    @Override
    public final void run() {
        int i = this.type;
        int i2 = this.arg;
        Object obj = this.target;
        switch (i) {
            case 0:
                // Type 0: target must be a WeakReference to a ReactInstance. A cleared reference
                // makes this a no-op.
                Reference reference = (WeakReference) obj;
                AtomicInteger atomicInteger = ReactHostImpl.z;
                ReactInstance reactInstance = (ReactInstance) reference.get();
                if (reactInstance != null) {
                    reactInstance.f(i2);
                    break;
                }
                break;
            case 1:
                ReactRoot root = (ReactRoot) obj;
                // Type 1: arg is the trace cookie that closes the pre-attach section, and the root
                // must be a ReactRootView.
                AsyncTracer.endSection(i2, "pre_rootView.onAttachedToReactInstance");
                ReactRootView rootView = (ReactRootView) root;
                // Every attach installs a fresh touch dispatcher. The pointer dispatcher is
                // created only when the flag is on and is otherwise left unchanged.
                rootView.touchDispatcher = new JSTouchDispatcher(rootView);
                if (ReactFeatureFlags.dispatchPointerEvents) {
                    rootView.pointerDispatcher = new JSPointerDispatcher(rootView);
                    break;
                }
                break;
            case 2:
                SurfaceTextureHelper.b((SurfaceTextureHelper) obj, i2);
                break;
            case 3:
                TextureBufferImpl.b((TextureBufferImpl) obj, i2);
                break;
            case 4:
                ((ProfileAvatarModule) obj).failInvalidImage(i2);
                break;
            case 5:
                com.ss.bytertc.base.media.SurfaceTextureHelper.d((com.ss.bytertc.base.media.SurfaceTextureHelper) obj, i2);
                break;
            case 6:
                TextureHelper.g((TextureHelper) obj, i2);
                break;
            case 7:
                VideoFrameConverter.a((VideoFrameConverter) obj, i2);
                break;
            default:
                // Any type above 7 treats target as a DebuggingOverlay. It drops key arg from both
                // entry collections, then redraws so the entry no longer shows.
                DebuggingOverlay overlayView = (DebuggingOverlay) obj;
                overlayView.primaryEntries.remove(Integer.valueOf(i2));
                overlayView.secondaryEntries.remove(Integer.valueOf(i2));
                overlayView.invalidate();
                break;
        }
    }
}
