package com.galvivo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileAvatarModuleTest {
  private lateinit var activity: MainActivity
  private lateinit var avatar: ProfileAvatarModule
  private val avatars get() = File(activity.cacheDir, "avatars")

  @Before
  fun start() {
    val app = launchApp()
    activity = app.get()
    avatar = app.module("ProfileAvatarPicker")
    PickedDocuments.install()
  }

  /** JavaScript's pick(source), and the camera or picker activity the module started for it. */
  private fun pick(source: String): Pair<JsPromise, ShadowActivity.IntentForResult> {
    val js = JsPromise()
    avatar.pick(source, js.promise)
    waitFor { js.settled || shadowOf(activity).peekNextStartedActivityForResult() != null }
    return js to shadowOf(activity).nextStartedActivityForResult
  }

  /** The picker hands back one image. */
  private fun picked(bytes: ByteArray) = Intent().setData(PickedDocuments.add(bytes, "image/jpeg"))

  private fun avatarOf(js: JsPromise): Bitmap {
    val result = js.await() as ReadableMap
    assertEquals("image/jpeg", result.getString("type"))
    val file = File(Uri.parse(result.getString("uri")).path!!)
    assertEquals(avatars, file.parentFile)
    assertTrue(file.name.startsWith("avatar-"))
    return BitmapFactory.decodeFile(file.path).also { assertEquals(512, it.width); assertEquals(512, it.height) }
  }

  @Test
  fun cameraPhotoBecomesTheAvatarAndTheCaptureFileIsDropped() {
    val (js, camera) = pick("camera")
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
    // The camera app writes its photo to the output URI that the avatar FileProvider grants.
    @Suppress("DEPRECATION") val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    assertEquals("com.galvivo.avatar.fileprovider", output.authority)
    activity.contentResolver.openOutputStream(output)!!.use { it.write(photo()) }
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)

    avatarOf(js)
    assertEquals(1, avatars.list().orEmpty().size)
  }

  @Test
  fun galleryImageBecomesTheAvatar() {
    val (js, picker) = pick("gallery")
    assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
    assertEquals("image/*", picker.intent.type)
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked(photo()))
    avatarOf(js)
  }

  @Test
  fun cancelResolvesThePendingPickWithNull() {
    val (js, _) = pick("gallery")
    avatar.cancel()
    assertNull(js.await())
  }

  @Test
  fun releaseDeletesOnlyAvatarFiles() {
    val (js, picker) = pick("gallery")
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked(photo()))
    val uri = (js.await() as ReadableMap).getString("uri")!!
    val other = File(avatars, "camera-1.jpg").apply { writeText("x") }
    val outside = File(activity.cacheDir, "avatar-2.jpg").apply { writeText("x") }

    avatar.release(Uri.fromFile(other).toString())
    avatar.release(Uri.fromFile(File(avatars, "../avatar-2.jpg")).toString())
    avatar.release(uri)
    assertFalse(File(Uri.parse(uri).path!!).exists())
    assertTrue(other.exists() && outside.exists())
  }

  @Test
  fun exifOrientationTurnsThePhotoBeforeTheCentreSquareIsCut() {
    // Upright: the middle square of the photo, red above blue, with none of the green ends.
    val (upright, first) = pick("gallery")
    shadowOf(activity).receiveResult(first.intent, Activity.RESULT_OK, picked(photo()))
    avatarOf(upright).let {
      assertTrue(it.shows(10, 10, Color.RED) && it.shows(500, 10, Color.RED))
      assertTrue(it.shows(10, 500, Color.BLUE) && it.shows(500, 500, Color.BLUE))
    }
    // Turned a quarter clockwise: the photo's top edge is now on the right, so blue is left and red right.
    val (turned, second) = pick("gallery")
    shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, picked(photo(exifOrientation = ExifInterface.ORIENTATION_ROTATE_90)))
    avatarOf(turned).let {
      assertTrue(it.shows(10, 10, Color.BLUE) && it.shows(10, 500, Color.BLUE))
      assertTrue(it.shows(500, 10, Color.RED) && it.shows(500, 500, Color.RED))
    }
  }

  @Test
  fun busyCancelledStaleAndInvalidPicks() {
    // A second pick while one is pending is refused; the picker cancelled resolves null.
    val (cancelled, picker) = pick("gallery")
    assertEquals("picker_busy", pick("camera").first.awaitError())
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
    assertNull(cancelled.await())

    // A result carrying an earlier picker's request code is ignored: the current picker's answer settles it,
    // and what does not decode as an image is refused.
    val (current, next) = pick("gallery")
    shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, picked(photo()))
    shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, picked("not an image".toByteArray()))
    assertEquals("image_invalid", current.awaitError())
    assertEquals(0, avatars.list().orEmpty().size)

    // No camera app: the capture file made for it is dropped.
    shadowOf(activity.application).checkActivities(true)
    assertEquals("camera_unavailable", pick("camera").first.awaitError())
    assertEquals(0, avatars.list().orEmpty().size)
  }
}
