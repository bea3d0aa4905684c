// Stand-in for the Volcengine React Native binding runtime's Spec: only its Return, an API call's result.
package com.volcengine.VolcApiEngine.runtime

class Spec {
  class Return
}
