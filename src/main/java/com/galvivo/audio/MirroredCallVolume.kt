/*
 * Holds a call volume index to write, and whether it mutes.
 */
package com.galvivo.audio

internal data class MirroredCallVolume(val callIndex: Int, val muted: Boolean)
