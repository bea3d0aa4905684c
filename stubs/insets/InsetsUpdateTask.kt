// Stand-in for React Native's safe-area GuardedRunnable (UIManagerModule.updateInsetsPadding) as
// app/bridge/CallbackDispatcher.kt names it. No job runs it.
package insets

import androidx.core.graphics.Insets
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.safeareaview.ReactSafeAreaView

class InsetsUpdateTask(holder: ReactSafeAreaView, insets: Insets, context: ThemedReactContext) : Runnable {
  override fun run() {}
}
