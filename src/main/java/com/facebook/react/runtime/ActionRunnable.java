/*
 * Keeps the action code fixed at construction, so each instance runs the same single step every
 * time it is posted, on whichever thread runs it.
 */
package com.facebook.react.runtime;

import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;
import com.galvivo.meeting.MeetingBackgroundService;
import com.ss.bytertc.base.media.screen.RXScreenCaptureService;
import com.ss.bytertc.engine.ui.VideoFrameRender;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One Runnable covers several unrelated actions chosen by code. Codes 0–2 touch React host work,
 * 3–7 call app and media services, and any other code runs VideoFrameRender.b().
 */
public final class ActionRunnable implements Runnable {
    public final int action;

    public ActionRunnable(int i) {
        this.action = i;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                AtomicInteger atomicInteger = ReactHostImpl.z;
                ReactMarker.logMarker(ReactMarkerConstants.REACT_BRIDGELESS_LOADING_END, 1);
                break;
            case 1:
                // Priority 0 is Android's default thread priority.
                android.os.Process.setThreadPriority(0);
                // Code 1 logs the priority change under the label js_default, while code 2 resets
                // the priority without logging.
                ReactMarker.logMarker(ReactMarkerConstants.CHANGE_THREAD_PRIORITY, "js_default");
                break;
            case 2:
                android.os.Process.setThreadPriority(0);
                break;
            case 3:
            // Codes 3 and 4 share this branch, and with no service instance the overlay render is
            // skipped rather than failing.
            case 4:
                MeetingBackgroundService service = MeetingBackgroundService.Companion.getInstance();
                if (service != null) service.renderOverlay();
                break;
            case 5:
                RXScreenCaptureService.e();
                break;
            case 6:
                RXScreenCaptureService.b();
                break;
            case 7:
                RXScreenCaptureService.a();
                break;
            default:
                // Any code not matched above reaches here, including negative values and codes of
                // 8 or more; for example, -1 and 9 both run this call.
                VideoFrameRender.b();
                break;
        }
    }
}
