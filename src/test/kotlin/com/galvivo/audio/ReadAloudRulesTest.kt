/*
 * Checks the two pure rules behind read-aloud: where splitReadAloudText cuts a text for a length
 * limit, and which voice selectReadAloudVoice picks for a language tag.
 */
package com.galvivo.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReadAloudRulesTest {
  @Test
  fun textIsSplitAfterASpaceInTheSecondHalfElseCutHardButNeverInsideASurrogatePair() {
    // The space at index 6 lies in the second half of the limit of 10, so the cut falls right
    // after it.
    assertEquals(listOf("abcdef ", "ghijklmnop"), splitReadAloudText("abcdef ghijklmnop", 10))
    // A space in the first half would leave too short a chunk, so the cut stays at the limit.
    assertEquals(listOf("abc defghi", "jklmnop"), splitReadAloudText("abc defghijklmnop", 10))
    // A cut at 10 would fall between the two halves of the emoji at indices 9 and 10, so it moves
    // back to 9.
    assertEquals(listOf("abcdefghi", "\uD83D\uDE00xyz"), splitReadAloudText("abcdefghi\uD83D\uDE00xyz", 10))
  }

  @Test
  fun aLocalInstalledVoiceOfTheBaseLanguageIsChosenExactTagFirstThenQualityThenName() {
    val voices = listOf(
      ReadAloudVoice("gb", "en-GB", local = true, installed = true, quality = 400),
      ReadAloudVoice("us-b", "en-US", local = true, installed = true, quality = 200),
      ReadAloudVoice("us-a", "en-US", local = true, installed = true, quality = 200),
      ReadAloudVoice("us-low", "en-US", local = true, installed = true, quality = 100),
      ReadAloudVoice("us-network", "en-US", local = false, installed = true, quality = 500),
      ReadAloudVoice("us-missing", "en-US", local = true, installed = false, quality = 500),
    )
    // The padded tag with an underscore still matches en-US; the network and uninstalled voices
    // drop out despite their quality of 500.
    assertEquals("us-a", selectReadAloudVoice(voices, " en_us ")?.name)
    // No voice is tagged en-AU, so the base language en applies and gb, at quality 400, wins.
    assertEquals("gb", selectReadAloudVoice(voices, "en-AU")?.name)
    assertNull(selectReadAloudVoice(voices, "fr-FR"))
    assertNull(selectReadAloudVoice(voices, " "))
  }
}
