package com.galvivo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.view.View
import android.widget.Button
import com.facebook.react.bridge.Promise
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SimulQRModuleTest {
  private lateinit var app: ActivityController<MainActivity>
  private lateinit var activity: MainActivity
  private lateinit var qr: SimulQRModule
  private lateinit var camera: Camera.Parameters
  private lateinit var started: Intent
  private var requestCode = 0

  @Before
  fun start() {
    // One back camera, which zooms to 8× in the steps it lists in percent.
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    Camera.open(0).apply {
      camera = parameters.apply { set("zoom-supported", "true"); set("max-zoom", "6"); set("zoom-ratios", "100,150,200,300,400,600,800") }
      release()
    }
    app = launchApp()
    activity = app.get()
    qr = app.module("SimulQR")
    PickedDocuments.install()
  }

  /** JavaScript's call, and the scanner as Android starts it for the module. */
  private fun launch(call: (Promise) -> Unit): Pair<JsPromise, ActivityController<SimulQRScanActivity>> {
    val js = JsPromise()
    call(js.promise)
    waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
    shadowOf(activity).nextStartedActivityForResult.let { started = it.intent; requestCode = it.requestCode }
    return js to Robolectric.buildActivity(SimulQRScanActivity::class.java, started).setup()
  }

  /** The scanner has finished; its result goes back to the activity that started it. */
  private fun close(scanner: ActivityController<SimulQRScanActivity>) {
    waitFor { scanner.get().isFinishing }
    scanner.pause().stop().destroy()
    shadowOf(activity).receiveResult(started, shadowOf(scanner.get()).resultCode, shadowOf(scanner.get()).resultIntent)
  }

  /** The visible button whose text contains this. */
  private fun ActivityController<SimulQRScanActivity>.button(text: String): Button? =
    ArrayList<View>().also { get().window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull() as Button?

  /** The image picker's answer: one picture. */
  private fun ActivityController<SimulQRScanActivity>.pick(png: ByteArray) {
    val picker = shadowOf(get()).nextStartedActivityForResult
    assertEquals("image/*", picker.intent.type)
    shadowOf(get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(PickedDocuments.add(png, "image/png")))
  }

  private fun qrPng(text: String): ByteArray {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
    val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
    for (x in 0 until 300) for (y in 0 until 300) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
  }

  @Test
  fun scanOpensTheCameraAndResolvesTheCodeItDecodes() {
    val (js, scanner) = launch(qr::scan)
    assertFalse(started.getBooleanExtra("photoOnly", true))
    // The camera's zoom ratios reach the zoom control, which shows 1×.
    waitFor { scanner.button("×") != null }
    assertEquals("1.0×", scanner.button("×")!!.text)
    assertEquals(0, ShadowCamera.getLastOpenedCameraId())

    scanner.get().barcodeResult(BarcodeResult(Result("galvivo://room/42", null, null, BarcodeFormat.QR_CODE), null))
    close(scanner)
    assertEquals("galvivo://room/42", js.await())
  }

  @Test
  fun pickPhotoResolvesTheQrCodeInThePickedPicture() {
    val (js, scanner) = launch(qr::pickPhoto)
    // No camera: the image picker is open at once.
    assertTrue(started.getBooleanExtra("photoOnly", false))
    scanner.pick(qrPng("https://galvivo.example/join?code=7"))
    close(scanner)
    assertEquals("https://galvivo.example/join?code=7", js.await())
  }

  @Test
  fun cancelScanClosesTheScannerAndResolvesNull() {
    val (js, scanner) = launch(qr::scan)
    qr.cancelScan()
    assertNull(js.await())
    close(scanner)
  }

  @Test
  fun picturesWithoutACodeAndCancelledPicks() {
    // The scanner's photo button: a picture with no code leaves the camera scanning; one with a code settles the scan.
    val (scan, scanner) = launch(qr::scan)
    scanner.button("相册")!!.performClick()
    scanner.pick(photo(Bitmap.CompressFormat.PNG))
    waitFor { ShadowToast.getTextOfLatestToast() == "未识别到二维码" }
    assertFalse(scanner.get().isFinishing)
    scanner.button("相册")!!.performClick()
    scanner.pick(qrPng("second"))
    close(scanner)
    assertEquals("second", scan.await())

    // With no camera, a picture with no code, or no picture, ends with no value; so does the cancel button.
    val (blank, photoOnly) = launch(qr::pickPhoto)
    photoOnly.pick(photo(Bitmap.CompressFormat.PNG))
    close(photoOnly)
    assertNull(blank.await())
    val (none, cancelled) = launch(qr::pickPhoto)
    val picker = shadowOf(cancelled.get()).nextStartedActivityForResult
    shadowOf(cancelled.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
    close(cancelled)
    assertNull(none.await())
    val (back, again) = launch(qr::scan)
    again.button("取消")!!.performClick()
    close(again)
    assertNull(back.await())
  }

  @Test
  fun zoomStepsByHalfAgainUpToSixTimesThenBackToOne() {
    val (_, scanner) = launch(qr::scan)
    waitFor { scanner.button("×") != null }
    val zoom = scanner.button("×")!!
    // Each tap sets the camera to its ratio nearest the new zoom: 150, 200, 300, 600 (nearer 5.06× than 400), and
    // 600 again, as 8× is past the 6× cap.
    for ((label, index) in listOf("1.5×" to 1, "2.3×" to 2, "3.4×" to 3, "5.1×" to 5, "6.0×" to 5, "1.0×" to 0)) {
      zoom.performClick()
      waitFor { camera.zoom == index }
      assertEquals(label, zoom.text)
    }
    scanner.get().finish()
    close(scanner)
  }

  @Test
  fun busyUnavailableAndStaleResults() {
    // No camera to open: the scanner ends with the error, which rejects; a second call meanwhile is busy.
    ShadowCamera.clearCameraInfo()
    val (first, scanner) = launch(qr::scan)
    assertEquals("scan_busy", JsPromise().also { qr.pickPhoto(it.promise) }.awaitError())
    close(scanner)
    assertEquals("camera_unavailable", first.awaitError())

    // A result carrying the earlier scan's request code is ignored.
    val earlier = requestCode
    val (current, picking) = launch(qr::pickPhoto)
    shadowOf(activity).callOnActivityResult(earlier, Activity.RESULT_OK, Intent().putExtra("value", "stale"))
    assertFalse(current.settled)
    picking.pick(qrPng("fresh"))
    close(picking)
    assertEquals("fresh", current.await())

    // No activity to start the scanner from.
    app.pause().stop().destroy()
    assertEquals("camera_unavailable", JsPromise().also { qr.scan(it.promise) }.awaitError())
  }
}
