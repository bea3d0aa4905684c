/*
 * Requests POST_NOTIFICATIONS on Android 13 and later through React Native's permission-aware
 * activity, and only logs the outcome. `requested` is a process-wide flag. It is set before the
 * request and cleared only if the request call throws. After one request has gone out, later calls
 * do nothing, whether permission was granted or denied.
 */
package com.galvivo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.PermissionAwareActivity

object NotificationPermission {
  private const val REQUEST_CODE = 5602
  private var requested = false

  // Asks on the UI thread, only while a permission-aware activity is resumed and no request is in flight.
  fun requestIfNeeded(context: ReactApplicationContext) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    // The checks and the request run on the UI queue thread, so `requested` is read and written on
    // that one thread.
    context.runOnUiQueueThread {
      if (requested || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        return@runOnUiQueueThread
      val activity = context.currentActivity
      if (context.lifecycleState != LifecycleState.RESUMED || activity !is PermissionAwareActivity) return@runOnUiQueueThread
      requested = true
      try {
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE) { requestCode, _, grantResults ->
          if (requestCode != REQUEST_CODE) return@requestPermissions false
          // An empty grantResults array counts as denied.
          val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
          Log.i("LunaNotifications", if (granted) "Notification permission granted" else "Notification permission denied; background audio continues")
          true
        }
      } catch (exception: Exception) {
        requested = false
        Log.w("LunaNotifications", "Notification permission request failed", exception)
      }
    }
  }
}
