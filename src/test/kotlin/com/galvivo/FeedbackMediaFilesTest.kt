package com.galvivo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedbackMediaFilesTest {
  @Test
  fun downloadsAreNamedByTheirTypeAndOnlyMediaIsKept() {
    assertEquals("jpg", FeedbackMediaFiles.suffix("image/jpeg"))
    assertEquals("png", FeedbackMediaFiles.suffix("Image/PNG; charset=binary"))
    assertEquals("mov", FeedbackMediaFiles.suffix("video/quicktime"))
    // Media of another kind, and bare bytes, are kept for the preview to try.
    assertEquals("bin", FeedbackMediaFiles.suffix("image/avif"))
    assertEquals("bin", FeedbackMediaFiles.suffix("application/octet-stream"))
    assertNull(FeedbackMediaFiles.suffix("text/html"))
    assertNull(FeedbackMediaFiles.suffix(null))
  }

  @Test
  fun thePreviewTellsVideosByTheirSuffix() {
    assertTrue(FeedbackMediaFiles.isVideo("mp4"))
    assertTrue(FeedbackMediaFiles.isVideo("MOV"))
    assertFalse(FeedbackMediaFiles.isVideo("png"))
    assertFalse(FeedbackMediaFiles.isVideo("bin"))
    assertFalse(FeedbackMediaFiles.isVideo(""))
  }
}
