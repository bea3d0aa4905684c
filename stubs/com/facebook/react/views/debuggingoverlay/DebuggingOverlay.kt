// Stand-in for React Native's DebuggingOverlay view with the two keyed maps of what it draws, which the library
// fragment react/runtime/DispatchRunnable clears.
package com.facebook.react.views.debuggingoverlay

import android.content.Context
import android.view.View

open class DebuggingOverlay(context: Context) : View(context) {
  @JvmField val primaryEntries = HashMap<Int, Any>()
  @JvmField val secondaryEntries = HashMap<Int, Any>()
}
