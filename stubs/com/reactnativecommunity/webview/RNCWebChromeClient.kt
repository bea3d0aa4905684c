// Stand-in for react-native-webview's RNCWebChromeClient with the permission state that the permission listener
// in app/bridge/CallbackDispatcher.kt answers.
package com.reactnativecommunity.webview

import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest

abstract class RNCWebChromeClient {
  val pendingPermissions = ArrayList<String>()
  var permissionRequestActive = false
  var geolocationCallback: GeolocationPermissions.Callback? = null
  var geolocationOrigin: String? = null
  var grantedResources: MutableList<String>? = null
  var permissionRequest: PermissionRequest? = null

  abstract fun requestPermissions(permissions: List<String>)
}
