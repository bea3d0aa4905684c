/*
 * Waits for SCO audio to report connected, then queues finishBluetoothWait with the token this
 * receiver was built with; other actions and states, including a missing state extra read as -1,
 * are ignored.
 */
package com.galvivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScoReceiver(private val module: SimulAudioModule, private val token: Long) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) {
            return
        }
        val state = intent.getIntExtra(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
        if (state != android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            return
        }
        module.submitControl { module.finishBluetoothWait(token, "connected", "sco_connected") }
    }
}
