// Stand-in for androidx.core's ContentInfoCompat builder of API 31 (BuilderCompat31Impl) as
// app/bridge/CallbackDispatcher.kt names it.
package capture

import android.content.ClipData
import viewcontent.ContentBuilderImpl

class CaptureHolder(clip: ClipData, source: Int) : ContentBuilderImpl() {
  init {
    this.clip = clip
    this.source = source
  }
}
