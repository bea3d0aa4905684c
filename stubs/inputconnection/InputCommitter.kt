// Stand-in for androidx.core's InputConnectionCompat.OnCommitContentListener as app/bridge/CallbackDispatcher.kt
// names it.
package inputconnection

import android.os.Bundle
import inputcontent.InputContentHolder

fun interface InputCommitter {
  fun insertContent(inputContentInfo: InputContentHolder, flags: Int, bundle: Bundle?): Boolean
}
