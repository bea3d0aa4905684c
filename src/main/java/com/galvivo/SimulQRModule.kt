/*
 * Gives JavaScript a module named SimulQR in which scan and pickPhoto open SimulQRScanActivity
 * with a photoOnly flag. Only one promise can be pending at a time. Each launch takes a fresh
 * request code, and the listener accepts only the current one, so a late result from an earlier
 * launch is dropped. cancelScan and invalidate settle the pending promise with null.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class SimulQRModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    companion object { const val REQUEST = 47831 }

    private var pending: Promise? = null
    /**
     * Advances by one per launch from 47832 up to 48831, then wraps to 47831.
     */
    private var requestSequence = REQUEST
    private var pendingRequest = REQUEST
    private val listener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != pendingRequest) return
            // If cancelScan already settled the promise, the result is ignored.
            val promise = pending ?: return
            pending = null
            // An "error" extra rejects whatever the result code is. Otherwise only RESULT_OK
            // yields "value"; anything else resolves null.
            val error = data?.getStringExtra("error")
            if (error != null) promise.reject(error, "相机暂不可用") else promise.resolve(
                if (resultCode == Activity.RESULT_OK) data?.getStringExtra("value") else null,
            )
        }
    }

    init { context.addActivityEventListener(listener) }

    override fun getName(): String = "SimulQR"

    @ReactMethod
    fun scan(promise: Promise) = launch(false, promise)

    @ReactMethod
    fun pickPhoto(promise: Promise) = launch(true, promise)

    @ReactMethod
    fun cancelScan() {
        UiThreadUtil.runOnUiThread {
            // Closes the scan screen if it is still open, then settles the same way as a user
            // cancel.
            SimulQRScanActivity.active?.get()?.finish()
            pending?.resolve(null)
            pending = null
        }
    }

    private fun launch(photoOnly: Boolean, promise: Promise) {
        // Moves the launch onto the UI thread, where pending is read and written.
        UiThreadUtil.runOnUiThread(PromiseRunnable(this, promise, photoOnly, 0))
    }

    /** Runs on the UI thread, posted as PromiseRunnable's key 0. */
    fun launchOnUi(photoOnly: Boolean, promise: Promise) {
        // A second scan is refused while one is open.
        if (pending != null) return promise.reject("scan_busy", "正在扫码")
        val activity = context.currentActivity
        if (activity == null || activity.isFinishing) return promise.reject("camera_unavailable", "页面未就绪")
        pending = promise
        requestSequence = if (requestSequence >= 48831) REQUEST else requestSequence + 1
        // Saved separately so that the listener matches only this launch.
        pendingRequest = requestSequence
        try {
            activity.startActivityForResult(
                Intent(activity, SimulQRScanActivity::class.java).putExtra("photoOnly", photoOnly),
                pendingRequest,
            )
        } catch (error: Exception) {
            // Clears pending so a later scan is not wrongly refused as busy.
            pending = null; promise.reject("camera_unavailable", error)
        }
    }

    override fun invalidate() {
        // Settles any open scan with null before the listener is removed.
        cancelScan()
        context.removeActivityEventListener(listener)
        super.invalidate()
    }
}
