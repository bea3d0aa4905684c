package com.galvivo

/**
 * The history player's status reports, handed to the module. Kind 0 sends them to JavaScript as
 * SimulAudioFilePlayback events.
 */
class HistoryPlaybackCallback(
  private val kind: Int,
  private val module: SimulAudioModule,
) : (String, Int, Int, String) -> Unit {
  override fun invoke(state: String, positionMs: Int, durationMs: Int, message: String) {
    if (kind == 0) module.emitFilePlayback(state, positionMs, durationMs, message)
  }
}
