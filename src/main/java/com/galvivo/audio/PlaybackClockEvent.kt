package com.galvivo.audio

/**
 * state is "started" or "finished"; each span reports "started" before "finished".
 */
data class PlaybackClockEvent(
    val segmentId: String,
    val language: String,
    val state: String,
)
