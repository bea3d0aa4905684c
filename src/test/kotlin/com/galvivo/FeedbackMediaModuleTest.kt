/*
 * Drives the FeedbackMedia native module as JavaScript would and checks what lands in the app
 * cache's luna-feedback-media folder. Each test launches MainActivity, looks the module up by
 * name, resets the PickedDocuments provider and starts a MockWebServer on loopback. A pick takes
 * three steps: picking() opens the system document picker for a result, choose() answers it with
 * content URIs the provider serves, and the JsPromise is awaited. Previews are built by
 * Robolectric from the intent the module starts. The module settles them once the preview's result
 * code is handed back to the main activity.
 */
package com.galvivo

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.VideoView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

/**
 * Native graphics make bitmap encoding and decoding real, so the copies, the JPEG conversion and
 * the decoded preview width can be checked by their actual bytes and pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackMediaModuleTest {
  private lateinit var activity: MainActivity
  private lateinit var media: FeedbackMediaModule
  private val server = MockWebServer()
  /**
   * A getter, so it resolves against the activity created in start(); tests put files here to
   * count as the module's own, and beside it in cacheDir to count as outside.
   */
  private val folder get() = File(activity.cacheDir, "luna-feedback-media")

  @Before
  fun start() {
    val app = launchApp()
    activity = app.get()
    media = app.module("FeedbackMedia")
    PickedDocuments.install()
    // Port 0 takes any free port; server.url() then yields loopback URLs for the download and
    // upload tests.
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  @After
  fun stop() = server.shutdown()

  /** JavaScript's pick(count) or pickOriginals(count), and the document picker it opened (null when refused). */
  private fun picking(count: Int = 10, originals: Boolean = false): Pair<JsPromise, ShadowActivity.IntentForResult?> {
    val js = JsPromise()
    if (originals) media.pickOriginals(count, js.promise) else media.pick(count, js.promise)
    // nextStartedActivityForResult consumes the recorded start, so each call sees only the picker
    // its own call opened, or null when the module refused without starting one.
    return js to shadowOf(activity).nextStartedActivityForResult
  }

  /** The picker's answer: the chosen documents. */
  private fun choose(picker: ShadowActivity.IntentForResult?, vararg uris: Uri) {
    // Multiple selection arrives as ClipData: the first URI builds it and the rest are added as
    // items, so at least one URI is required and their order is kept.
    val chosen = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
    // Delivered as onActivityResult for the picker's own intent; picker!! fails at once if the
    // pick was refused.
    shadowOf(activity).receiveResult(picker!!.intent, Activity.RESULT_OK, chosen)
  }

  @Suppress("UNCHECKED_CAST")
  private fun JsPromise.files() = (await() as ReadableArray).toArrayList() as List<Map<String, Any?>>

  /**
   * Each result's uri is a file URI whose path is the copy the module wrote.
   */
  private fun copyOf(file: Map<String, Any?>) = File(Uri.parse(file["uri"] as String).path!!)

  /**
   * Lower-case hex, two digits per byte, to match the module's sha256 field.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Kept so close() answers the same request the module started.
   */
  private lateinit var previewIntent: Intent

  /** JavaScript's preview(uri); the preview activity as Android starts it, and the promise. */
  private fun preview(file: File): Pair<JsPromise, ActivityController<FeedbackMediaPreviewActivity>> {
    val js = JsPromise()
    media.preview(Uri.fromFile(file).toString(), "Shot", "Close", js.promise)
    // Polls with the main looper running, since the start may be posted rather than made inside
    // preview().
    waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
    previewIntent = shadowOf(activity).nextStartedActivityForResult.intent
    // Robolectric records started activities without running them, so the preview is built from
    // that intent and taken through create, start and resume.
    return js to Robolectric.buildActivity(FeedbackMediaPreviewActivity::class.java, previewIntent).setup()
  }

  /** The preview closes; its result goes back to the activity that started it. */
  private fun close(preview: ActivityController<FeedbackMediaPreviewActivity>) {
    preview.pause().stop().destroy()
    // The finished preview's result code goes back as onActivityResult, the path by which the
    // module learns the preview closed.
    shadowOf(activity).receiveResult(previewIntent, shadowOf(preview.get()).resultCode, null)
  }

  @Test
  fun pickCopiesEachChosenImageAndVideoIntoTheCache() {
    val (js, picker) = picking(count = 2)
    // The module asks for the document picker with several documents allowed.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker!!.intent.action)
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    val image = photo(Bitmap.CompressFormat.PNG)
    // A few bytes shaped like the start of an MP4 file; they are only copied, never played.
    val video = "\u0000\u0000\u0000\u0018ftypmp42 a short clip".toByteArray()
    choose(picker, PickedDocuments.add(image, "image/png"), PickedDocuments.add(video, "video/mp4"))

    val files = js.files()
    // Kinds follow the MIME types the picker reported and keep the order chosen.
    assertEquals(listOf("image", "video"), files.map { it["kind"] })
    // Each copy is named by its id inside the folder, and its bytes, size and hash equal the
    // chosen document's.
    files.zip(listOf(image, video)).forEach { (file, bytes) ->
      assertEquals(File(folder, file["id"] as String), copyOf(file))
      assertArrayEquals(bytes, copyOf(file).readBytes())
      assertEquals(bytes.size.toDouble(), file["bytes"])
      assertEquals(sha256(bytes), file["sha256"])
    }
  }

  @Test
  fun heicBecomesJpegUnlessOriginalsAreAskedFor() {
    // The picker reports the image as HEIC; the decoder reads it by its content.
    val heic = photo(Bitmap.CompressFormat.PNG)
    val (converted, first) = picking()
    choose(first, PickedDocuments.add(heic, "image/heic"))
    // Default picking re-encodes: the copy begins with the JPEG start-of-image marker, and the
    // reported size and hash describe these new bytes, not the picked ones.
    val jpeg = converted.files().single()
    val bytes = copyOf(jpeg).readBytes()
    assertEquals(listOf(0xff.toByte(), 0xd8.toByte()), bytes.take(2))
    assertEquals(sha256(bytes), jpeg["sha256"])
    assertEquals(bytes.size.toDouble(), jpeg["bytes"])

    // pickOriginals skips the conversion and copies the bytes as picked.
    val (original, second) = picking(originals = true)
    choose(second, PickedDocuments.add(heic, "image/heic"))
    assertArrayEquals(heic, copyOf(original.files().single()).readBytes())
  }

  @Test
  fun busyCancelledStaleLimitedAndUnreadablePicks() {
    val image = PickedDocuments.add(photo(), "image/jpeg")
    // The default count of 10 is accepted by the other picks; 11 is rejected before any picker
    // opens.
    assertEquals("picker_unavailable", picking(count = 11).first.awaitError())

    // A second pick while one is open is refused; cancelPicker settles the open one empty.
    val (cancelled, _) = picking()
    assertEquals("picker_busy", picking().first.awaitError())
    media.cancelPicker()
    // cancelPicker resolves the open pick with an empty list rather than rejecting it.
    assertEquals(emptyList<Any>(), cancelled.files())

    val (dismissed, picker) = picking()
    // Dismissing the picker resolves empty too.
    shadowOf(activity).receiveResult(picker!!.intent, Activity.RESULT_CANCELED, null)
    assertEquals(emptyList<Any>(), dismissed.files())

    val (limited, one) = picking(count = 1)
    // Two documents against a limit of one reject the whole pick.
    choose(one, image, PickedDocuments.add(photo(), "image/jpeg"))
    assertEquals("attachment_limit", limited.awaitError())

    // JavaScript cancels while the copy runs: the result is stale, settles empty and leaves no file.
    PickedDocuments.gate = CountDownLatch(1)
    val (stale, slow) = picking()
    choose(slow, image)
    media.cancelPicker()
    // Releasing the latch lets the cancelled copy finish only after it has gone stale.
    PickedDocuments.gate!!.countDown()
    assertEquals(emptyList<Any>(), stale.files())
    PickedDocuments.gate = null

    val (unreadable, gone) = picking()
    // The provider has no file for this URI, so opening it throws FileNotFoundException although
    // the first document is readable.
    choose(gone, image, Uri.parse("content://picked.documents/gone"))
    assertEquals("attachment_read_failed", unreadable.awaitError())
    // No pick in this test left a copy behind, neither the stale one nor the one whose second
    // document failed.
    assertEquals(0, folder.list()!!.size)
  }

  @Test
  fun previewShowsTheImageAndDeletesItsFileOnClosing() {
    // Written straight into the folder, so preview accepts it as the module's own.
    val file = File(folder, "shot.png").apply { writeBytes(photo(Bitmap.CompressFormat.PNG)) }
    val (js, preview) = preview(file)
    // The preview lays out the close button first and the media second.
    val body = shadowOf(preview.get()).contentView as LinearLayout
    val image = body.getChildAt(1) as ImageView
    assertEquals("Shot", image.contentDescription)
    // 300 is the fixture photo's width, so the image is decoded at full size.
    assertEquals(300, (image.drawable as BitmapDrawable).bitmap.width)

    (body.getChildAt(0) as Button).apply { assertEquals("Close", text) }.performClick()
    // The button carries the label passed to preview(), and clicking it finishes the activity.
    assertTrue(preview.get().isFinishing)
    close(preview)
    // Closing deletes the previewed file and resolves the promise with null.
    assertFalse(file.exists())
    assertNull(js.await())
  }

  @Test
  fun previewPlaysVideosAndCancelPreviewSettlesIt() {
    // Not a playable clip; the VideoView is checked only for the URI it was given.
    val clip = File(folder, "clip.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24)) }
    val (js, preview) = preview(clip)
    val player = (shadowOf(preview.get()).contentView as LinearLayout).getChildAt(1) as VideoView
    assertEquals(Uri.fromFile(clip).toString(), shadowOf(player).videoURIString)
    // cancelPreview settles the promise with null without the preview going through close().
    media.cancelPreview()
    assertNull(js.await())
  }

  @Test
  fun previewRefusesFilesOutsideItsFolderAndImagesThatDoNotDecode() {
    // In cacheDir but outside the folder, so it is rejected before any activity starts; the
    // preview() helper, which waits for one, is not used here.
    val outside = File(activity.cacheDir, "shot.png").apply { writeBytes(photo(Bitmap.CompressFormat.PNG)) }
    val refused = JsPromise()
    media.preview(Uri.fromFile(outside).toString(), "Shot", "Close", refused.promise)
    assertEquals("attachment_preview_failed", refused.awaitError())

    // Inside the folder but not decodable: the preview starts and finishes itself, and the
    // rejection arrives only once its result comes back.
    val broken = File(folder, "broken.png").apply { writeText("not an image") }
    val (js, preview) = preview(broken)
    assertTrue(preview.get().isFinishing)
    close(preview)
    assertEquals("attachment_preview_failed", js.awaitError())
    // A refused preview leaves the outside file in place.
    assertTrue(outside.exists())
  }

  @Test
  fun releaseDeletesOnlyFilesOfItsFolder() {
    val own = File(folder, "a.png").apply { writeText("x") }
    val outside = File(activity.cacheDir, "b.png").apply { writeText("x") }
    // The path begins in the folder but .. leads out to b.png, which survives, while the module's
    // own file is deleted.
    media.release(Uri.fromFile(File(folder, "../b.png")).toString())
    media.release(Uri.fromFile(own).toString())
    assertFalse(own.exists())
    assertTrue(outside.exists())
  }

  @Test
  fun downloadSavesTheBodyUnderTheSuffixOfItsType() {
    val png = photo(Bitmap.CompressFormat.PNG)
    // The body is saved under the suffix of this Content-Type.
    server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png)))
    val js = JsPromise()
    // The map is sent as request headers; d1 is the download's id.
    media.download(server.url("/media/1").toString(), JavaOnlyMap.of("Authorization", "Bearer t"), "d1", js.promise)

    // Success resolves with the status, the response headers and a file URI inside the folder.
    val result = js.await() as ReadableMap
    assertEquals(200, result.getInt("status"))
    assertEquals("image/png", result.getMap("headers")!!.getString("Content-Type"))
    val file = File(Uri.parse(result.getString("uri")).path!!)
    assertEquals(folder, file.parentFile)
    assertEquals("png", file.extension)
    assertArrayEquals(png, file.readBytes())
    // The request was a GET carrying the given Authorization header.
    server.takeRequest().apply {
      assertEquals("GET", method)
      assertEquals("Bearer t", getHeader("Authorization"))
    }
  }

  @Test
  fun downloadAnswersFailuresWithTheirTextAndRefusesBodiesThatAreNoMedia() {
    // 70,000 characters, more than the 65,536 the module passes back.
    server.enqueue(MockResponse().setResponseCode(404).setBody("n".repeat(70_000)))
    val missing = JsPromise()
    media.download(server.url("/missing").toString(), JavaOnlyMap(), "d1", missing.promise)
    (missing.await() as ReadableMap).apply {
      // An error status resolves rather than rejects, with the body cut to its first 65,536
      // characters and no file saved.
      assertEquals(404, getInt("status"))
      assertEquals("n".repeat(65_536), getString("body"))
      assertFalse(hasKey("uri"))
    }

    // A 200 whose body is HTML is refused, so a page such as a sign-in form is not stored as
    // media.
    server.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<html>sign in</html>"))
    val page = JsPromise()
    media.download(server.url("/login").toString(), JavaOnlyMap(), "d2", page.promise)
    assertEquals("attachment_download_failed", page.awaitError())
    // Neither answer left a file in the folder.
    assertEquals(0, folder.list()!!.size)
  }

  @Test
  fun uploadPutsTheCachedFile() {
    val file = File(folder, "clip.mp4").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
    // Status, ETag and body all come back to JavaScript.
    server.enqueue(MockResponse().setResponseCode(201).setHeader("ETag", "\"v1\"").setBody("stored"))
    val js = JsPromise()
    // The file URI points into the folder; u1 is the id that cancelUpload would use.
    media.upload(server.url("/upload").toString(), JavaOnlyMap.of("X-Token", "t"), Uri.fromFile(file).toString(), "u1", js.promise)

    (js.await() as ReadableMap).apply {
      assertEquals(201, getInt("status"))
      assertEquals("stored", getString("body"))
      assertEquals("\"v1\"", getMap("headers")!!.getString("ETag"))
    }
    // The file goes up as a PUT whose body is its exact bytes, with the given headers.
    server.takeRequest().apply {
      assertEquals("PUT", method)
      assertEquals("t", getHeader("X-Token"))
      assertArrayEquals(byteArrayOf(1, 2, 3, 4), body.readByteArray())
    }
  }

  @Test
  fun uploadRefusesOtherSchemesFilesOutsideItsFolderAndOversizedAnswers() {
    val file = Uri.fromFile(File(folder, "clip.mp4").apply { writeBytes(byteArrayOf(1)) }).toString()
    val outside = Uri.fromFile(File(activity.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(1)) }).toString()
    // Only the scheme is wrong here; the file is the module's own.
    val ftp = JsPromise().also { media.upload("ftp://127.0.0.1/x", JavaOnlyMap(), file, "u1", it.promise) }
    // Here only the file is wrong: it lies in cacheDir outside the folder.
    val foreign = JsPromise().also { media.upload(server.url("/x").toString(), JavaOnlyMap(), outside, "u2", it.promise) }
    assertEquals("attachment_upload_invalid", ftp.awaitError())
    assertEquals("attachment_upload_invalid", foreign.awaitError())

    // One character over the 65,536 allowed, so the upload rejects instead of resolving with a cut
    // body.
    server.enqueue(MockResponse().setBody("a".repeat(65_537)))
    val oversized = JsPromise().also { media.upload(server.url("/x").toString(), JavaOnlyMap(), file, "u3", it.promise) }
    assertEquals("attachment_response_invalid", oversized.awaitError())
  }

  @Test
  fun cancelUploadStopsAnUploadInFlight() {
    val file = File(folder, "clip.mp4").apply { writeBytes(ByteArray(1024)) }
    // The server reads the request but never answers, so the upload hangs until cancelled.
    server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
    val js = JsPromise()
    media.upload(server.url("/slow").toString(), JavaOnlyMap(), Uri.fromFile(file).toString(), "u1", js.promise)
    // Waiting for the request proves the upload is in flight, and still unsettled, before it is
    // cancelled.
    assertNotNull(server.takeRequest(5, TimeUnit.SECONDS))
    assertFalse(js.settled)

    // Cancels by the id given to upload, which rejects its promise.
    media.cancelUpload("u1")
    assertEquals("attachment_upload_interrupted", js.awaitError())
  }
}
