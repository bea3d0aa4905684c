// Stand-in for React Native's MessageQueueThreadImpl: only its callOnQueue lambda body (R8 named it b), which the
// library fragment app/task/DispatchTask.kt calls. No job runs it.
package com.facebook.react.bridge.queue

import com.facebook.react.common.futures.SimpleSettableFuture
import java.util.concurrent.Callable

object MessageQueueThreadImpl {
  @JvmStatic fun b(future: SimpleSettableFuture<Any?>?, callable: Callable<Any?>?) {}
}
