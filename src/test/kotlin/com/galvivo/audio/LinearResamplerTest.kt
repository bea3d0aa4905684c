/*
 * Checks LinearResampler on a ramp that rises by 10 per sample: output lengths and interpolated
 * values for a 2:3 and a 3:2 rate change, that chunked input resamples like one stream, and that
 * equal rates copy samples through.
 */
package com.galvivo.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class LinearResamplerTest {
  private val ramp = ShortArray(320) { (it * 10).toShort() }

  @Test
  fun upAndDownSamplingKeepTheRateRatioAndInterpolate() {
    val up = LinearResampler(16_000, 24_000).process(ramp)
    assertEquals(479, up.size)
    // Two thirds of the way between samples 0 and 10 is 6.67, rounded to 7.
    assertEquals(listOf<Short>(0, 7, 13, 20), up.take(4))
    // Downsampling steps 1.5 input samples per output, so outputs fall on samples 0, 1.5 and 3,
    // giving 0, 15 and 30.
    val down = LinearResampler(24_000, 16_000).process(ramp)
    assertEquals(213, down.size)
    assertEquals(listOf<Short>(0, 15, 30), down.take(3))
  }

  @Test
  fun chunksResampleAsOneStreamAndEqualRatesCopy() {
    val whole = LinearResampler(16_000, 24_000).process(ramp)
    val chunked = LinearResampler(16_000, 24_000)
    val joined = chunked.process(ramp.copyOfRange(0, 100)) + chunked.process(ramp.copyOfRange(100, 320))
    assertArrayEquals(whole, joined)
    assertArrayEquals(ramp.copyOf(5), LinearResampler(16_000, 16_000).process(ramp, 5))
  }
}
