// Stand-in for react-native-webview's RNCWebChromeClient as app/bridge/CallbackDispatcher.kt names it: the
// permission state its permission listener answers.
package webpermissions

import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest

abstract class PermissionState {
  val pendingPermissions = ArrayList<String>()
  var permissionRequestActive = false
  var geolocationCallback: GeolocationPermissions.Callback? = null
  var geolocationOrigin: String? = null
  var grantedResources: MutableList<String>? = null
  var permissionRequest: PermissionRequest? = null

  abstract fun requestPermissions(permissions: List<String>)
}
