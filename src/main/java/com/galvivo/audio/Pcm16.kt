package com.galvivo.audio

/** Little-endian PCM16 helpers. */
object Pcm16 {
    /**
     * Writes length samples as 2 bytes each, low byte first; -2 (0xFFFE) becomes FE then FF.
     */
    fun shortsToLeBytes(samples: ShortArray, length: Int = samples.size): ByteArray {
        require(length >= 0 && length <= samples.size) { "length out of range" }
        val data = ByteArray(length * 2)
        for (index in 0 until length) {
            val value = samples[index].toInt()
            data[index * 2] = (value and 0xff).toByte()
            data[index * 2 + 1] = ((value shr 8) and 0xff).toByte()
        }
        return data
    }
}
