// Stand-in for the text input view that receives committed content in app/bridge/CallbackDispatcher.kt.
package widget

import android.content.Context
import android.view.View

abstract class InputTarget(context: Context) : View(context)
