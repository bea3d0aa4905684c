package com.galvivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.common.LifecycleState;
import com.galvivo.meeting.MeetingBackgroundModule;
import com.galvivo.meeting.MeetingBackgroundService;

import kotlin.Unit;

public final class PromiseRunnable implements Runnable {
    public final boolean flag;
    public final int key;
    public final ReactContextBaseJavaModule module;
    public final Promise promise;

    public PromiseRunnable(ReactContextBaseJavaModule module, Promise promise, boolean flag, int i) {
        this.key = i;
        this.module = module;
        this.promise = promise;
        this.flag = flag;
    }

    @Override
    public void run() {
        int i = key;
        boolean flag = this.flag;
        Promise promise = this.promise;
        ReactContextBaseJavaModule reactContextBaseJavaModule = this.module;
        // Key 0 requires a SimulQRModule. Every other key casts module to MeetingBackgroundModule.
        // The promise and flag go unchanged to either target.
        switch (i) {
            case 0: {
                // SimulQRModule.launch's UI-thread body; flag is photoOnly.
                SimulQRModule qr = (SimulQRModule) reactContextBaseJavaModule;
                if (qr.getPending$galvivo_android() != null) {
                    promise.reject("scan_busy", "正在扫码");
                    return;
                }
                Activity activity = qr.getContext$galvivo_android().getCurrentActivity();
                if (activity == null || activity.isFinishing()) {
                    promise.reject("camera_unavailable", "页面未就绪");
                    return;
                }
                qr.setPending$galvivo_android(promise);
                qr.setRequestSequence$galvivo_android(qr.getRequestSequence$galvivo_android() >= 48831 ? SimulQRModule.REQUEST : qr.getRequestSequence$galvivo_android() + 1);
                qr.setPendingRequest$galvivo_android(qr.getRequestSequence$galvivo_android());
                try {
                    activity.startActivityForResult(
                        new Intent(activity, SimulQRScanActivity.class).putExtra("photoOnly", flag),
                        qr.getPendingRequest$galvivo_android());
                } catch (Exception error) {
                    qr.setPending$galvivo_android(null);
                    promise.reject("camera_unavailable", error);
                }
                return;
            }
            default: {
                // MeetingBackgroundModule.startService's UI-queue body; flag is microphone.
                MeetingBackgroundModule meeting = (MeetingBackgroundModule) reactContextBaseJavaModule;
                ReactApplicationContext context = meeting.getContext$galvivo_android();
                if (context.getLifecycleState() != LifecycleState.RESUMED || context.getCurrentActivity() == null) {
                    promise.reject("MEETING_NOT_VISIBLE", "请回到应用后开启会议音频");
                    return;
                }
                MeetingBackgroundService.Companion service = MeetingBackgroundService.Companion;
                int request = service.getRequestGeneration() + 1;
                service.setRequestGeneration(request);
                boolean[] settled = {false};
                Runnable timeout = () -> {
                    if (!settled[0]) {
                        settled[0] = true;
                        if (service.getRequestGeneration() == request) {
                            service.setRequestGeneration(service.getRequestGeneration() + 1);
                            service.setReadyListener(null);
                            context.stopService(new Intent(context, MeetingBackgroundService.class));
                        }
                        promise.reject("MEETING_BACKGROUND_TIMEOUT", "后台会议音频启动超时，请重试");
                    }
                };
                service.setReadyListener(error -> {
                    if (!settled[0]) {
                        settled[0] = true;
                        meeting.getHandler$galvivo_android().removeCallbacks(timeout);
                        if (error == null) {
                            if (!flag) NotificationPermission.INSTANCE.requestIfNeeded(context);
                            promise.resolve(true);
                        } else {
                            promise.reject("MEETING_BACKGROUND", "无法开启后台会议音频", error);
                        }
                    }
                    return Unit.INSTANCE;
                });
                meeting.getHandler$galvivo_android().postDelayed(timeout, 5000L);
                try {
                    Intent intent = new Intent(context, MeetingBackgroundService.class)
                        .putExtra("microphone", flag)
                        .putExtra("request", request);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(context, intent);
                    } else {
                        context.startService(intent);
                    }
                } catch (Exception err) {
                    settled[0] = true;
                    meeting.getHandler$galvivo_android().removeCallbacks(timeout);
                    service.setReadyListener(null);
                    promise.reject("MEETING_BACKGROUND", "无法开启后台会议音频", err);
                }
                return;
            }
        }
    }
}
