// Stand-in for androidx.core's InputContentInfoCompat implementation (InputContentInfoCompatImpl), which the library
// fragment app/bridge/CallbackDispatcher.kt reads the committed content from.
package app.bridge

import android.content.ClipDescription
import android.net.Uri

interface ContentInfoSource {
  fun getContentUri(): Uri

  fun getDescription(): ClipDescription

  fun getLinkUri(): Uri?

  fun unwrap(): Any

  fun requestPermission()
}
