/*
 * Lets the JavaScript side pick, preview, download and upload feedback attachments, all stored as
 * files in one cache subdirectory. A pick stores its promise in pending and increments generation.
 * The activity listener later copies each chosen content uri into that directory on a worker
 * thread, hashing it with SHA-256, and resolves a list with id, file uri, hash, size and kind.
 * Preview launches a separate activity and settles its own promise when that activity returns.
 * Uploads and downloads are OkHttp calls tracked by requestId, so cancelUpload and invalidate can
 * stop them; upload, preview and release accept only files that localFile maps into the directory.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class FeedbackMediaModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  /**
   * Copies picked files off the main thread; invalidate stops it with shutdownNow, which
   * interrupts running copies.
   */
  private val worker = Executors.newFixedThreadPool(2)

  /**
   * Redirects are not followed, so a 3xx reaches download as an ordinary response with its status
   * and headers. callTimeout bounds each whole call, body transfer included, at 360 seconds.
   */
  private val http =
    OkHttpClient.Builder()
      .followRedirects(false)
      .followSslRedirects(false)
      .callTimeout(360, TimeUnit.SECONDS)
      .build()

  /**
   * Holds both uploads and downloads by requestId. Callbacks remove with remove(key, call), so a
   * finished older call never drops the entry of a newer call that reused the same id.
   */
  private val uploads = ConcurrentHashMap<String, Call>()

  /**
   * Non-null while a picker is showing; beginPicker rejects a second request with picker_busy.
   */
  private var pending: Promise? = null
  private var previewPromise: Promise? = null
  /**
   * Held weakly so cancelPreview can close the preview without keeping a destroyed activity alive.
   */
  private var previewSource: WeakReference<Activity>? = null
  /**
   * Maximum number of items accepted from the current picker, copied from beginPicker's image
   * argument (1 to 10).
   */
  private var limit = 10
  /**
   * Incremented on every picker start and cancel. A worker compares the value it captured against
   * this one and, if they differ, deletes its copies and resolves an empty list. It is volatile
   * because worker threads read it.
   */
  @Volatile private var generation = 0
  /**
   * When true, HEIC and HEIF picks keep their original bytes instead of being re-encoded.
   */
  private var preserveOriginal = false

  init {
    // Deletes every file left in the media directory by an earlier module instance, so file uris
    // handed out before no longer resolve to anything.
    getDirectory().listFiles()?.forEach { it.delete() }
    context.addActivityEventListener(
      object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, code: Int, result: Int, data: Intent?) {
          // For a preview, RESULT_FIRST_USER rejects and any other result, including back or
          // cancel, resolves null.
          if (code == REQUEST_VIEW) {
            val promise = previewPromise
            previewPromise = null
            previewSource = null
            if (result == Activity.RESULT_FIRST_USER) promise?.reject("attachment_preview_failed", "attachment_preview_failed")
            else promise?.resolve(null)
            return
          }
          if (code != REQUEST) return
          // Clearing pending before the copy starts lets a new pick begin while files are still
          // being copied; generation then decides whether this result is kept.
          val promise = pending ?: return
          pending = null
          if (result == Activity.RESULT_OK && data != null) {
            // A LinkedHashSet keeps picker order and counts a uri once even if it appears both in
            // clipData and in data.
            val selected = LinkedHashSet<Uri>()
            data.clipData?.let { clip ->
              for (index in 0 until clip.itemCount) selected.add(clip.getItemAt(index).uri)
            }
            data.data?.let { selected.add(it) }
            // The limit applies after duplicates are removed. For example, with a limit of 3 and
            // four distinct uris, the pick is rejected before anything is copied.
            if (selected.size > limit) {
              promise.reject("attachment_limit", "attachment_limit")
              return
            }
            // Captured now so the worker uses this request's settings even if beginPicker changes
            // them before the copy ends.
            val requestGeneration = generation
            val preserveOriginals = preserveOriginal
            worker.execute {
              // Each destination is recorded before it is written, so a failure or a stale result
              // can delete partial copies too.
              val files = mutableListOf<File>()
              try {
                val result = Arguments.createArray()
                for (uri in selected) {
                  // A random UUID serves as both the returned id and the file name.
                  val identity = UUID.randomUUID().toString()
                  val destination = File(getDirectory(), identity)
                  files.add(destination)
                  val digest = MessageDigest.getInstance("SHA-256")
                  var bytes = 0L
                  // Reads the source once in 1 MiB chunks, writing, hashing and counting the same
                  // bytes. A null stream from the resolver becomes attachment_read_failed.
                  context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(destination).use { output ->
                      val buffer = ByteArray(1024 * 1024)
                      while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        bytes += read.toLong()
                      }
                    }
                  } ?: throw IOException("attachment_read_failed")
                  // HEIC/HEIF images are re-encoded as JPEG unless originals were requested
                  if (
                    bytes > 0 &&
                      !preserveOriginals &&
                      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                      context.contentResolver.getType(uri)?.lowercase(Locale.ROOT) in
                      setOf("image/heic", "image/heif")
                  ) {
                    // Decodes into a software bitmap converted to sRGB. Running out of memory
                    // becomes the capacity error, while any other decode failure yields null,
                    // which leaves the HEIC file as copied.
                    val bitmap =
                      try {
                        ImageDecoder.decodeBitmap(ImageDecoder.createSource(destination)) { decoder, _, _ ->
                          decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                          decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                        }
                      } catch (_: OutOfMemoryError) {
                        throw IOException("attachment_processing_capacity")
                      } catch (_: Exception) {
                        null
                      }
                    if (bitmap != null) {
                      // Writes the JPEG at quality 95 to a side file and renames it over the
                      // original, so destination changes only after a complete encode. The finally
                      // deletes the side file if the rename did not take place.
                      val encoded = File(getDirectory(), "$identity.jpg")
                      try {
                        FileOutputStream(encoded).use { output ->
                          if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
                            throw IOException("attachment_read_failed")
                          }
                        }
                        if (!encoded.renameTo(destination)) throw IOException("attachment_read_failed")
                      } finally {
                        bitmap.recycle()
                        encoded.delete()
                      }
                      // Size and hash describe the converted file
                      digest.reset()
                      bytes = 0
                      FileInputStream(destination).use { input ->
                        val buffer = ByteArray(1024 * 1024)
                        while (true) {
                          val read = input.read(buffer)
                          if (read < 0) break
                          digest.update(buffer, 0, read)
                          bytes += read.toLong()
                        }
                      }
                    }
                  }
                  val kind = if (context.contentResolver.getType(uri)?.startsWith("video/") == true) "video"
                  else "image"
                  result.pushMap(
                    Arguments.createMap().apply {
                      putString("id", identity)
                      putString("uri", Uri.fromFile(destination).toString())
                      // Formats each byte as two lowercase hex digits, giving 64 characters for
                      // SHA-256.
                      putString("sha256", digest.digest().joinToString("") { "%02x".format(it) })
                      // Sent as a double because the bridge map has no long setter.
                      putDouble("bytes", bytes.toDouble())
                      putString("kind", kind)
                    },
                  )
                }
                // A newer picker request or a cancel makes this result stale
                if (requestGeneration != generation) {
                  files.forEach { it.delete() }
                  promise.resolve(Arguments.createArray())
                } else promise.resolve(result)
              } catch (throwable: Throwable) {
                files.forEach { it.delete() }
                // An OutOfMemoryError, or the IOException raised when decoding ran out of memory,
                // maps to attachment_processing_capacity. Every other failure maps to
                // attachment_read_failed.
                val code =
                  if (
                    throwable is OutOfMemoryError ||
                    throwable.message == "attachment_processing_capacity"
                  )
                    "attachment_processing_capacity"
                  else "attachment_read_failed"
                promise.reject(code, code, throwable)
              }
            }
          } else {
            // A cancelled picker or a result without data resolves an empty list instead of
            // rejecting.
            promise.resolve(Arguments.createArray())
          }
        }
      },
    )
  }

  override fun getName(): String = "FeedbackMedia"

  /**
   * Settles any open picker and preview, cancels every tracked network call and interrupts worker
   * tasks. The preview is settled later, on the UI queue.
   */
  override fun invalidate() {
    cancelPicker()
    cancelPreview()
    uploads.values.forEach { it.cancel() }
    uploads.clear()
    worker.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun pick(image: Int, promise: Promise) = beginPicker(image, false, promise)

  @ReactMethod
  fun pickOriginals(image: Int, promise: Promise) = beginPicker(image, true, promise)

  /**
   * The busy check runs before the activity and range checks, so a call made while a picker is
   * open always gets picker_busy.
   */
  private fun beginPicker(image: Int, original: Boolean, promise: Promise) {
    val activity = context.currentActivity
    if (pending != null) {
      promise.reject("picker_busy", "picker_busy")
      return
    }
    if (activity == null || image !in 1..10) {
      promise.reject("picker_unavailable", "picker_unavailable")
      return
    }
    // Incrementing generation here makes a worker still copying from an earlier pick discard its
    // result.
    generation++
    limit = image
    preserveOriginal = original
    pending = promise
    try {
      val intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = "*/*"
          putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
          putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
      activity.startActivityForResult(intent, REQUEST)
    } catch (throwable: Exception) {
      // Clearing pending lets the next call start instead of being refused as busy; the new
      // generation, limit and preserveOriginal values stay set.
      pending = null
      promise.reject("picker_unavailable", "picker_unavailable", throwable)
    }
  }

  @ReactMethod
  fun cancelPicker() {
    // Resolves the open picker with an empty list. Through generation, it also turns a copy
    // already in progress into an empty result with its files deleted.
    generation++
    pending?.resolve(Arguments.createArray())
    pending = null
  }

  @ReactMethod
  fun cancelPreview() {
    // Runs on the same UI queue as preview, so the two do not interleave on previewPromise and
    // previewSource.
    context.runOnUiQueueThread {
      // Closes the activity started with REQUEST_VIEW; the promise then resolves null, as on a
      // normal close.
      previewSource?.get()?.finishActivity(REQUEST_VIEW)
      previewSource = null
      previewPromise?.resolve(null)
      previewPromise = null
    }
  }

  @ReactMethod
  fun preview(uri: String, title: String, closeLabel: String, promise: Promise) {
    context.runOnUiQueueThread {
      val activity = context.currentActivity
      // Only a uri that localFile maps into the media directory can be previewed, and a parse
      // error counts as not inspectable. A preview that is already open also causes a rejection.
      val canInspect =
        activity != null &&
          try {
            localFile(uri) != null
          } catch (_: Exception) {
            false
          }
      if (activity == null || !canInspect || previewPromise != null) {
        promise.reject("attachment_preview_failed", "attachment_preview_failed")
        return@runOnUiQueueThread
      }
      try {
        // The promise is stored before launching so the result callback can find it.
        previewPromise = promise
        previewSource = WeakReference(activity)
        activity.startActivityForResult(
          Intent(activity, FeedbackMediaPreviewActivity::class.java)
            .putExtra("uri", uri)
            .putExtra("title", title)
            .putExtra("close", closeLabel),
          REQUEST_VIEW,
        )
      } catch (throwable: Exception) {
        previewPromise = null
        previewSource = null
        promise.reject("attachment_preview_failed", "attachment_preview_failed", throwable)
      }
    }
  }

  @ReactMethod
  fun release(uri: String) {
    try {
      localFile(uri)?.delete()
    } catch (_: Exception) {
    }
  }

  @ReactMethod
  fun download(url: String, headers: ReadableMap, requestId: String, promise: Promise) {
    try {
      val request =
        Request.Builder().url(url).method("GET", null)
          .apply {
            headers.keySetIterator().let { keys ->
              while (keys.hasNextKey()) {
                val key = keys.nextKey()
                header(key, headers.getString(key) ?: "")
              }
            }
          }
          .build()
      val call = http.newCall(request)
      // Registered before enqueueing, so cancelUpload with this requestId can also stop a
      // download.
      uploads[requestId] = call
      call.enqueue(
        object : Callback {
          override fun onFailure(call: Call, error: IOException) {
            uploads.remove(requestId, call)
            promise.reject("attachment_download_failed", "attachment_download_failed", error)
          }

          override fun onResponse(call: Call, response: Response) {
            response.use {
              var destination: File? = null
              try {
                // A 200 response saves the body to a new file whose extension
                // FeedbackMediaFiles.suffix derives from Content-Type; a null suffix or a missing
                // body rejects. Any other status resolves with status, headers and a text body,
                // and no uri.
                promise.resolve(
                  Arguments.createMap().apply {
                    putInt("status", response.code)
                    putMap(
                      "headers",
                      Arguments.createMap().apply {
                        // Keeps one value per header name, the one OkHttp's header(name) returns,
                        // which is the last.
                        response.headers.names().forEach { putString(it, response.header(it)) }
                      },
                    )
                    // Non-200 responses return at most 64 KiB of their body as text
                    if (response.code != 200) {
                      val bytes = java.io.ByteArrayOutputStream()
                      response.body?.byteStream()?.use { input ->
                        val buffer = ByteArray(4096)
                        // Stops once 65536 bytes are held, shrinking the final read. For example,
                        // with 63000 bytes held it asks for at most 2536, so nothing past the cap
                        // is kept.
                        while (bytes.size() < 65536) {
                          val read =
                            input.read(
                              buffer,
                              0,
                              minOf(buffer.size, 65536 - bytes.size()),
                            )
                          if (read < 0) break
                          bytes.write(buffer, 0, read)
                        }
                      }
                      putString("body", bytes.toString("UTF-8"))
                      return@apply
                    }
                    val suffix =
                      FeedbackMediaFiles.suffix(response.header("Content-Type"))
                        ?: throw IOException("attachment_response_invalid")
                    destination = File(getDirectory(), "${UUID.randomUUID()}.$suffix")
                    response.body?.let { body ->
                      body.byteStream().use { input -> destination!!.outputStream().use { input.copyTo(it, 1024 * 1024) } }
                    } ?: throw IOException("attachment_download_failed")
                    // If the call was cancelled while the body was being copied, the saved file is
                    // deleted and the promise is rejected.
                    if (call.isCanceled()) throw IOException("attachment_download_failed")
                    putString("uri", Uri.fromFile(destination).toString())
                    putString("body", "")
                  },
                )
              } catch (throwable: Exception) {
                // The partial file is deleted on any failure, and the finally removes the map
                // entry on every path.
                destination?.delete()
                promise.reject("attachment_download_failed", "attachment_download_failed", throwable)
              } finally {
                uploads.remove(requestId, call)
              }
            }
          }
        },
      )
    } catch (throwable: Exception) {
      promise.reject("attachment_download_failed", "attachment_download_failed", throwable)
    }
  }

  @ReactMethod
  fun upload(url: String, headers: ReadableMap, uri: String, requestId: String, promise: Promise) {
    try {
      // Requires an http or https url and a source file directly inside the media directory. The
      // file is streamed as the PUT body with type application/octet-stream.
      val parsed = Uri.parse(url)
      val source = localFile(uri)
      if (parsed.scheme !in setOf("http", "https") || source == null) {
        promise.reject("attachment_upload_invalid", "attachment_upload_invalid")
        return
      }
      val request =
        Request.Builder()
          .url(url)
          .method("PUT", source.asRequestBody("application/octet-stream".toMediaType()))
          .apply {
            val keys = headers.keySetIterator()
            while (keys.hasNextKey()) {
              val key = keys.nextKey()
              header(key, headers.getString(key) ?: "")
            }
          }
          .build()
      val call = http.newCall(request)
      uploads[requestId] = call
      call.enqueue(
        object : Callback {
          override fun onFailure(call: Call, error: IOException) {
            uploads.remove(requestId, call)
            promise.reject("attachment_upload_interrupted", "attachment_upload_interrupted", error)
          }

          override fun onResponse(call: Call, response: Response) {
            response.use {
              // The entry is removed before the body is read, so cancelUpload from this point
              // finds nothing to cancel.
              uploads.remove(requestId, call)
              try {
                // Reads one byte past 64 KiB to detect oversized bodies
                val bytes = java.io.ByteArrayOutputStream()
                response.body?.byteStream()?.use { input ->
                  val buffer = ByteArray(4096)
                  // Reads at most 65537 bytes. For example, a 70000-byte body stops at 65537 and
                  // is rejected, while a body of exactly 65536 bytes resolves.
                  while (bytes.size() <= 65536) {
                    val read =
                      input.read(
                        buffer,
                        0,
                        minOf(buffer.size, 65536 + 1 - bytes.size()),
                      )
                    if (read < 0) break
                    bytes.write(buffer, 0, read)
                  }
                }
                val body = bytes.toByteArray()
                if (body.size > 65536) {
                  promise.reject("attachment_response_invalid", "attachment_response_invalid")
                } else promise.resolve(
                  Arguments.createMap().apply {
                    putInt("status", response.code)
                    putString("body", String(body, Charsets.UTF_8))
                    putMap(
                      "headers",
                      Arguments.createMap().apply {
                        response.headers.names().forEach { putString(it, response.header(it)) }
                      },
                    )
                  },
                )
              } catch (throwable: Exception) {
                promise.reject("attachment_response_invalid", "attachment_response_invalid", throwable)
              }
            }
          }
        },
      )
    } catch (throwable: Exception) {
      promise.reject("attachment_upload_invalid", "attachment_upload_invalid", throwable)
    }
  }

  @ReactMethod
  fun cancelUpload(requestId: String) {
    // Removing the entry first makes the callback's remove(key, call) a no-op. Cancelling usually
    // ends in onFailure, which rejects the promise.
    uploads.remove(requestId)?.cancel()
  }

  /**
   * mkdirs runs on every access, so writes still work after the cache directory has been cleared.
   */
  private fun getDirectory(): File =
    File(context.cacheDir, "luna-feedback-media").apply { mkdirs() }

  // Only files directly inside the module's cache directory are accepted
  private fun localFile(uri: String): File? {
    val parsed = Uri.parse(uri)
    if (parsed.scheme != "file") return null
    val path = parsed.path ?: return null
    // canonicalFile resolves dot segments and symlinks before the parent is compared, so a path
    // using .. to leave the directory is refused, as is any file in a subfolder.
    val candidate = File(path).canonicalFile
    return candidate.takeIf { it.parentFile == getDirectory().canonicalFile }
  }

  companion object {
    /**
     * The shared activity listener uses these request codes to tell picker results from preview
     * results.
     */
    private const val REQUEST = 43656
    private const val REQUEST_VIEW = 43657
  }
}
