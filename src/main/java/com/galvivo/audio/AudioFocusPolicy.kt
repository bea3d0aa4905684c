package com.galvivo.audio

import android.media.AudioManager

/** How history playback answers a change of audio focus. */
object AudioFocusPolicy {
  /**
   * A lasting loss stops the clip, a transient loss pauses it, and a regained focus resumes only a
   * clip that a focus loss paused.
   */
  fun onFocusChange(change: Int, pausedByFocus: Boolean): AudioFocusAction = when (change) {
    AudioManager.AUDIOFOCUS_LOSS -> AudioFocusAction.STOP
    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> AudioFocusAction.PAUSE
    AudioManager.AUDIOFOCUS_GAIN -> if (pausedByFocus) AudioFocusAction.RESUME else AudioFocusAction.NONE
    else -> AudioFocusAction.NONE
  }
}
