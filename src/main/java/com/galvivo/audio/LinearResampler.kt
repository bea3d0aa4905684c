/*
 * Converts 16-bit PCM between sample rates by linear interpolation across successive calls. Each
 * call carries its last input sample and its fractional read position into the next, so
 * consecutive blocks join without gaps. reset starts a new stream.
 */
package com.galvivo.audio

import kotlin.math.roundToInt

class LinearResampler(private val inputRate: Int, private val outputRate: Int) {
    init {
        require(inputRate > 0) { "inputRate must be > 0" }
        require(outputRate > 0) { "outputRate must be > 0" }
    }

    /**
     * This is the number of input samples advanced per output sample. For example, 16000 to 24000
     * gives about 0.667.
     */
    private val step = inputRate.toDouble() / outputRate
    private var carry: Short = 0
    private var hasCarry = false
    private var offset = 0.0

    /**
     * When a sample is carried, index 0 is that sample and the input is shifted by one.
     */
    private fun sampleAt(carried: Int, input: ShortArray, index: Int) =
        if (index < carried) carry else input[index - carried]

    fun process(input: ShortArray, length: Int = input.size): ShortArray {
        require(length in 0..input.size) { "length out of range" }
        if (length == 0) return ShortArray(0)
        // Equal rates return a copy and leave the carry and offset unchanged.
        if (inputRate == outputRate) return input.copyOf(length)

        val carried = if (hasCarry) 1 else 0
        val available = carried + length
        // For 320 samples at step 2/3, this gives 480 + 2 slots.
        val capacity = ((available / step).toInt()) + 2
        val result = ShortArray(capacity)
        var outputIndex = 0

        while (offset <= available - 1) {
            val left = offset.toInt()
            val fraction = offset - left
            val first = sampleAt(carried, input, left)
            val second = if (left + 1 < available) sampleAt(carried, input, left + 1) else first
            val sample = first + (second - first) * fraction
            result[outputIndex++] = sample.roundToInt().coerceIn(-32768, 32767).toShort()
            offset += step
        }

        carry = input[length - 1]
        hasCarry = true
        // The offset is rebased so that the sample just carried is index 0 on the next call.
        offset -= (available - 1).toDouble()
        return result.copyOf(outputIndex)
    }

    fun reset() {
        carry = 0
        hasCarry = false
        offset = 0.0
    }
}
