// Stand-in for React Native's StatusBarModule: only its setStyle lambda body (R8 named it b), which the library
// fragment app/task/DispatchTask.kt calls. No job runs it.
package com.facebook.react.modules.statusbar

import android.app.Activity

class StatusBarModule {
  companion object {
    @JvmStatic fun b(activity: Activity?, style: String?) {}
  }
}
