/*
 * Checks, after an audio-device selection, whether capture and playback actually reached the
 * requested devices, and settles the caller's promise. invoke() cancels when the request's
 * generation no longer matches or the session is not RUNNING. It resolves with the current route
 * and capture settings when both sides match. Before the deadline it retries through
 * DeviceActionRunnable, and after the deadline it restores the previous input and output and
 * rejects. The two classes pass the same ten arguments back and forth, so every retry keeps the
 * original generation and deadline.
 */
package com.galvivo;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.galvivo.audio.AudioSessionState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Deferred device-routing check. It holds every argument until invoke() runs verify() on them.
 */
public final class DeferredDeviceInvoker implements Function0 {
    /**
     * sessionTag comes first and mode second, the same order DeviceActionRunnable's constructor
     * uses, so the arguments pass straight between the two classes.
     */
    public DeferredDeviceInvoker(int sessionTag, int mode, long timestamp, AudioDeviceInfo deviceInfo, Promise promise, SimulAudioModule module, String deviceName, String routeName, String category, String reason) {
        this.mode = mode;
        this.sessionTag = sessionTag;
        this.module = module;
        this.promise = promise;
        this.deviceName = deviceName;
        this.deviceInfo = deviceInfo;
        this.routeName = routeName;
        this.timestamp = timestamp;
        this.category = category;
        this.reason = reason;
    }

    @Override
    public Object invoke() {
        String category = this.category;
        String reason = this.reason;
        // Both modes are a `{ verify() }` of applyAudioDevicesRequest. verify is a local function
        // there, out of Java's reach, so its body follows: sessionTag is the request's generation,
        // deviceName/deviceInfo the requested input, routeName the output, timestamp the deadline,
        // category/reason the previous input/output that restore() puts back.
        switch (this.mode) {
            case 0:
            default:
                SimulAudioModule module = this.module;
                // A stale generation or a session outside RUNNING ends the check with a
                // cancellation, and restore() is not run in that case.
                if (this.sessionTag != module.getDeviceChangeGeneration$galvivo_android() || module.getStateMachine$galvivo_android().getState() != AudioSessionState.RUNNING) {
                    this.promise.reject("audio_selection_cancelled", "会话已结束，请重新选择");
                    return Unit.INSTANCE;
                }
                AudioRecord record = module.getAudioRecord$galvivo_android();
                // A missing recorder or routed device counts as not reached, unless the request
                // was "system".
                AudioDeviceInfo actualInput = record != null ? record.getRoutedDevice() : null;
                // "system" accepts whatever input is routed. Otherwise both devices are compared
                // by their inputIdentifier strings, not by object identity.
                boolean inputReached = "system".equals(this.deviceName) || (
                    actualInput != null && this.deviceInfo != null &&
                    module.inputIdentifier$galvivo_android(actualInput).equals(module.inputIdentifier$galvivo_android(this.deviceInfo)));
                // Only a "speaker" request is checked on the output side, and it needs
                // currentRouteName to report "Speaker" with a capital letter. Any other routeName
                // counts as reached.
                boolean outputReached = !"speaker".equals(this.routeName) || "Speaker".equals(module.currentRouteName$galvivo_android(module.audioManager$galvivo_android()));
                if (inputReached && outputReached) {
                    // The route event is sent before the promise resolves. Each map field calls
                    // currentRouteName again, so the values reflect the route at resolve time.
                    module.emitRouteEvent$galvivo_android(module.currentRouteName$galvivo_android(module.audioManager$galvivo_android()), "selection_applied", module.getScoState$galvivo_android());
                    WritableMap map = Arguments.createMap();
                    map.putString("route", module.currentRouteName$galvivo_android(module.audioManager$galvivo_android()));
                    map.putString("inputDeviceId", module.actualInputId$galvivo_android());
                    // Maps the route back to the request's terms: "Speaker" becomes "speaker" and
                    // any other route becomes "system".
                    map.putString("outputDevice", "Speaker".equals(module.currentRouteName$galvivo_android(module.audioManager$galvivo_android())) ? "speaker" : "system");
                    map.putString("outputRoute", module.outputRouteForRouteName$galvivo_android(module.currentRouteName$galvivo_android(module.audioManager$galvivo_android())));
                    map.putString("captureMode", module.getCaptureModeName$galvivo_android());
                    map.putString("captureSource", module.getCaptureSourceName$galvivo_android());
                    map.putString("aec", module.getAecMode$galvivo_android());
                    map.putString("ns", module.getNsMode$galvivo_android());
                    this.promise.resolve(map);
                } else if (SystemClock.elapsedRealtime() < this.timestamp) {
                    // timestamp is an absolute elapsedRealtime deadline, so a deadline 2000 ms
                    // ahead gives about 20 polls at 100 ms. Passing the same deadline keeps
                    // retries from extending it.
                    module.getRouteHandler$galvivo_android().postDelayed(new DeviceActionRunnable(this.sessionTag, 0, this.timestamp, this.deviceInfo, this.promise, module, this.deviceName, this.routeName, category, reason), 100);
                } else {
                    // restore()
                    module.setPreferredInputId$galvivo_android(category);
                    module.setPreferredOutput$galvivo_android(reason);
                    AudioRecord current = module.getAudioRecord$galvivo_android();
                    if (current != null) current.setPreferredDevice(module.selectedInput$galvivo_android());
                    // The track is read and changed while the playback-track lock is held, so the
                    // null check and setPreferredDevice work on the same track as other holders of
                    // that lock.
                    synchronized (module.getPlaybackTrackLock$galvivo_android()) {
                        AudioTrack track = module.getActivePlaybackTrack$galvivo_android();
                        // A restored output of "speaker" pins the speaker device. Any other value
                        // passes null, which clears the preferred device.
                        if (track != null) track.setPreferredDevice("speaker".equals(reason) ? module.speakerDevice$galvivo_android() : null);
                    }
                    // The route is reapplied before the rejection, so the caller hears of the
                    // failure only after the old setup is back.
                    module.applyPlaybackRoute$galvivo_android(module.audioManager$galvivo_android(), "selection_restored");
                    this.promise.reject("audio_route_unavailable", "系统未能切换到所选设备，已恢复原设置");
                }
                return Unit.INSTANCE;
        }
    }

    // Which of applyAudioDevicesRequest's two retries this is; both run verify().
    public final int mode;
    public final int sessionTag;
    public final SimulAudioModule module;
    public final Promise promise;
    public final String deviceName;
    public final AudioDeviceInfo deviceInfo;
    public final String routeName;
    public final long timestamp;
    public final String category;
    public final String reason;
}
