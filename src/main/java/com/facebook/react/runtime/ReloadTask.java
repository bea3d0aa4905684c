/*
 * Callable whose taskId selects the work. Id 0 returns host.m(0). Any other id builds a reload
 * chain and returns its final DeferredResult. When the host's y task exists, the chain first waits
 * on it; otherwise it starts from host.e().
 */
package com.facebook.react.runtime;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import tasks.DeferredResult;
import tasks.TaskExecutors;

public final class ReloadTask implements Callable {
    public final int taskId;
    public final ReactHostImpl host;

    public ReloadTask(ReactHostImpl reactHostImpl, int i) {
        this.taskId = i;
        this.host = reactHostImpl;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        int i = this.taskId;
        switch (i) {
            case 0:
                AtomicInteger atomicInteger = ReactHostImpl.z;
                return this.host.m(0);
            default:
                ReactHostImpl reactHostImpl = this.host;
                DeferredResult deferredResult = reactHostImpl.y;
                Executor executor = reactHostImpl.d;
                DeferredResult deferredResult2 = null;
                if (deferredResult != null) {
                    reactHostImpl.h("reload()", "Waiting for destroy to finish, before reloading React Native.");
                    deferredResult2 = deferredResult.continueWith(new HostContinuation(reactHostImpl, 1), executor);
                }
                // If y was null, or if continueWith gave back null, the chain starts from host.e()
                // instead.
                if (deferredResult2 == null) {
                    deferredResult2 = reactHostImpl.e();
                }
                // This middle step runs on the default executor, while the first and last
                // HostContinuation steps run on the host's executor d.
                DeferredResult chained = deferredResult2.continueWith(new SimpleContinuation(1), TaskExecutors.DEFAULT);
                return chained.continueWith(new HostContinuation(reactHostImpl, 2), executor);
        }
    }
}
