/*
 * Maps an incoming language to one of two distinct receivers, scales PCM by that receiver's
 * volume, and compares routing.
 */
package com.galvivo.audio

/** Fixed top/bottom receiving channels for Conversation mode. */
data class ConversationPlaybackSettings(
  val top: ConversationPlaybackReceiver,
  val bottom: ConversationPlaybackReceiver,
) {
  init {
    require(top.language != bottom.language) { "Receiving languages must differ" }
  }

  fun receiver(language: String): ConversationPlaybackReceiver? =
    when (language) {
      top.language -> top
      bottom.language -> bottom
      else -> null
    }

  /** Applies the receiver's volume to signed 16-bit little-endian PCM. */
  fun applyGain(pcm: ByteArray, language: String): ByteArray? {
    // Returns null for a language that matches neither receiver.
    val volume = receiver(language)?.volume ?: return null
    // Full volume returns the same array, odd trailing byte included.
    if (volume == 1.0) return pcm
    // An odd trailing byte is dropped.
    val out = ByteArray(pcm.size - pcm.size % 2)
    for (offset in out.indices step 2) {
      // The low byte is unsigned and the high byte sign-extends; for example, 0x00, 0x80 gives
      // -32768, which at volume 0.5 becomes -16384.
      val sample = (pcm[offset].toInt() and 0xff) or (pcm[offset + 1].toInt() shl 8)
      val scaled = (sample.toShort() * volume).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
      out[offset] = scaled.toByte()
      out[offset + 1] = (scaled shr 8).toByte()
    }
    return out
  }

  /**
   * Volume is ignored, so settings that differ only in volume count as the same routing.
   */
  fun hasSameRouting(other: ConversationPlaybackSettings) =
    top.language == other.top.language &&
      bottom.language == other.bottom.language &&
      top.output == other.top.output &&
      bottom.output == other.bottom.output
}
