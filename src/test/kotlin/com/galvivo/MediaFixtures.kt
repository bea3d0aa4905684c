package com.galvivo

import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import kotlin.math.abs
import org.robolectric.Robolectric

/** What a system picker hands back: content URIs with a type, served from files as the picker's provider serves them. */
class PickedDocuments : ContentProvider() {
  override fun onCreate() = true
  override fun getType(uri: Uri): String? = types[uri]
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    gate?.await()
    return ParcelFileDescriptor.open(files[uri] ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.MODE_READ_ONLY)
  }
  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

  companion object {
    private val files = HashMap<Uri, File>()
    private val types = HashMap<Uri, String>()
    /** While set, reads wait on it, as a slow document would. */
    @Volatile var gate: CountDownLatch? = null

    fun install() {
      files.clear(); types.clear(); gate = null
      Robolectric.setupContentProvider(PickedDocuments::class.java, "picked.documents")
    }

    /** A picked document of this type and content, as its content URI. */
    fun add(bytes: ByteArray, type: String): Uri {
      val uri = Uri.parse("content://picked.documents/${files.size}")
      files[uri] = File.createTempFile("picked", null).apply { writeBytes(bytes) }
      types[uri] = type
      return uri
    }
  }
}

/** A 300×100 photo: green at both ends, and in the middle square red above blue; with an EXIF orientation if given. */
fun photo(format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, exifOrientation: Int? = null): ByteArray {
  val bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)
  Canvas(bitmap).apply {
    drawColor(Color.GREEN)
    drawRect(100f, 0f, 200f, 50f, Paint().apply { color = Color.RED })
    drawRect(100f, 50f, 200f, 100f, Paint().apply { color = Color.BLUE })
  }
  val file = File.createTempFile("photo", ".img")
  file.outputStream().use { bitmap.compress(format, 95, it) }
  if (exifOrientation != null) {
    ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$exifOrientation"); saveAttributes() }
  }
  return file.readBytes()
}

/** Whether a pixel shows the colour, give or take what JPEG compression changes. */
fun Bitmap.shows(x: Int, y: Int, colour: Int): Boolean {
  val pixel = getPixel(x, y)
  return abs(Color.red(pixel) - Color.red(colour)) < 60 &&
    abs(Color.green(pixel) - Color.green(colour)) < 60 &&
    abs(Color.blue(pixel) - Color.blue(colour)) < 60
}
