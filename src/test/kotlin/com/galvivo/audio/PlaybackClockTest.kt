/*
 * Exercises PlaybackClock, which counts appended frames per id and language and returns started
 * and finished events for each span as the play head advances. The cases cover contiguous chunks
 * of one id merging into one span, heads that are clamped or ignored, a millisecond tail hold on
 * the newest span that closeTail releases, raw 32-bit heads that wrap, and drain.
 */
package com.galvivo.audio

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackClockTest {
  private fun ev(id: String, state: String) = PlaybackClockEvent(id, "en", state)

  @Test
  fun spansStartOnTheirFirstPlayedFrameAndFinishAtTheirEnd() {
    val clock = PlaybackClock()
    clock.append("a", "en", 480)
    clock.append("a", "en", 480)
    clock.append("b", "en", 480)
    assertEquals(emptyList<PlaybackClockEvent>(), clock.advanceTo(0))
    assertEquals(listOf(ev("a", "started")), clock.advanceTo(1))
    // The contiguous "a" chunks are one span, so it finishes at 960, not at 480.
    assertEquals(emptyList<PlaybackClockEvent>(), clock.advanceTo(480))
    assertEquals(listOf(ev("a", "finished")), clock.advanceTo(960))
    // A head past what was written is held at the written end; a lower head is ignored.
    assertEquals(listOf(ev("b", "started"), ev("b", "finished")), clock.advanceTo(5_000))
    assertEquals(1440L, clock.head)
    assertEquals(emptyList<PlaybackClockEvent>(), clock.advanceTo(100))
  }

  @Test
  fun theNewestSpanWaitsForTheTailHoldUnlessItsTailIsClosed() {
    val clock = PlaybackClock(tailHoldMs = 200)
    clock.append("a", "en", 480)
    assertEquals(listOf(ev("a", "started")), clock.advanceTo(480, 1_000))
    // 1,199 is one millisecond short of 1,000 plus the 200 ms hold, so "a" stays open.
    assertEquals(emptyList<PlaybackClockEvent>(), clock.advanceTo(480, 1_199))
    assertEquals(listOf(ev("a", "finished")), clock.advanceTo(480, 1_200))

    clock.append("b", "en", 480)
    // "b" covers frames 480 to 960, so a head of 600 starts it.
    clock.advanceTo(600, 2_000)
    clock.closeTail()
    assertEquals(listOf(ev("b", "finished")), clock.advanceTo(960, 2_001))
  }

  @Test
  fun rawHeadsUnwrapPast32BitsAndDrainEndsEverySpan() {
    val clock = PlaybackClock()
    // A span longer than 2^32 frames lets the head cross the 32-bit wrap while still inside "a".
    clock.append("a", "en", 0x1_0000_0100L)
    clock.advanceToRaw(-16) // 0xfffffff0
    assertEquals(0xffff_fff0L, clock.head)
    clock.advanceToRaw(0x10)
    assertEquals(0x1_0000_0010L, clock.head)

    clock.append("b", "en", 10)
    clock.append("", "en", 10)
    assertEquals(listOf(ev("a", "finished"), ev("b", "started"), ev("b", "finished")), clock.drain())
    assertEquals(0L, clock.written)
  }
}
