/*
 * Stores each clip under the hex SHA-256 of its key plus .wav, so any key maps to a fixed-length
 * file name. persist enforces per-file and whole-directory size limits before it writes. read
 * returns a byte range together with the full file size.
 */
package com.galvivo.audio

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Bounded private storage for WAV clips, one file per SHA-256 of the key.
 */
class GuestHistoryAudioStore(
  private val directory: File,
) {
  data class Part(
    val bytes: ByteArray,
    val totalBytes: Int,
  )

  fun persist(key: String, data: ByteArray): Boolean {
    val keyBytes = key.toByteArray()
    if (
      key.isEmpty() ||
      keyBytes.size > MAX_KEY_BYTES ||
      data.size <= WAV_HEADER_BYTES ||
      data.size > MAX_FILE_BYTES
    ) {
      return false
    }

    val destination = fileFor(key)
    /**
     * The file being replaced is left out, so overwriting a key counts only the new clip against
     * MAX_TOTAL_BYTES.
     */
    val existingBytes = directory
      .listFiles()
      .orEmpty()
      .asSequence()
      .filter { it.isFile && it != destination }
      .sumOf { it.length() }
    if (existingBytes + data.size > MAX_TOTAL_BYTES) return false

    /**
     * Data is written to a side file and then renamed over the destination. If the write throws or
     * the rename fails, finally deletes the side file, and a failed rename surfaces as an
     * IllegalStateException rather than false.
     */
    val partial = File(directory, "${destination.name}.partial")
    try {
      partial.writeBytes(data)
      check(partial.renameTo(destination)) { "rename failed" }
      return true
    } finally {
      if (partial.exists()) partial.delete()
    }
  }

  fun delete(key: String): Boolean {
    val file = fileFor(key)
    return !file.exists() || file.delete()
  }

  fun read(key: String, offset: Int, length: Int): Part? {
    val file = fileFor(key)
    if (!file.isFile) return null
    val fileLength = file.length()
    if (
      fileLength > MAX_FILE_BYTES ||
      offset < 0 ||
      length < 0 ||
      offset.toLong() > fileLength
    ) {
      return null
    }
    // Length zero means read to the end: a 1,000-byte file at offset 200 yields 800 bytes.
    val readLength = if (length == 0) (fileLength - offset).toInt() else length
    if (readLength.toLong() > fileLength - offset) return null
    val bytes = ByteArray(readLength)
    RandomAccessFile(file, "r").use {
      it.seek(offset.toLong())
      it.readFully(bytes)
    }
    return Part(bytes, fileLength.toInt())
  }

  private fun fileFor(key: String): File {
    directory.mkdirs()
    val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
    return File(directory, digest.joinToString("") { "%02x".format(it) } + ".wav")
  }

  companion object {
    const val MAX_FILE_BYTES = 20 * 1024 * 1024
    const val MAX_TOTAL_BYTES = 200L * 1024 * 1024
    private const val MAX_KEY_BYTES = 1024
    private const val WAV_HEADER_BYTES = 44
  }
}
