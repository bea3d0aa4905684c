package com.galvivo.audio

import kotlin.math.roundToInt

/**
 * Mirrors media volume changes onto the call volume stream.
 */
internal class MediaVolumeMirror {
    var muted = false
        private set
    private var lastMedia: Int? = null
    private var lastWrittenCall: Int? = null

    /**
     * Records the current media volume as a baseline without changing the call volume, so a later
     * media adjustment is still treated as new.
     */
    fun baseline(mediaVolume: Int) {
        lastMedia = mediaVolume
    }

    fun afterWrite(written: MirroredCallVolume, mediaVolume: Int) {
        // Remembers its own write so the resulting call volume callback is not taken for a user
        // change.
        lastWrittenCall = written.callIndex
        lastMedia = mediaVolume
        muted = written.muted
    }

    /**
     * Null on the first reading, an unchanged volume or a non-positive maximum. Media 0 mutes at
     * the current call index. Otherwise the result never falls below the current call volume (at
     * least 1): media 7/15 with call max 7 gives 3, raised to 5 if the call is at 5.
     */
    fun onMediaVolume(mediaVolume: Int, mediaMax: Int, callVolume: Int, callMax: Int): MirroredCallVolume? {
        val previousMedia = lastMedia
        lastMedia = mediaVolume
        if (previousMedia == null || previousMedia == mediaVolume || mediaMax <= 0 || callMax <= 0) {
            return null
        }
        val currentCall = callVolume.coerceIn(0, callMax)
        if (mediaVolume <= 0) return MirroredCallVolume(currentCall, true)
        val proportional = (mediaVolume.toDouble() * callMax / mediaMax).roundToInt()
        return MirroredCallVolume(
            proportional
                .coerceAtLeast(currentCall.coerceAtLeast(1).coerceAtMost(callMax))
                .coerceAtMost(callMax),
            false
        )
    }

    /**
     * A call volume other than the last one written clears the mute set by this mirror.
     * Returns whether the mute was cleared.
     */
    fun onCallVolume(callIndex: Int): Boolean {
        if (!muted || callIndex == lastWrittenCall) return false
        muted = false
        return true
    }

    fun reset() {
        lastMedia = null
        lastWrittenCall = null
        muted = false
    }
}
