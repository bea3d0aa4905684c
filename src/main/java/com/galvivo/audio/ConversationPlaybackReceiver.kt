/*
 * Holds one receiving channel: a nonblank language without surrounding spaces, a phone or headset
 * output, and a volume from 0 to 1.
 */
package com.galvivo.audio

data class ConversationPlaybackReceiver(
  val language: String,
  val output: String,
  val volume: Double,
) {
  init {
    require(!language.isBlank() && language == language.trim()) { "Invalid receiving language" }
    require(output == "phone" || output == "headset") { "Invalid receiving output" }
    require(volume.isFinite() && volume in 0.0..1.0) { "Invalid receiving volume" }
  }
}
