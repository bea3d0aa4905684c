/*
 * Zoom helpers over ratios given in percent. clamp keeps a value between 1 and the last ratio
 * divided by 100, capped at 6, or 1 when the list is empty. index picks the ratio nearest to
 * value×100; for example, 1.3 with [100, 150, 200] gives index 1.
 */
package com.galvivo.audio

import java.util.Locale
import kotlin.math.abs

object ScanZoom {
  const val STEP = 1.5f
  const val MAX_RATIO = 6f

  fun maxRatio(ratios: List<Int>): Float = minOf((ratios.lastOrNull() ?: 100) / 100f, MAX_RATIO)

  fun clamp(value: Float, ratios: List<Int>): Float =
    value.coerceIn(1f, maxRatio(ratios))

  fun index(value: Float, ratios: List<Int>): Int {
    if (ratios.isEmpty()) return 0
    val target = value * 100
    return ratios.indices.minByOrNull { abs(ratios[it] - target) } ?: 0
  }

  fun label(value: Float): String = String.format(Locale.ROOT, "%.1f×", value)
}
