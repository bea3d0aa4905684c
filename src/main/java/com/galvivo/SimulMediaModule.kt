/*
 * Gives JavaScript a module named SimulMedia that saves a base64 PNG image or a WAV file from the
 * app cache and resolves with "photos", "files" or "cancelled". On Android Q and later the image
 * goes straight into MediaStore under Pictures/Luna. Older images and all audio go through the
 * system create-document screen instead. createDocument holds one Pending request at a time, and
 * the activity listener takes it when the screen returns. writeToUri then does the writing on the
 * single io thread.
 */
package com.galvivo

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.io.File
import java.util.concurrent.Executors
import java.util.regex.Pattern

class SimulMediaModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    companion object {
        /**
         * The request code passed to startActivityForResult. The listener compares against it so
         * that results from other activities are ignored.
         */
        private const val REQUEST = 48601
    }

    /**
     * Holds the promise and one data source: file for audio or bytes for images. writeToUri uses
     * file first and falls back to bytes.
     */
    data class Pending(
        val promise: Promise,
        val file: File?,
        val bytes: ByteArray?,
    )

    private var pending: Pending? = null
    /**
     * One thread, so decoding and writing stay off the UI thread and run one after another.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val listener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
            if (requestCode != REQUEST) return
            // This is null when no picker save is waiting, for example after invalidate has
            // already cancelled it.
            val request = pending ?: return
            // Cleared before the write starts, so a new save can open the picker while this one is
            // still writing.
            pending = null
            val uri = intent?.data
            // Both a dismissed picker and a missing URI resolve instead of reject, so JavaScript
            // treats them as a normal outcome.
            if (resultCode != Activity.RESULT_OK || uri == null) {
                request.promise.resolve("cancelled")
                return
            }
            io.execute { writeToUri(uri, request) }
        }
    }

    init {
        context.addActivityEventListener(listener)
    }

    override fun getName(): String = "SimulMedia"

    override fun invalidate() {
        context.removeActivityEventListener(listener)
        // Runs on the UI thread, the same thread createDocument sets pending on.
        UiThreadUtil.runOnUiThread { pending?.promise?.resolve("cancelled"); pending = null }
        // Tasks already queued still run, but no new ones are accepted.
        io.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun saveImage(base64: String, promise: Promise) {
        io.execute {
            var inserted: Uri? = null
            var resolver: ContentResolver? = null
            try {
                // Checked before decoding. 2,000,000 base64 characters decode to at most about
                // 1,500,000 bytes.
                require(base64.length <= 2_000_000) { "二维码图片过大" }
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                // The data must start with the PNG file signature
                require(
                    bytes.size >= 8 &&
                        bytes.take(8).toByteArray().contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)),
                ) { "二维码图片数据无效" }
                // RELATIVE_PATH and IS_PENDING need API 29, so older devices save the decoded
                // bytes through the picker.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    UiThreadUtil.runOnUiThread {
                        createDocument(
                            "Luna-二维码-${System.currentTimeMillis()}.png",
                            "image/png",
                            Pending(promise, null, bytes),
                        )
                    }
                    // Returns only from the executor task. The promise is settled later by the
                    // picker flow.
                    return@execute
                }
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "Luna-二维码-${System.currentTimeMillis()}.png")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Luna")
                    // Keeps the new entry hidden from other apps until the bytes are written; it
                    // is set back to 0 after the write.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: error("无法创建相册图片")
                // Kept so the catch block can delete a partly written entry.
                inserted = uri
                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                    ?: error("无法写入图片")
                val complete = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
                // Exactly one row must change, or the save counts as failed.
                check(resolver.update(uri, complete, null, null) == 1) { "无法完成图片保存" }
                promise.resolve("photos")
            } catch (e: Exception) {
                // If the cleanup delete throws, that error is reported in place of the original
                // one.
                val failure = try {
                    inserted?.let { uri -> resolver?.delete(uri, null, null) }
                    e
                } catch (deleteError: Exception) {
                    deleteError
                }
                promise.reject("save_failed", "二维码保存失败，请重试", failure)
            }
        }
    }

    @ReactMethod
    fun saveAudioFile(path: String, displayName: String, promise: Promise) {
        try {
            // Canonicalising resolves ".." and symlinks before the prefix check, so a path like
            // cache/../files/x fails it.
            val source = File(path).canonicalFile
            // The trailing separator stops a sibling such as "cache2" from matching the prefix
            // "cache".
            val root = context.cacheDir.canonicalPath + File.separator
            // Empty files and directories are rejected the same way as paths outside the cache.
            if (!source.path.startsWith(root) || !source.isFile || source.length() == 0L) {
                promise.reject("invalid_file", "音频文件不可用，请重新下载")
                return
            }
            // The path checks run on the calling thread; the picker must be opened on the UI
            // thread.
            UiThreadUtil.runOnUiThread { createDocument(displayName, "audio/wav", Pending(promise, source, null)) }
        } catch (e: Exception) {
            promise.reject("invalid_file", e)
        }
    }

    internal fun createDocument(name: String, mime: String, request: Pending) {
        val activity = context.currentActivity
        // The busy check comes first, so a second save is refused even if the window is gone.
        if (pending != null) {
            request.promise.reject("save_busy", "请先完成上一次保存")
            return
        }
        if (activity == null || activity.isFinishing) {
            request.promise.reject("no_window", "页面未就绪，请稍后重试")
            return
        }
        // Set before launching so the listener can find it, and reset if the launch throws.
        pending = request
        try {
            // Replaces slash, backslash and control characters 0x00–0x1F with "-", so "a/b.wav"
            // becomes "a-b.wav".
            val safe = Pattern.compile("[/\\\\\\x00-\\x1f]").matcher(name).replaceAll("-")
            activity.startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_TITLE, safe),
                REQUEST,
            )
        } catch (e: Exception) {
            pending = null
            request.promise.reject("save_failed", "无法打开系统文件保存面板", e)
        }
    }

    fun writeToUri(uri: Uri, request: Pending) {
        try {
            // A null stream falls through to the error below, and the catch turns that into a
            // rejection.
            context.contentResolver.openOutputStream(uri, "w")?.use { output ->
                request.file?.let { source -> source.inputStream().use { it.copyTo(output) } }
                    ?: output.write(request.bytes ?: error("missing data"))
            } ?: error("无法写入所选位置")
            // Resolves only after the stream is closed by use.
            request.promise.resolve("files")
        } catch (e: Exception) {
            request.promise.reject("save_failed", "文件保存失败，请选择其他位置重试", e)
        }
    }
}
