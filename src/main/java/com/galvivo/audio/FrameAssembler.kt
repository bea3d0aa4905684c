/*
 * Cuts a byte stream into fixed-size frames and carries any remainder shorter than one frame over
 * to the next add call, until reset drops it.
 */
package com.galvivo.audio

import java.util.ArrayList

class FrameAssembler(
  val frameSizeBytes: Int = DEFAULT_FRAME_BYTES,
) {
  private var pending = ByteArray(0)

  init {
    require(frameSizeBytes > 0) { "frameSizeBytes must be > 0" }
  }

  val pendingBytes: Int
    get() = pending.size

  fun add(
    data: ByteArray,
    offset: Int = 0,
    length: Int = data.size,
  ): List<ByteArray> {
    require(offset >= 0 && length >= 0 && offset + length <= data.size) {
      "offset/length out of range"
    }
    if (length == 0 && pending.size < frameSizeBytes) return emptyList()

    // With 2,560-byte frames, 1,000 pending bytes plus 4,000 new ones give 5,000 combined bytes:
    // one frame is returned and 2,440 bytes stay pending.
    val combined = ByteArray(pending.size + length)
    pending.copyInto(combined)
    data.copyInto(combined, destinationOffset = pending.size, startIndex = offset, endIndex = offset + length)

    val frames = ArrayList<ByteArray>(combined.size / frameSizeBytes)
    var cursor = 0
    while (combined.size - cursor >= frameSizeBytes) {
      frames += combined.copyOfRange(cursor, cursor + frameSizeBytes)
      cursor += frameSizeBytes
    }
    pending = combined.copyOfRange(cursor, combined.size)
    return frames
  }

  fun reset() {
    pending = ByteArray(0)
  }

  companion object {
    const val DEFAULT_FRAME_BYTES = 2_560
  }
}
