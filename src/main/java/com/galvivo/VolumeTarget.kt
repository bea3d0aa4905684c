/*
 * Adapts an Activity to VolumeControlTarget through a WeakReference, so read returns null and
 * write does nothing once the activity is gone. The identity is taken at construction from the
 * activity passed in and stays fixed afterward. A MainActivity also gets its modal volume streams
 * synced after each write.
 */
package com.galvivo

import android.app.Activity
import com.galvivo.audio.VolumeControlTarget
import java.lang.ref.WeakReference

// The Activity is held WEAKLY by the target (read as @Nullable).
class VolumeTarget(
    activity: Activity,
    private val weakActivity: WeakReference<Activity?>,
) : VolumeControlTarget {
    private val identity = System.identityHashCode(activity)

    override fun getIdentity(): Any = identity

    override fun read(): Int? = weakActivity.get()?.volumeControlStream

    override fun write(streamType: Int) {
        val target = weakActivity.get() ?: return
        target.volumeControlStream = streamType
        if (target is MainActivity) {
            target.syncModalVolumeStreams()
        }
    }
}
