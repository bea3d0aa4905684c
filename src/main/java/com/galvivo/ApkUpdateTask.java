/*
 * Defers one call into the APK updater module so an executor or handler can run it later. Index 0
 * calls runDownloadAndInstall and any other index calls runDownload, both with the stored target,
 * value and promise.
 */
package com.galvivo;

import com.facebook.react.bridge.Promise;

public final class ApkUpdateTask implements Runnable {
    public final int index;
    public final ApkUpdaterModule module;
    public final String target;
    public final String value;
    public final Promise promise;

    public ApkUpdateTask(ApkUpdaterModule apkUpdaterModule, String target, String value, Promise promise, int index) {
        this.index = index;
        this.module = apkUpdaterModule;
        this.target = target;
        this.value = value;
        this.promise = promise;
    }

    @Override
    public void run() {
        // Only 0 is special. Indices 1, 2 and -1 all take the download-only branch, so a mistyped
        // index never fails; it silently skips installing.
        switch (index) {
            case 0:
                module.runDownloadAndInstall(target, value, promise);
                return;
            default:
                module.runDownload(target, value, promise);
                return;
        }
    }
}
