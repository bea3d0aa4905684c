// Stand-in for zxing-android-embedded's CaptureManager (CaptureState) and BarcodeResult (DecodeResult) as
// app/task/DispatchTask.kt names them: the library keeps the members it reads private.
package n4

import android.app.Activity
import com.google.zxing.Result

abstract class CaptureState {
  abstract val activity: Activity
  abstract val returnImage: Boolean

  abstract fun closeAndFinish()
}

class DecodeResult(val frame: Frame, val result: Result) {
  class Frame(val image: Image, val rotation: Int, val imageFormat: Int)

  class Image(val data: ByteArray, val width: Int, val height: Int)
}
