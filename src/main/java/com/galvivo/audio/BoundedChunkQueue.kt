/*
 * Holds a FIFO of at most capacity items shared across threads under one monitor. offer never
 * blocks and evicts the oldest item when full. poll waits up to a timeout for an item.
 */
package com.galvivo.audio

class BoundedChunkQueue<T>(private val capacity: Int) {
  private val items = ArrayDeque<T>()
  private val lock = Object()
  private var droppedCount = 0L

  init {
    require(capacity > 0) { "capacity must be > 0" }
  }

  /**
   * Returns true when an older item was evicted.
   */
  fun offer(item: T): Boolean = synchronized(lock) {
    // When full, drop the oldest queued item instead of blocking the producer.
    val dropped = items.size >= capacity
    if (dropped) {
      items.removeFirst()
      droppedCount++
    }
    items.addLast(item)
    lock.notifyAll()
    dropped
  }

  fun poll(timeoutMs: Long): T? = synchronized(lock) {
    // Waits can end early, so the remaining time is recomputed; poll(0) on empty returns null at
    // once.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (items.isEmpty()) {
      val remaining = deadline - System.currentTimeMillis()
      if (remaining <= 0L) return@synchronized null
      lock.wait(remaining)
    }
    items.removeFirst()
  }

  fun clear() = synchronized(lock) { items.clear() }

  val size: Int
    get() = synchronized(lock) { items.size }

  val dropped: Long
    get() = synchronized(lock) { droppedCount }
}
