// Stand-in for React Native's safe-area GuardedRunnable (UIManagerModule.updateInsetsPadding) as
// app/bridge/CallbackDispatcher.kt names it. No job runs it.
package insets

import androidx.core.graphics.Insets
import com.facebook.react.uimanager.X_2
import com.facebook.react.views.safeareaview.ReactSafeAreaView

class InsetsUpdateTask(holder: ReactSafeAreaView, insets: Insets, context: X_2) : Runnable {
  override fun run() {}
}
