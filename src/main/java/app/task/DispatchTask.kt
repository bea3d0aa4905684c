/*
 * Packs many small jobs into one Runnable class: an integer kind picks which job run performs, and
 * target and payload are the untyped inputs that job casts to what it needs. Most kinds only
 * forward the two values to a static helper. A few do more work inline: running a delegate at
 * lower priority, settling a Promise2 from a DeferredResult, releasing a Releasable after a job,
 * building a React context, returning a barcode scan to its activity, and changing camera
 * parameters. Kind 10 finishes by creating a kind 11 instance of this class and posting it to
 * another thread, so one task leads to the next.
 */
package app.task

import G1.Promise2

import C2.IndexedTask

import Y2.ResultCallback
import Y2.DeferredResult

import a0.Releasable

import g5.EventSink

import h5.Request

import n4.CaptureState
import n4.DecodeResult

import o4.CameraHolder
import com.journeyapps.barcodescanner.camera.CameraParametersCallback

import com.google.zxing.ResultMetadataType

import t0.CaptureHolder

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.media.projection.MediaProjection
import android.os.Looper
import android.os.Process
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

import com.bytedance.realx.video.EglBase
import com.bytedance.realx.video.EglRenderer
import com.bytedance.realx.video.VideoFrame
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactInstanceManager.ReactContextInitParams
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptExecutorFactory
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.common.LifecycleState
import com.facebook.react.common.futures.SimpleSettableFuture
import com.facebook.react.modules.devloading.DevLoadingModule
import com.facebook.react.modules.statusbar.StatusBarModule
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.ss.bytertc.base.media.screen.ScreenAudioCaptureAndroidManager
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.mediaio.CountDownLatchI420Buffer
import com.ss.bytertc.engine.mediaio.SurfaceEglRender
import com.ss.bytertc.engine.mediaio.TextureEglRenderer
import com.ss.bytertc.engine.ui.VideoFrameRender
import com.ss.bytertc.engine.utils.TextureHelper
import com.ss.bytertc.engine.video.impl.WebrtcWrapperVideoFrame
import com.volcengine.reactnative.vertc.events.IRTCVideoEventHandlerImpl

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch

// Runs one of several small tasks, picked by kind, on target and payload.
class DispatchTask(@JvmField val target: Any?, @JvmField val kind: Int, @JvmField val payload: Any?) : Runnable {
    /**
     * The caller must pair each kind with the types its branch casts to, or a ClassCastException
     * is thrown here. Where a cast has no '?', a null value also fails at that cast.
     */
    override fun run() {
        when (kind) {
            // Kinds 0 to 5 only cast target and payload and pass them to a static method of the
            // named class.
            0 -> {
                DevLoadingModule.a(target as DevLoadingModule?, payload as String?)
            }
            1 -> {
                CountDownLatchI420Buffer.a(target as CountDownLatchI420Buffer?, payload as Runnable?)
            }
            2 -> {
                SurfaceEglRender.i(target as SurfaceEglRender?, payload as SurfaceView?)
            }
            3 -> {
                TextureEglRenderer.k(target as Runnable?, payload as CountDownLatch?)
            }
            4 -> {
                TextureEglRenderer.i(target as TextureEglRenderer?, payload as TextureView?)
            }
            5 -> {
                IRTCVideoEventHandlerImpl.b(
                    target as IRTCVideoEventHandlerImpl?,
                    payload as Array<LocalAudioPropertiesInfo?>?
                )
            }
            6 -> {
                val delegate = payload as Runnable
                try {
                    // A positive value lowers the thread's priority below the default of 0.
                    // Failures are ignored, so the delegate still runs at whatever priority the
                    // thread already had. Target is not read in this kind.
                    Process.setThreadPriority(10)
                } catch (ignored: Throwable) {
                }
                delegate.run()
            }
            7 -> {
                StatusBarModule.b(target as Activity?, payload as String?)
            }
            8 -> {
                // Calls the callable and links its DeferredResult to the promise through a
                // ResultCallback. If the result has already finished, the handler runs right away.
                // Otherwise the handler is queued on result.callbacks to run later.
                val callable = target as Callable<DeferredResult<*>?>
                val promise = payload as Promise2
                val resultHandler = ResultCallback(promise, 0)
                try {
                    val result = callable.call()
                    // The finished check and the add to callbacks both happen while result.lock is
                    // held, so no other holder of that lock can act between the two steps. A null
                    // result fails at '!!', and that exception reaches markFailed.
                    synchronized(result!!.lock) {
                        val finished = synchronized(result.lock) {
                            result.isFinished
                        }
                        if (finished) {
                            resultHandler.onResult(result)
                        } else {
                            result.callbacks.add(resultHandler)
                        }
                    }
                } catch (e: CancellationException) {
                    // A CancellationException is caught first, so it cancels the promise instead
                    // of failing it. Any other Exception fails the promise with that exception.
                    promise.markCancelled()
                } catch (e: Exception) {
                    promise.markFailed(e)
                }
            }
            9 -> {
                val task = target as Runnable
                val owner = payload as Releasable
                // The finally block runs release even if the task throws, and the exception still
                // leaves run.
                try {
                    task.run()
                } finally {
                    owner.release()
                }
            }
            10 -> {
                val instanceManager = target as ReactInstanceManager
                val params = payload as ReactContextInitParams
                ReactMarker.logMarker(ReactMarkerConstants.REACT_CONTEXT_THREAD_END)
                // Blocks on instanceManager.u while it is true. An interrupt is swallowed and the
                // loop checks again, so this thread only moves on once u reads false.
                synchronized(instanceManager.u as Any) {
                    while (instanceManager.u) {
                        try {
                            (instanceManager.u as Object).wait()
                        } catch (ignored: InterruptedException) {
                        }
                    }
                }
                // t is set before the context is built. If the build throws, t is cleared again, d
                // is set to null, the error goes to j.handleException, and nothing further is
                // posted.
                instanceManager.t = true
                val reactContext = try {
                    Process.setThreadPriority(-4)
                    ReactMarker.logMarker(ReactMarkerConstants.VM_INIT)
                    // instanceManager.c receives a new executor from the factory in params, plus
                    // the bundle loader.
                    instanceManager.c(
                        (params.executorFactory as JavaScriptExecutorFactory).create(),
                        params.bundleLoader as JSBundleLoader
                    )
                } catch (e: Exception) {
                    instanceManager.t = false
                    instanceManager.d = null
                    instanceManager.j.handleException(e)
                    return
                }
                try {
                    // d is also cleared on success, before the kind 11 task and the UI runnable
                    // are posted.
                    instanceManager.d = null
                    ReactMarker.logMarker(ReactMarkerConstants.PRE_SETUP_REACT_CONTEXT_START)
                    val maybeRecreateReactContextRunnable = IndexedTask(9, instanceManager)
                    // Kind 11 goes to the native modules queue and maybeRecreateReactContextRunnable goes
                    // to the UI thread; both are posted here and run on their own threads.
                    reactContext.runOnNativeModulesQueueThread(DispatchTask(instanceManager, 11, reactContext))
                    UiThreadUtil.runOnUiThread(maybeRecreateReactContextRunnable)
                } catch (e: Exception) {
                    instanceManager.j.handleException(e)
                }
            }
            11 -> {
                val instanceManager = target as ReactInstanceManager
                val reactContext = payload as BridgeReactContext?
                try {
                    // Errors from q are sent to j.handleException, the same as in kind 10, so they
                    // never escape the native modules thread.
                    instanceManager.q(reactContext)
                } catch (e: Exception) {
                    instanceManager.j.handleException(e)
                }
            }
            12 -> {
                val manager = target as ReactInstanceManager
                val listeners: Array<ReactInstanceEventListener?> = payload as Array<ReactInstanceEventListener?>
                // n(true) is called only when lifecycle state b is RESUMED, checked while holding
                // the manager's monitor.
                synchronized(manager) {
                    if (manager.b === LifecycleState.RESUMED) {
                        manager.n(true)
                    }
                }
                for (listener in listeners) {
                }
            }
            13 -> {
                val view = target as ViewGroup
                // Ends a transition on the child payload that was begun with startViewTransition.
                view.endViewTransition(payload as View?)
            }
            // Kinds 14 and 15 forward as they are: an event to its dispatcher, and a future with
            // its callable to MessageQueueThreadImpl.b.
            14 -> (target as EventDispatcher).dispatchEvent(payload as Event<*>?)
            15 -> MessageQueueThreadImpl.b(
                target as SimpleSettableFuture<Any?>?,
                payload as Callable<Any?>?
            )
            // Kinds 16 to 18 and 19 to 21 pass the same argument types (Runnable, CountDownLatch,
            // Looper) to two different EglRenderer classes. The fully qualified name in 19 to 21
            // chooses the second class.
            16 -> EglRenderer.b(target as EglRenderer?, payload as Runnable?)
            17 -> EglRenderer.f(
                (target as EglRenderer?),
                (payload as CountDownLatch?)
            )
            18 -> EglRenderer.h(
                (target as EglRenderer?),
                (payload as Looper?)
            )
            19 -> com.ss.bytertc.base.media.EglRenderer.d(
                target as com.ss.bytertc.base.media.EglRenderer?,
                payload as Runnable?
            )
            20 -> com.ss.bytertc.base.media.EglRenderer.f(
                target as com.ss.bytertc.base.media.EglRenderer?,
                payload as CountDownLatch?
            )
            21 -> com.ss.bytertc.base.media.EglRenderer.h(
                target as com.ss.bytertc.base.media.EglRenderer?,
                payload as Looper?
            )
            22 -> {
                // Kinds 22 to 25 cast and forward to a static helper of the target's class. Null
                // casts are allowed in every one of them.
                val manager = target as ScreenAudioCaptureAndroidManager?
                val projection = payload as MediaProjection?
                ScreenAudioCaptureAndroidManager.b(manager, projection)
            }
            23 -> VideoFrameRender.c(
                target as VideoFrameRender?,
                payload as EglBase.Context?
            )
            24 -> {
                val helper = target as TextureHelper?
                val matrix = payload as IntArray?
                TextureHelper.h(helper, matrix)
            }
            25 -> {
                val frameV2 = target as WebrtcWrapperVideoFrame?
                val webrtcFrame = payload as VideoFrame?
                WebrtcWrapperVideoFrame.c(frameV2, webrtcFrame)
            }
            26 -> {
                // Same as kind 9 but with the roles swapped: here target is the Releasable and
                // payload is the job.
                val owner = target as Releasable
                val job = payload as Runnable
                try {
                    job.run()
                } finally {
                    owner.release()
                }
            }
            27 -> {
                // The request is passed to send as it is, including null.
                val sink = target as EventSink
                val request = payload as Request?
                sink.send(request)
            }
            28 -> {
                val holder = target as CaptureHolder
                val result = payload as DecodeResult
                // The activity and the returnImage flag come from the holder's owner, which must
                // be a CaptureState.
                val captureState = holder.owner as CaptureState
                val capture = captureState.activity
                var imagePath: String? = null
                // A saved image is made only when returnImage is set. If not, imagePath stays null
                // and the intent gets no image path extra.
                if (captureState.returnImage) {
                    val frame = result.frame
                    val rawResult = frame.image
                    val outputStream = ByteArrayOutputStream()
                    val rotationDegrees = frame.rotation
                    val rect: Rect = Rect(0, 0, rawResult.width, rawResult.height)

                    var yuv: YuvImage? = null
                    // The whole frame is compressed to JPEG at quality 90. The rect covers the
                    // full raw width and height, so no cropping happens.
                    yuv = YuvImage(rawResult.data, frame.imageFormat, rawResult.width, rawResult.height, null)
                    yuv.compressToJpeg(rect, 90, outputStream)
                    val outData = outputStream.toByteArray()
                    val bitmapOptions = BitmapFactory.Options()
                    // A sample size of 2 halves each side while decoding. For example, a 1920x1080
                    // frame becomes a 960x540 bitmap.
                    bitmapOptions.inSampleSize = 2
                    var bitmap: Bitmap = BitmapFactory.decodeByteArray(
                        outData,
                        0,
                        outData.size,
                        bitmapOptions
                    )
                    // When rotation is not zero, a rotated copy replaces the bitmap. For example,
                    // 90 degrees turns the 960x540 bitmap into 540x960. At 0 the decoded bitmap is
                    // used unchanged.
                    if (rotationDegrees != 0) {
                        val output = Matrix()
                        output.postRotate(rotationDegrees.toFloat())
                        bitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                            output,
                            false
                        )
                    }
                    // The file is written to the activity's cache directory at JPEG quality 100.
                    // imagePath is set only after close returns, so a failed write leaves it null.
                    try {
                        val tempFile = File.createTempFile(
                            "barcodeimage",
                            ".jpg",
                            capture.cacheDir
                        )
                        val fos = FileOutputStream(tempFile)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.close()
                        imagePath = tempFile.absolutePath
                    } catch (ioe: IOException) {
                        // On an IOException, only a warning is logged, and the scan result is
                        // still returned without an image path.
                        Log.w("l", "Unable to create temporary file and store bitmap! $ioe")
                    }
                }
                // The result intent uses the ZXing SCAN action. It carries the decoded text and
                // the barcode format name as strings.
                val intent = Intent("com.google.zxing.client.android.SCAN")
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                intent.putExtra("SCAN_RESULT", result.result.text)
                intent.putExtra(
                    "SCAN_RESULT_FORMAT",
                    result.result.barcodeFormat.toString()
                )
                val rawBytes: ByteArray? = result.result.rawBytes
                // Raw bytes are added only when present and non-empty. A zero-length array is
                // skipped.
                if (rawBytes != null && rawBytes.size > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes)
                }
                val metadata: Map<ResultMetadataType, Any?>? = result.result.resultMetadata
                if (metadata != null) {
                    // The UPC/EAN extension is stored as its toString form. The '!!' expects a
                    // non-null value whenever the key is present.
                    if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) {
                        intent.putExtra(
                            "SCAN_RESULT_UPC_EAN_EXTENSION",
                            metadata[ResultMetadataType.UPC_EAN_EXTENSION]!!.toString()
                        )
                    }
                    // Orientation may come as any Number and is stored as an Int. The error
                    // correction level is added only if it is a non-null String.
                    val orientation = metadata[ResultMetadataType.ORIENTATION] as Number?
                    if (orientation != null) {
                        intent.putExtra(
                            "SCAN_RESULT_ORIENTATION",
                            orientation.toInt()
                        )
                    }
                    val ecLevel: String? = metadata[ResultMetadataType.ERROR_CORRECTION_LEVEL] as String?
                    if (ecLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", ecLevel)
                    }
                    // Each byte segment gets its own extra, numbered from 0 in iteration order.
                    // For example, two segments give SCAN_RESULT_BYTE_SEGMENTS_0 and
                    // SCAN_RESULT_BYTE_SEGMENTS_1.
                    val segments: Iterable<ByteArray>? = metadata[ResultMetadataType.BYTE_SEGMENTS] as Iterable<ByteArray>?
                    if (segments != null) {
                        var i = 0
                        for (segment in segments) {
                            intent.putExtra(
                                "SCAN_RESULT_BYTE_SEGMENTS_" + i,
                                segment
                            )
                            i++
                        }
                    }
                }
                // The image path is added last and only if the temp file was written.
                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath)
                }
                // The result is always RESULT_OK, even if saving the image failed. After that, the
                // capture is closed and the activity finished.
                capture.setResult(Activity.RESULT_OK, intent)
                captureState.closeAndFinish()
            }
            else -> {
                // Every kind not matched above comes here, negative values included. Nothing
                // happens when the camera manager has no open camera.
                val cam = target as CameraHolder
                val pu = payload as CameraParametersCallback
                var theCamera: Camera? = cam.cameraManager.camera
                if (theCamera != null) {
                    try {
                        // The callback gets the camera's current parameters, and whatever it
                        // returns is applied. A RuntimeException from get, change or set is logged
                        // and not rethrown.
                        val modificationParameters: Camera.Parameters? = pu.changeCameraParameters(theCamera.getParameters())
                        theCamera.setParameters(modificationParameters)
                    } catch (re: RuntimeException) {
                        Log.e("h", "Failed to change camera parameters", re)
                    }
                }
            }
        }
    }

    /**
     * Shorthand for kind 12, with the listener array as payload.
     */
    constructor(
        reactInstanceManager: ReactInstanceManager?,
        listeners: Array<ReactInstanceEventListener?>?,
        reactContext: BridgeReactContext?
    ) : this(reactInstanceManager, 12, listeners)
}
