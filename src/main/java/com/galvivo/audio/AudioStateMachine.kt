package com.galvivo.audio

/**
 * Thread-safe state machine that guards the audio session lifecycle.
 *
 * Allowed transitions:
 *   IDLE     → STARTING
 *   STARTING → RUNNING
 *   RUNNING  → STOPPING
 *   STARTING → STOPPING
 *   STOPPING → IDLE
 *   STARTING → IDLE
 *
 * All other transitions are silently rejected (returns false).
 */
class AudioStateMachine(initial: AudioSessionState = AudioSessionState.IDLE) {
  /**
   * Volatile lets getState read without the lock, while tryTransition stays synchronized so the
   * check and the set are atomic.
   */
  @Volatile
  var state: AudioSessionState = initial
    private set

  /** Attempts the transition and returns true if it was legal and accepted. */
  @Synchronized
  fun tryTransition(to: AudioSessionState): Boolean {
    val legal = when (to) {
      AudioSessionState.STARTING -> state == AudioSessionState.IDLE
      AudioSessionState.RUNNING  -> state == AudioSessionState.STARTING
      AudioSessionState.STOPPING -> state == AudioSessionState.RUNNING || state == AudioSessionState.STARTING
      // STARTING → IDLE lets a failed start return without passing through STOPPING. Same-state
      // transitions such as IDLE → IDLE are rejected.
      AudioSessionState.IDLE     -> state == AudioSessionState.STOPPING || state == AudioSessionState.STARTING
    }
    if (legal) state = to
    return legal
  }
}
