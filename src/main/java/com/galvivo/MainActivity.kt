/*
 * Hosts the React Native component "GalviVo" and adds window behaviour around it. It keeps the
 * status and navigation bars in light appearance and restores the theme's window background some
 * time after the first React layout. It also mirrors the volume stream to modal dialogs through
 * ModalVolumeStreams. On API 33 to 35 it registers a back callback that forwards to onBackPressed.
 * That callback and invokeDefaultOnBackPressed each disable the callback around the nested call,
 * so the dispatcher does not route the same back event into it again.
 */
package com.galvivo

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.defaults.NewArchitectureEntryPoint

class MainActivity : ReactActivity() {
  /**
   * Created with the activity but installed only in onCreate, after the window exists.
   */
  private val modalVolumeStreams = ModalVolumeStreams(this)
  private var predictiveBackBridge: OnBackPressedCallback? = null

  private fun applyLightSystemBars() {
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    controller.isAppearanceLightStatusBars = true
    controller.isAppearanceLightNavigationBars = true
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    applyLightSystemBars()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    applyLightSystemBars()
    restoreWindowBackgroundAfterLaunch()
    modalVolumeStreams.install()
    // The range is inclusive at both ends: TIRAMISU through VANILLA_ICE_CREAM.
    if (Build.VERSION.SDK_INT in Build.VERSION_CODES.TIRAMISU..Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      val bridge = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // While disabled, a dispatch reached from onBackPressed skips this callback; finally
          // re-enables it even if the call throws.
          isEnabled = false
          try {
            this@MainActivity.onBackPressed()
          } finally {
            isEnabled = true
          }
        }
      }
      predictiveBackBridge = bridge
      onBackPressedDispatcher.addCallback(this, bridge)
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // When another window, such as a modal dialog, takes focus, a sync is posted so that window
    // picks up the activity's stream.
    if (!hasFocus) modalVolumeStreams.requestSync()
  }

  /**
   * Syncs immediately, unlike requestSync, which posts to the decor view.
   */
  fun syncModalVolumeStreams() {
    modalVolumeStreams.sync()
  }

  // Temporarily disables the bridge so the default back handling does not re-enter it.
  override fun invokeDefaultOnBackPressed() {
    val bridge = predictiveBackBridge
    bridge?.isEnabled = false
    try {
      super.invokeDefaultOnBackPressed()
    } finally {
      bridge?.isEnabled = true
    }
  }

  // Once the React root has laid out its children, reapply the theme's window background after a hold.
  private fun restoreWindowBackgroundAfterLaunch() {
    val content = findViewById<ViewGroup>(android.R.id.content) ?: return
    val observer = object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        val root = content.getChildAt(0) as? ViewGroup
        // Earlier layout passes, before the React root has children, return and keep the listener
        // registered.
        if (root == null || root.childCount == 0) return
        // Removing the listener before posting makes the background restore run once.
        if (content.viewTreeObserver.isAlive) content.viewTreeObserver.removeOnGlobalLayoutListener(this)
        content.postDelayed({
          // The delayed block can run after the activity is gone, so it does nothing then.
          if (isFinishing || isDestroyed) return@postDelayed
          // Reads windowBackground from AppTheme; the typed array is recycled in finally even if
          // applying the drawable throws.
          val attrs = obtainStyledAttributes(R.style.AppTheme, intArrayOf(android.R.attr.windowBackground))
          try { window.setBackgroundDrawable(attrs.getDrawable(0)) } finally { attrs.recycle() }
        }, LAUNCH_BACKGROUND_HOLD_MS)
      }
    }
    if (content.viewTreeObserver.isAlive) content.viewTreeObserver.addOnGlobalLayoutListener(observer)
  }

  override fun getMainComponentName(): String = "GalviVo"

  /**
   * fabricEnabled is read here, after MainApplication.onCreate has set it to true.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, NewArchitectureEntryPoint.fabricEnabled)

  private companion object {
    const val LAUNCH_BACKGROUND_HOLD_MS = 3_000L
  }
}
