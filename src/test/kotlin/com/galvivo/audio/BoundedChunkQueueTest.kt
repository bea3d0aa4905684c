/*
 * Tests BoundedChunkQueue's drop-oldest overflow and its waiting poll.
 */
package com.galvivo.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BoundedChunkQueueTest {
  @Test
  fun aFullQueueDropsItsOldestChunk() {
    val queue = BoundedChunkQueue<String>(2)
    assertFalse(queue.offer("1"))
    assertFalse(queue.offer("2"))
    // offer returns true only when it had to drop. The third offer into a capacity of 2 drops "1",
    // leaving "2" and "3".
    assertTrue(queue.offer("3"))
    assertEquals(1L, queue.dropped)
    assertEquals("2", queue.poll(0))
    assertEquals("3", queue.poll(0))
    // poll(0) on an empty queue returns null at once.
    assertNull(queue.poll(0))
  }

  @Test
  fun pollWaitsForAChunkFromAnotherThread() {
    val queue = BoundedChunkQueue<String>(1)
    Thread { Thread.sleep(50); queue.offer("late") }.start()
    // poll waits until the other thread's offer arrives after its 50 ms sleep, well inside the
    // given bound.
    assertEquals("late", queue.poll(5_000))
  }
}
