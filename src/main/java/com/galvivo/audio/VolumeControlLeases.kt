package com.galvivo.audio

/**
 * Owners that want the volume keys to drive a stream. The newest lease decides the stream; when
 * the last lease ends, the target gets back the stream it had before the first one.
 */
class VolumeControlLeases {
  /** Owner to stream, oldest first. */
  private val leases = LinkedHashMap<String, Int?>()
  private var target: VolumeControlTarget? = null
  private var saved: Int? = null

  @Synchronized
  fun begin(owner: String, stream: Int?, target: VolumeControlTarget?) {
    // A renewed lease becomes the newest.
    leases.remove(owner)
    leases[owner] = stream
    apply(target)
  }

  @Synchronized
  fun end(owner: String) {
    if (!leases.containsKey(owner)) return
    leases.remove(owner)
    if (leases.isNotEmpty()) {
      apply(null)
      return
    }
    saved?.let { target?.write(it) }
    target = null
    saved = null
  }

  /** Applies the current stream again, to a new target when the old one is gone (a new activity). */
  @Synchronized
  fun resume(target: VolumeControlTarget?) {
    if (leases.isNotEmpty()) apply(target)
  }

  @Synchronized
  fun currentStream(): Int? = leases.values.lastOrNull { it != null }

  private fun apply(next: VolumeControlTarget?) {
    if (next != null && next.identity != target?.identity) {
      // The stream the new target had before any lease is what it gets back at the end.
      target = next
      saved = next.read()
    }
    currentStream()?.let { target?.write(it) }
  }
}
