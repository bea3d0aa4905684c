package com.galvivo.audio

/** What the conversation speaker hold needs to know to decide whether the loudspeaker route applies. */
data class SpeakerHoldConditions(
  val foreground: Boolean,
  val sessionIdle: Boolean,
  val speakerAvailable: Boolean,
  val externalOutput: Boolean,
  val bluetoothCommunication: Boolean,
)
