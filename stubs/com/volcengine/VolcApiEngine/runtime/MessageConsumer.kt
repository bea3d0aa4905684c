// Stand-in for the Volcengine React Native binding runtime's MessageConsumer and AsyncHelper: only the call task
// that ExecutionTask's other branch runs. No binding runtime runs calls here, so the task just releases its waiter.
package com.volcengine.VolcApiEngine.runtime

import java.util.concurrent.CountDownLatch

class MessageConsumer {
  companion object {
    @JvmStatic fun a(
      consumer: MessageConsumer,
      args: Array<Any?>,
      params: Spec.CallParams,
      context: AsyncHelper.AsyncExecutionContext,
      errors: Array<Exception?>,
      latch: CountDownLatch,
    ) {
      latch.countDown()
    }
  }
}

class AsyncHelper {
  class AsyncExecutionContext
}
