// Stand-in for androidx.core internals as app/bridge/CallbackDispatcher.kt names them: ContentInfoCompat's builders
// (ContentBuilder, ContentBuilderImpl), which the library keeps private.
package viewcontent

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import androidx.core.view.ContentInfoCompat

interface ContentBuilder {
  fun setLinkUri(uri: Uri?)

  fun setExtras(extras: Bundle?)

  fun build(): ContentInfoCompat
}

open class ContentBuilderImpl : ContentBuilder {
  lateinit var clip: ClipData
  var source = 0
  private var linkUri: Uri? = null
  private var extras: Bundle? = null

  override fun setLinkUri(uri: Uri?) {
    linkUri = uri
  }

  override fun setExtras(extras: Bundle?) {
    this.extras = extras
  }

  override fun build(): ContentInfoCompat =
    ContentInfoCompat.Builder(clip, source).setLinkUri(linkUri).setExtras(extras).build()
}
