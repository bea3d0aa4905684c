/*
 * Checks AudioStateMachine.tryTransition against every ordered pair of AudioSessionState values,
 * including each state to itself.
 */
package com.galvivo.audio

import com.galvivo.audio.AudioSessionState.IDLE
import com.galvivo.audio.AudioSessionState.RUNNING
import com.galvivo.audio.AudioSessionState.STARTING
import com.galvivo.audio.AudioSessionState.STOPPING
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioStateMachineTest {
  @Test
  fun onlyTheSessionLifecycleTransitionsAreAccepted() {
    // Only these six pairs are accepted. For example, IDLE to RUNNING returns false.
    val allowed = setOf(IDLE to STARTING, STARTING to RUNNING, RUNNING to STOPPING, STARTING to STOPPING, STOPPING to IDLE, STARTING to IDLE)
    for (from in AudioSessionState.values()) for (to in AudioSessionState.values()) {
      val machine = AudioStateMachine(from)
      val accepted = machine.tryTransition(to)
      assertEquals("$from -> $to", (from to to) in allowed, accepted)
      // A refused transition leaves the state unchanged, while an accepted one moves it to the
      // target.
      assertEquals(if (accepted) to else from, machine.state)
    }
  }
}
