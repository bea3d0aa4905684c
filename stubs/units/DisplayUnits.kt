// Stand-in for React Native's PixelUtil as app/bridge/CallbackDispatcher.kt names it: pixels to dp.
package units

import android.content.res.Resources

object DisplayUnits {
  fun toDp(px: Int): Double = px / Resources.getSystem().displayMetrics.density.toDouble()
}
