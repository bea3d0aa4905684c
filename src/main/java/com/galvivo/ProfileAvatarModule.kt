/*
 * Gives React Native a photo picker that gets an image from the camera or the system picker and
 * returns a 512×512 square JPEG stored in the cache. pick moves to startPick on the UI thread,
 * which stores the promise and launches an activity under a rotating request code.
 * onActivityResult queues decodeAndSave on a single worker thread, which posts the outcome back to
 * the UI thread. Only one request is open at a time, and finish closes it; the generation counter
 * moves on every start and finish, so a decode that ends after a cancel or a new pick drops its
 * result.
 */
package com.galvivo

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.max

class ProfileAvatarModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * Promise of the open request; while it is non-null, further picks are rejected as picker_busy.
   */
  private var pending: Promise? = null
  private var cameraUri: Uri? = null
  private var cameraFile: File? = null
  private var generation = 0
  /**
   * Request code for startActivityForResult, kept within 51000–51999, so results carrying any
   * other code are ignored.
   */
  private var sequence = 51_000
  private val executor = Executors.newSingleThreadExecutor()
  private val listener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode != sequence || pending == null) return
      if (resultCode != Activity.RESULT_OK) {
        finish()
        return
      }
      // The camera writes to cameraUri, so that takes precedence over any URI in the result
      // intent.
      val source = cameraUri ?: data?.data
      if (source == null) {
        finish(error = "image_invalid")
        return
      }
      val token = generation
      executor.execute { decodeAndSave(source, token) }
    }
  }

  init { context.addActivityEventListener(listener) }

  override fun getName(): String = "ProfileAvatarPicker"

  @ReactMethod
  fun pick(source: String, promise: Promise) {
    UiThreadUtil.runOnUiThread { startPick(promise, source) }
  }

  @ReactMethod
  fun cancel() {
    UiThreadUtil.runOnUiThread { cancelPicker() }
  }

  @ReactMethod
  fun release(uri: String) {
    // Deletes only a file URI whose canonical parent is the avatars directory and whose name
    // starts with avatar-; any parse or IO error is swallowed.
    try {
      val parsed = Uri.parse(uri)
      if (parsed.scheme != "file") return
      val path = parsed.path ?: return
      val file = File(path)
      val parent = file.canonicalFile.parentFile ?: return
      if (parent == getDirectory().canonicalFile && file.name.startsWith("avatar-")) file.delete()
    } catch (e: Exception) {
    }
  }

  override fun invalidate() {
    // cancel only posts cancelPicker to the UI thread, and shutdown still lets an already queued
    // decode run to the end.
    cancel()
    context.removeActivityEventListener(listener)
    executor.shutdown()
    super.invalidate()
  }

  fun startPick(promise: Promise, source: String) {
    if (pending != null) {
      promise.reject("picker_busy", "正在选择照片")
      return
    }
    val activity = context.currentActivity
    if (activity == null || activity.isFinishing) {
      promise.reject("picker_unavailable", "页面未就绪")
      return
    }
    pending = promise
    generation += 1
    // Wraps at the top: 51999 goes back to 51000, otherwise 51000 becomes 51001.
    sequence = if (sequence >= 51_999) 51_000 else sequence + 1
    try {
      val intent = if (source == "camera") {
        val file = File(getDirectory(), "camera-${UUID.randomUUID()}.jpg")
        // getUriForFile throws when no provider with this authority covers the file, which ends in
        // camera_unavailable below.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.avatar.fileprovider", file)
        cameraFile = file
        cameraUri = uri
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
          putExtra(MediaStore.EXTRA_OUTPUT, uri)
          // The clip data carries the URI so the read and write grant flags reach the camera app.
          clipData = ClipData.newRawUri("头像照片", uri)
          addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = "image/*" }
      } else {
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
          type = "image/*"
          addCategory(Intent.CATEGORY_OPENABLE)
        }
      }
      activity.startActivityForResult(intent, sequence)
    } catch (e: SecurityException) {
      finish(error = "camera_denied")
    } catch (e: Exception) {
      finish(error = if (source == "camera") "camera_unavailable" else "picker_unavailable")
    }
  }

  private fun cancelPicker() {
    // finishActivity closes the launched picker by its request code; finish with no map then
    // resolves the promise with null instead of rejecting it.
    if (pending != null) context.currentActivity?.finishActivity(sequence)
    finish()
  }

  private fun finish(map: WritableMap? = null, error: String? = null) {
    generation += 1
    val target = pending
    pending = null
    // Withdraws the camera app's grant and deletes its temporary capture, since the saved avatar
    // is a separate file.
    cameraUri?.let { context.revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
    cameraUri = null
    cameraFile?.delete()
    cameraFile = null
    if (error == null) target?.resolve(map) else target?.reject(error, "照片未能读取")
  }

  private fun getDirectory(): File {
    val directory = File(context.cacheDir, "avatars")
    directory.mkdirs()
    return directory
  }

  private fun decodeAndSave(source: Uri, requestGeneration: Int) {
    try {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // This pass reads only the dimensions; a stream that is not a readable image leaves them
      // non-positive, and require turns that into image_invalid.
      context.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it, null, bounds) }
      require(bounds.outWidth > 0 && bounds.outHeight > 0)
      var sample = 1
      // Doubles the sample until the longest side fits 1536: for 4000×3000 the side goes 4000,
      // 2000, 1000, so sample is 4 and the decode is about 1000×750.
      while (max(bounds.outWidth, bounds.outHeight) / sample > 1536) sample *= 2
      val options = BitmapFactory.Options().apply { inSampleSize = sample }
      val decoded = context.contentResolver.openInputStream(source)?.use {
        BitmapFactory.decodeStream(it, null, options)
      } ?: throw IllegalArgumentException("image_invalid")
      // Unreadable EXIF data falls back to the normal orientation.
      val orientation = try {
        context.contentResolver.openInputStream(source)?.use {
          ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
      } catch (e: Exception) {
        ExifInterface.ORIENTATION_NORMAL
      }
      val matrix = Matrix()
      // Transpose and transverse rotate by 90 or 270 degrees and then mirror horizontally; any
      // other value keeps the identity matrix.
      when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> {
          matrix.setRotate(90f)
          matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
          matrix.setRotate(270f)
          matrix.postScale(-1f, 1f)
        }
      }
      val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
      // Center-crops a square from the shorter side: 1000×750 gives side 750 at x offset 125 and y
      // offset 0.
      val side = minOf(oriented.width, oriented.height)
      val cropped = Bitmap.createBitmap(
        oriented,
        (oriented.width - side) / 2,
        (oriented.height - side) / 2,
        side,
        side,
      )
      val scaled = Bitmap.createScaledBitmap(cropped, 512, 512, true)
      val output = File(getDirectory(), "avatar-${UUID.randomUUID()}.jpg")
      try {
        output.outputStream().use {
          check(scaled.compress(Bitmap.CompressFormat.JPEG, 85, it))
        }
      } finally {
        // createBitmap can return its input unchanged, so distinct recycles each instance once.
        listOf(decoded, oriented, cropped, scaled).distinct().forEach(Bitmap::recycle)
      }
      UiThreadUtil.runOnUiThread {
        // A changed generation or a closed request means nobody wants this result, so the new file
        // is deleted.
        if (generation == requestGeneration && pending != null) {
          finish(Arguments.createMap().apply {
            putString("uri", Uri.fromFile(output).toString())
            putString("type", "image/jpeg")
          })
        } else {
          output.delete()
        }
      }
    } catch (e: Exception) {
      // Any failure, including the require and check above, rejects with image_invalid only if the
      // request is still current.
      UiThreadUtil.runOnUiThread { failInvalidImage(requestGeneration) }
    }
  }

  /**
   * A mismatched generation means the request was already closed or replaced, so nothing is
   * rejected.
   */
  fun failInvalidImage(requestGeneration: Int) {
    if (generation == requestGeneration) finish(error = "image_invalid")
  }
}
