// Stand-in for a URI matcher (androidx.core's UriMatcherCompat predicate) as app/bridge/CallbackDispatcher.kt names it.
package urimatching

import android.net.Uri

fun interface UriMatcher {
  fun matches(uri: Uri): Boolean
}
