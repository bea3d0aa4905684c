package com.galvivo

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import app.bridge.CallbackDispatcher
import com.galvivo.audio.ScanZoom
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.camera.CameraSettings
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

/**
 * Started for a result by SimulQRModule: scans a QR code with the camera, or with the extra "photoOnly" decodes one
 * in a picked photo. Finishes RESULT_OK with the text in "value", with a code in "error", or with neither on cancel.
 */
class SimulQRScanActivity : Activity(), BarcodeCallback {
  companion object {
    private const val PICK_PHOTO = 1

    /** The running scanner, which SimulQRModule.cancelScan finishes. */
    var active: WeakReference<SimulQRScanActivity>? = null
  }

  private val photoOnly by lazy { intent.getBooleanExtra("photoOnly", false) }
  private var barcodeView: BarcodeView? = null
  private lateinit var zoomButton: Button
  private var zoomRatios: List<Int> = emptyList()
  // Read on the camera thread when the parameters are changed.
  @Volatile private var zoom = 1f

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    active = WeakReference(this)
    if (photoOnly) {
      if (savedInstanceState == null) onPickPhotoClicked(null)
      return
    }
    val preview = BarcodeView(this).apply {
      cameraSettings = CameraSettings().apply { isContinuousFocusEnabled = true }
      decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
      addStateListener(object : CameraPreview.StateListener {
        override fun cameraError(error: Exception) = finishWith("error", "camera_unavailable")
        override fun previewSized() {}
        override fun previewStarted() {}
        override fun previewStopped() {}
        override fun cameraClosed() {}
      })
      decodeSingle(this@SimulQRScanActivity)
    }
    barcodeView = preview
    // Shown once the camera reports ratios above 1×.
    zoomButton = Button(this).apply {
      text = ScanZoom.label(zoom)
      visibility = View.GONE
      setOnClickListener { onZoomClicked() }
    }
    val bar = LinearLayout(this).apply {
      gravity = Gravity.CENTER
      addView(Button(context).apply { text = "相册"; setOnClickListener(ScanClickListener(this@SimulQRScanActivity, 0)) })
      addView(zoomButton)
      addView(Button(context).apply { text = "取消"; setOnClickListener(ScanClickListener(this@SimulQRScanActivity, 1)) })
    }
    setContentView(FrameLayout(this).apply {
      addView(preview, MATCH_PARENT, MATCH_PARENT)
      addView(bar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    })
  }

  override fun onResume() {
    super.onResume()
    barcodeView?.resume()
    applyZoom()
  }

  override fun onPause() {
    barcodeView?.pause()
    super.onPause()
  }

  override fun onDestroy() {
    if (active?.get() === this) active = null
    super.onDestroy()
  }

  fun onPickPhotoClicked(view: View?) {
    val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) MediaStore.ACTION_PICK_IMAGES else Intent.ACTION_GET_CONTENT
    startActivityForResult(Intent(action).setType("image/*"), PICK_PHOTO)
  }

  fun onCancelClicked(view: View) = finish()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode != PICK_PHOTO) return
    val uri = data?.data
    // No photo: back to the camera, or, with no camera, finished with no value.
    if (resultCode != RESULT_OK || uri == null) {
      if (photoOnly) finish()
      return
    }
    // Off the main thread, through ModuleUriRunnable's last branch.
    thread(block = ModuleUriRunnable(this, 2, uri)::run)
  }

  /** Off the main thread: the QR codes in the picked photo go to showDecodeResult, none when it has none or is no image. */
  fun decodeImageUri(uri: Uri) {
    val results = try {
      val bitmap = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }!!
      val pixels = IntArray(bitmap.width * bitmap.height)
      bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
      val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
      QRCodeMultiReader().decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true)).toList()
    } catch (e: Exception) {
      emptyList<Result>()
    }
    runOnUiThread(ScanResultRunnable(this, results, 0))
  }

  fun showDecodeResult(results: List<Result>) {
    val text = results.firstOrNull()?.text
    if (text != null) return finishWith("value", text)
    Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show()
    if (photoOnly) finish()
  }

  override fun barcodeResult(result: BarcodeResult) = finishWith("value", result.text)

  /** On the camera thread: hands the camera's zoom ratios (percent) to the screen and sets the chosen zoom. */
  fun onCameraParametersReady(parameters: Camera.Parameters): Camera.Parameters {
    val ratios: List<Int> = if (parameters.isZoomSupported) parameters.zoomRatios.orEmpty() else emptyList()
    runOnUiThread(ScanResultRunnable(this, ratios, 1))
    if (ratios.isNotEmpty()) parameters.zoom = ScanZoom.index(ScanZoom.clamp(zoom, ratios), ratios)
    return parameters
  }

  fun updateZoomRatios(ratios: List<Int>) {
    zoomRatios = ratios
    zoom = ScanZoom.clamp(zoom, ratios)
    zoomButton.text = ScanZoom.label(zoom)
    zoomButton.visibility = if (ScanZoom.maxRatio(ratios) > 1f) View.VISIBLE else View.GONE
  }

  // Each tap zooms in by STEP up to the camera's largest ratio, and from there back to 1×.
  private fun onZoomClicked() {
    zoom = if (zoom >= ScanZoom.maxRatio(zoomRatios)) 1f else ScanZoom.clamp(zoom * ScanZoom.STEP, zoomRatios)
    zoomButton.text = ScanZoom.label(zoom)
    applyZoom()
  }

  private fun applyZoom() {
    barcodeView?.changeCameraParameters(CallbackDispatcher(0, this))
  }

  private fun finishWith(key: String, text: String) {
    setResult(if (key == "value") RESULT_OK else RESULT_CANCELED, Intent().putExtra(key, text))
    finish()
  }
}
