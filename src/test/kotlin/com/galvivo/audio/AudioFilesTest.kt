/*
 * Tests GuestHistoryAudioStore and PrivateAudioCache directly on a JUnit temporary folder. The
 * guest store persists clips by key within per-file and whole-directory byte limits, and reads
 * back byte ranges. The private cache writes, checks and exports WAV files under flattened names,
 * gated by a ticket that invalidate() expires. It reports each failure as an exception whose
 * message is an error code.
 */
package com.galvivo.audio

import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AudioFilesTest {
  @get:Rule val temp = TemporaryFolder()

  @Test
  fun guestStoreKeepsClipsWithinItsSizeLimitsAndReadsRanges() {
    val dir = temp.newFolder("guest")
    val store = GuestHistoryAudioStore(dir)
    val clip = ByteArray(1_000) { it.toByte() }
    // A 44-byte clip and one a byte over MAX_FILE_BYTES are both refused, while the 1,000-byte
    // clip is stored.
    assertFalse(store.persist("k", ByteArray(44)))
    assertFalse(store.persist("k", ByteArray(GuestHistoryAudioStore.MAX_FILE_BYTES + 1)))
    assertTrue(store.persist("k", clip))

    // A length of 0 reads from the offset to the end: bytes 200 to 999, which is 800 bytes, with
    // totalBytes as the whole clip size.
    val part = store.read("k", 200, 0)!!
    assertEquals(1_000, part.totalBytes)
    assertArrayEquals(clip.copyOfRange(200, 1_000), part.bytes)
    assertArrayEquals(clip.copyOfRange(10, 15), store.read("k", 10, 5)!!.bytes)
    // 990 + 20 = 1,010 runs past the 1,000 stored bytes, so the read gives null rather than a
    // short read.
    assertNull(store.read("k", 990, 20))
    assertNull(store.read("other", 0, 0))

    // Other clips already fill the directory: a new key is refused, while the stored key's own size does not count.
    RandomAccessFile(File(dir, "filler.wav"), "rw").use { it.setLength(GuestHistoryAudioStore.MAX_TOTAL_BYTES - 1_000) }
    // Filler, plus the stored k, plus a new 1,000-byte clip comes to MAX_TOTAL_BYTES + 1,000,
    // which is over the limit.
    assertFalse(store.persist("new", clip))
    // Replacing k counts only the filler and the new clip, exactly MAX_TOTAL_BYTES, which is
    // accepted.
    assertTrue(store.persist("k", clip))
    assertTrue(store.delete("k"))
    assertNull(store.read("k", 0, 0))
  }

  @Test
  fun privateCacheChecksTicketsNamesAndSizes() {
    val cache = PrivateAudioCache(temp.root)
    val ticket = cache.ticket()
    val file = cache.write("a/b.wav", byteArrayOf(1, 2), ticket)
    // The slash in a/b.wav is flattened to a dash under history-audio.
    assertEquals(File(temp.root, "history-audio/a-b.wav"), file)
    assertEquals(file.canonicalFile, cache.readable(file.path))

    // Each failure's exception message is the error code compared below.
    fun code(block: () -> Unit) = assertThrows(Exception::class.java, block).message
    assertEquals("invalid_audio_size", code { cache.write("x.wav", ByteArray(0), ticket) })
    assertEquals("invalid_audio_name", code { cache.write("..", byteArrayOf(1), ticket) })
    assertEquals("audio_file_missing", code { cache.readable(File(temp.root, "elsewhere.wav").path) })
    // An export name ending in .mp3 is refused, while the one ending in .wav below is taken.
    assertEquals("invalid_export_name", code { cache.export(file.path, ticket, "clip.mp3") })
    val exported = cache.export(file.path, ticket, "My/clip.wav")
    // Exports go in a folder named after the stored file without its extension, a-b, with the
    // export name flattened in the same way.
    assertEquals(File(temp.root, "history-audio-exports/a-b/My-clip.wav"), exported)

    cache.invalidate()
    // Once invalidated, the old ticket fails both writes and exports with audio_request_expired.
    assertEquals("audio_request_expired", code { cache.write("x.wav", byteArrayOf(1), ticket) })
    assertEquals("audio_request_expired", code { cache.export(file.path, ticket) })

    assertEquals("invalid_audio_prefix", code { cache.clear("../") })
    // Clearing the a- prefix deletes the stored file and its export folder a-b.
    cache.clear("a-")
    assertFalse(file.exists())
    assertFalse(exported.parentFile.exists())
  }
}
