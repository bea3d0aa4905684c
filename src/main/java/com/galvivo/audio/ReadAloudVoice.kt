/*
 * Holds one voice's name, language, local and installed flags, and a quality that defaults to 0.
 */
package com.galvivo.audio

data class ReadAloudVoice(
  val name: String,
  val language: String,
  val local: Boolean,
  val installed: Boolean,
  val quality: Int = 0
)
