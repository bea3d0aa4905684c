package com.galvivo

import java.util.Locale

/**
 * File suffixes of the feedback media kept in the cache: a download is named by its Content-Type,
 * and the preview tells a video by its suffix. "bin" stands for media of an unknown kind, which
 * the preview tries as an image first and then as a video.
 */
object FeedbackMediaFiles {
  private val suffixes = mapOf(
    "image/jpeg" to "jpg",
    "image/png" to "png",
    "image/gif" to "gif",
    "image/webp" to "webp",
    "image/heic" to "heic",
    "image/heif" to "heif",
    "video/mp4" to "mp4",
    "video/quicktime" to "mov",
    "video/webm" to "webm",
    "video/3gpp" to "3gp",
    "video/x-matroska" to "mkv",
  )
  private val videos = setOf("mp4", "mov", "webm", "3gp", "mkv")

  /**
   * "image/png; charset=binary" gives "png"; other images and videos, and octet streams, give
   * "bin". Anything else (text, JSON, no type) is no media and gives null.
   */
  fun suffix(contentType: String?): String? {
    val type = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) ?: return null
    return suffixes[type]
      ?: if (type.startsWith("image/") || type.startsWith("video/") || type == "application/octet-stream") "bin" else null
  }

  fun isVideo(extension: String): Boolean = extension.lowercase(Locale.ROOT) in videos
}
