/*
 * Handles the becoming-noisy broadcast by queueing a playback route reselection; the RUNNING check
 * sits inside the queued task, so it sees the state when the task runs, not when the broadcast
 * arrived.
 */
package com.galvivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.galvivo.audio.AudioSessionState

class NoisyReceiver(private val module: SimulAudioModule) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
        Log.i("SimulAudio", "ACTION_AUDIO_BECOMING_NOISY — reselecting playback route")
        module.submitControl { if (module.stateMachine.state == AudioSessionState.RUNNING) module.applyPlaybackRoute(module.audioManager(), "becoming_noisy") }
    }
}
