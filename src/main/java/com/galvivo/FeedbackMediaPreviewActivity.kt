/*
 * Shows one cached feedback media file full screen under a close button, as a playing video or a
 * downsampled image, and deletes the file when the activity finishes. onCreate checks the "uri"
 * extra and stores the resolved file in `file`. It then chooses the viewer from the file extension
 * and a bounds-only decode. onPause pauses any video, and onDestroy stops playback and removes the
 * file. The result is RESULT_OK once the path passes the check, and RESULT_FIRST_USER if the path
 * is rejected, the image fails to decode or the player reports an error.
 */
package com.galvivo

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.VideoView
import java.io.File
import kotlin.math.max

class FeedbackMediaPreviewActivity : Activity() {
    private var video: VideoView? = null
    private var file: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = Uri.parse(intent.getStringExtra("uri").orEmpty())
        // canonicalFile resolves ".." segments and symlinks, so the parent comparison below sees
        // the real directory. Any exception while resolving gives null, which is rejected.
        val path = try { File(uri.path.orEmpty()).canonicalFile } catch (e: Exception) { null }
        // Only files placed directly in the feedback media cache folder may be previewed (and later deleted).
        if (uri.scheme != "file" || path == null || path.parentFile != File(cacheDir, "luna-feedback-media").canonicalFile) {
            setResult(RESULT_FIRST_USER)
            finish(); return
        }
        file = path
        setResult(RESULT_OK)
        val title = intent.getStringExtra("title").orEmpty()
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        body.addView(Button(this).apply {
            text = intent.getStringExtra("close").orEmpty()
            setTextColor(Color.parseColor("#365337")); setBackgroundColor(Color.WHITE)
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // A bounds-only decode reads just the dimensions. outWidth stays at or below zero when the
        // file is not a decodable image.
        val probe = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(path.path, probe)
        // A ".bin" file with no image bounds is treated as video. Any other extension not listed
        // as video goes to the image path.
        val blobWithoutImageBounds = path.extension == "bin" && probe.outWidth <= 0
        if (FeedbackMediaFiles.isVideo(path.extension) || blobWithoutImageBounds) {
            val player = VideoView(this).apply { contentDescription = title }
            val controller = MediaController(this).apply { setAnchorView(player) }
            player.setMediaController(controller)
            player.setVideoURI(Uri.fromFile(path))
            player.setOnPreparedListener { player.start() }
            player.setOnErrorListener { _, _, _ -> setResult(RESULT_FIRST_USER); finish(); true }
            video = player
            body.addView(player, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        } else {
            // edge is twice the longer screen side. scale is the smallest power of two that brings
            // the longer image side to edge or below. For a 1080x2400 screen, edge is 4800; a
            // 12000 px image gives 12000, 6000, 3000, so scale is 4.
            val edge = max(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels) * 2
            val scale = generateSequence(1) { it * 2 }.first { max(probe.outWidth, probe.outHeight) / it <= edge }
            val image = android.graphics.BitmapFactory.decodeFile(path.path, android.graphics.BitmapFactory.Options().apply { inSampleSize = scale })
                ?: run { setResult(RESULT_FIRST_USER); finish(); return }
            body.addView(ImageView(this).apply {
                contentDescription = title
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(image)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(body)
    }

    override fun onPause() { video?.pause(); super.onPause() }
    /**
     * The file is deleted only when finishing, so recreation after a configuration change keeps
     * it.
     */
    override fun onDestroy() { video?.stopPlayback(); if (isFinishing) file?.delete(); super.onDestroy() }
}
