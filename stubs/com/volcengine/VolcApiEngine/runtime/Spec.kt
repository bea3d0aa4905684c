// Stand-in for the Volcengine React Native binding runtime's Spec: its Return (an API call's result) and the
// CallParams of a call that a MessageConsumer runs.
package com.volcengine.VolcApiEngine.runtime

class Spec {
  class Return

  class CallParams
}
