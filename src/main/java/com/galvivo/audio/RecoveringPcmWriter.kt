/*
 * Writes length units through caller-supplied callbacks, looping while active() holds and
 * advancing offset by each positive write, and calling wait() when a write returns 0. A negative
 * write, or no progress for stallMs, calls rebuild; it returns true only when every unit was
 * written, so a length of 0 returns true at once.
 */
package com.galvivo.audio

class RecoveringPcmWriter(
  private val stallMs: Long = 1_000L,
  private val maxRebuilds: Int = 2
) {
  fun write(
    length: Int,
    active: () -> Boolean,
    now: () -> Long,
    wait: () -> Unit,
    write: (offset: Int, remaining: Int) -> Int,
    rebuild: () -> Boolean
  ): Boolean {
    var offset = 0
    var rebuilds = 0
    var progressAt = now()

    while (offset < length && active()) {
      val remaining = length - offset
      val written = write(offset, remaining)

      when {
        written > 0 -> {
          require(written <= remaining)
          offset += written
          progressAt = now()
        }

        // A negative result or a stall past stallMs triggers a rebuild of the output.
        written < 0 || now() - progressAt >= stallMs -> {
          // The count is checked before it is incremented, so with maxRebuilds 2 the third failure
          // returns false without calling rebuild.
          if (!active() || rebuilds++ >= maxRebuilds || !rebuild()) return false
          progressAt = now()
        }

        else -> wait()
      }
    }

    return offset == length
  }
}
