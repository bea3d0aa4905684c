/*
 * Runs SimulMediaModule under Robolectric, checking that saveImage adds a PNG to the shared
 * pictures and that saveAudioFile copies a cached WAV to the place chosen in the system
 * create-document panel. Each test launches the app in start() and takes the module by its name. A
 * save settles with where the data went (photos or files), with cancelled when the panel closes
 * with no choice, or with an error code for invalid, busy or failed input.
 */
package com.galvivo

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode gives real Bitmap encoding, so the PNG made in the image test is an actual
 * image.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SimulMediaModuleTest {
  private lateinit var activity: MainActivity
  private lateinit var media: SimulMediaModule

  @Before
  fun start() {
    val app = launchApp()
    activity = app.get()
    media = app.module("SimulMedia")
  }

  /** A WAV in the cache, as the history audio export leaves it. */
  private fun wav() = File(activity.cacheDir, "history-audio-exports/turn.wav").apply {
    // The export directory may not yet exist in a fresh cache, so it is created first.
    parentFile!!.mkdirs()
    // Any non-empty content serves here; the save test only checks that the same bytes come out
    // the other end.
    writeBytes("RIFF\u0024\u0000\u0000\u0000WAVEfmt ".toByteArray())
  }

  /**
   * Returns the pending promise unsettled, so the test can answer the panel before awaiting it.
   */
  private fun saveAudio(path: String, name: String = "turn.wav") = JsPromise().also { media.saveAudioFile(path, name, it.promise) }

  /** The save panel the module opened. */
  private fun savePanel(): Intent {
    // The panel is started asynchronously, so the test peeks until it is recorded and then
    // consumes it with nextStartedActivityForResult.
    waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
    return shadowOf(activity).nextStartedActivityForResult.intent
  }

  @Test
  fun saveImageAddsThePngToThePhotos() {
    // A 4×4 bitmap compressed to PNG gives a small valid image, whose exact bytes are later
    // compared with what MediaStore stored.
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    val js = JsPromise()
    media.saveImage(Base64.encodeToString(png, Base64.NO_WRAP), js.promise)
    assertEquals("photos", js.await())

    val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING)
    activity.contentResolver.query(images, columns, null, null, null)!!.use {
      assertEquals(1, it.count)
      it.moveToFirst()
      // The display name is a fixed prefix, a run of digits and .png. The digits vary per save, so
      // only the pattern is checked.
      assertTrue(it.getString(1).matches(Regex("Luna-二维码-\\d+\\.png")))
      assertEquals("Pictures/Luna", it.getString(2))
      // Shown to other apps once written.
      assertEquals(0, it.getInt(3))
      // Reads the row back through a content URI built from its _ID, showing that the whole PNG
      // was written.
      val saved = activity.contentResolver.openInputStream(ContentUris.withAppendedId(images, it.getLong(0)))!!.use { input -> input.readBytes() }
      assertArrayEquals(png, saved)
    }
  }

  @Test
  fun saveAudioFileWritesTheWavWhereTheUserChose() {
    val wav = wav()
    // The slash in turn/1.wav is replaced, so the panel suggests the title turn-1.wav.
    val js = saveAudio(wav.path, "turn/1.wav")
    val panel = savePanel()
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, panel.action)
    assertEquals("audio/wav", panel.type)
    assertEquals("turn-1.wav", panel.getStringExtra(Intent.EXTRA_TITLE))

    val chosen = Uri.parse("content://documents/turn-1.wav")
    val written = ByteArrayOutputStream()
    // Registering an output stream for the chosen URI captures whatever the module writes there.
    shadowOf(activity.contentResolver).registerOutputStream(chosen, written)
    // Answers the panel as if the user picked chosen. The module then copies the file and resolves
    // files.
    shadowOf(activity).receiveResult(panel, Activity.RESULT_OK, Intent().setData(chosen))
    assertEquals("files", js.await())
    assertArrayEquals(wav.readBytes(), written.toByteArray())
  }

  @Test
  fun invalidBusyAndCancelledSaves() {
    val notPng = JsPromise().also { media.saveImage(Base64.encodeToString("GIF89a....".toByteArray(), Base64.NO_WRAP), it.promise) }
    // A Base64 string of 2_000_004 characters is refused with save_failed, like the GIF bytes,
    // which are not PNG.
    val tooLarge = JsPromise().also { media.saveImage("A".repeat(2_000_004), it.promise) }
    assertEquals("save_failed", notPng.awaitError())
    assertEquals("save_failed", tooLarge.awaitError())

    val outside = File(activity.filesDir, "turn.wav").apply { writeText("RIFF") }
    val empty = File(activity.cacheDir, "empty.wav").apply { createNewFile() }
    // Only non-empty files inside the cache pass. A file in filesDir, a cache path climbing out
    // with .. and an empty cache file all give invalid_file.
    assertEquals("invalid_file", saveAudio(outside.path).awaitError())
    assertEquals("invalid_file", saveAudio(File(activity.cacheDir, "../files/turn.wav").path).awaitError())
    assertEquals("invalid_file", saveAudio(empty.path).awaitError())

    // One save panel at a time; closing it without a choice settles "cancelled".
    val first = saveAudio(wav().path)
    val panel = savePanel()
    // A second save while the first panel is open is refused with save_busy.
    assertEquals("save_busy", saveAudio(wav().path).awaitError())
    shadowOf(activity).receiveResult(panel, Activity.RESULT_CANCELED, null)
    assertEquals("cancelled", first.await())
    // The busy call started no panel of its own.
    assertNull(shadowOf(activity).peekNextStartedActivityForResult())
  }
}
