// Stand-in for React Native's DebuggingOverlay view as the library fragment react/runtime/DispatchRunnable names it:
// the two keyed maps of what it draws.
package views

import android.content.Context
import android.view.View

open class KeyedOverlayView(context: Context) : View(context) {
  @JvmField val primaryEntries = HashMap<Int, Any>()
  @JvmField val secondaryEntries = HashMap<Int, Any>()
}
