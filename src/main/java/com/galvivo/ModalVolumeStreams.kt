/*
 * Keeps the volume-key stream of React Native modal dialogs in step with the activity's stream.
 * Layout listeners on the activity decor and on each dialog decor call requestSync, which merges
 * bursts of requests into one posted sync. sync walks the view tree for ReactModalHostView
 * dialogs, copies the stream with mirrorVolumeStream and registers each newly seen dialog once.
 * install needs an existing window.
 */
package com.galvivo

import android.app.Activity
import android.app.Dialog
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.facebook.react.views.modal.ReactModalHostView
import java.util.WeakHashMap

// Mirrors the activity's volume control stream onto every open React Native modal dialog.
internal class ModalVolumeStreams(private val activity: Activity) {
  /**
   * Used as a set. Weak keys let dismissed dialogs be collected without explicit removal.
   */
  private val observed: WeakHashMap<Dialog, Unit> = WeakHashMap()
  /**
   * True when the last sync pushed a non-default stream, so a later return to the default must
   * still be copied to the dialogs.
   */
  private var dirty = false
  private var pending = false
  private val listener = ViewTreeObserver.OnGlobalLayoutListener { requestSync() }

  fun install() {
    activity.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
  }

  fun requestSync() {
    val decor = activity.window?.decorView ?: return
    // Further requests before the posted block runs are dropped, so they produce a single sync.
    if (pending) return
    pending = true
    decor.post {
      pending = false
      sync()
    }
  }

  fun sync() {
    val stream = activity.volumeControlStream
    // With the default stream and nothing previously pushed, the dialogs already match, so the
    // tree walk is skipped.
    if (stream == AudioManager.USE_DEFAULT_STREAM_TYPE && !dirty) return
    val root = activity.window?.decorView ?: return
    val dialogs = mutableListOf<Dialog>()
    collectModalDialogs(root, dialogs)
    mirrorVolumeStream(stream, dialogs.map { dialog -> object : VolumeStreamWindow {
      override fun getVolumeStream(): Int = dialog.volumeControlStream
      override fun setVolumeStream(stream: Int) { dialog.volumeControlStream = stream }
    } })
    dialogs.forEach { dialog ->
      if (!observed.containsKey(dialog)) {
        observed[dialog] = Unit
        dialog.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
      }
    }
    dirty = stream != AudioManager.USE_DEFAULT_STREAM_TYPE
  }

  private fun collectModalDialogs(view: View, out: MutableList<Dialog>) {
    if (view is ReactModalHostView) view.dialog?.let(out::add)
    if (view is ViewGroup) for (i in 0 until view.childCount) view.getChildAt(i)?.let { collectModalDialogs(it, out) }
  }
}

// Sets the given stream on every window that differs and returns how many were changed.
fun mirrorVolumeStream(stream: Int, windows: Iterable<VolumeStreamWindow>): Int {
  // Example: with stream 3 and two windows on 3 and 0, only the second is set, and the result is
  // 1.
  var changed = 0
  for (window in windows) {
    if (window.getVolumeStream() != stream) {
      window.setVolumeStream(stream)
      changed++
    }
  }
  return changed
}
