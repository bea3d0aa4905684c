/*
 * Launches MainActivity and checks how it prepares its window and dialogs. It starts with light
 * status and navigation bars and the GalviVo component, and its window background is not a plain
 * colour at first. About three seconds after a root view with children appears, the background is
 * white again. Modal dialogs follow the volume stream a VolumeTarget writes, and a back press
 * finishes the activity through the default handling.
 */
package com.galvivo

import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.widget.FrameLayout
import com.facebook.react.views.modal.ReactModalHostView
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsWithLightBarsAndRestoresTheWindowBackgroundOnceTheRootHasRendered() {
    val activity = launchApp().get()
    val bars = androidx.core.view.WindowInsetsControllerCompat(activity.window, activity.window.decorView)
    assertTrue(bars.isAppearanceLightStatusBars)
    assertTrue(bars.isAppearanceLightNavigationBars)
    assertEquals("GalviVo", activity.reactActivityDelegate.mainComponentName)
    assertFalse(activity.window.decorView.background is ColorDrawable)

    // React Native renders its root view with children; three seconds later AppTheme's white background is back.
    activity.setContentView(FrameLayout(activity).apply { addView(FrameLayout(activity)) })
    ShadowLooper.idleMainLooper()
    // At 2,900 ms the background is still not restored; 200 ms more passes the three-second mark.
    ShadowLooper.idleMainLooper(2_900, TimeUnit.MILLISECONDS)
    assertFalse(activity.window.decorView.background is ColorDrawable)
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    // Opaque white.
    assertEquals(0xffffffff.toInt(), (activity.window.decorView.background as ColorDrawable).color)
  }

  @Test
  fun modalDialogsFollowTheVolumeStreamThatAVolumeTargetWrites() {
    val activity = launchApp().get()
    val modal = ReactModalHostView(activity)
    activity.setContentView(FrameLayout(activity).apply { addView(modal) })
    modal.showOrUpdate()

    // Writing the voice-call stream also updates the shown modal's dialog.
    VolumeTarget(activity, WeakReference(activity)).write(AudioManager.STREAM_VOICE_CALL)
    assertEquals(AudioManager.STREAM_VOICE_CALL, modal.dialog.volumeControlStream)

    // Back to the default stream: the dialog is put back once, since the last sync mirrored another stream.
    activity.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
    // The sync copies the activity's current stream to the dialog.
    activity.syncModalVolumeStreams()
    assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, modal.dialog.volumeControlStream)
  }

  @Test
  fun backPressFinishesTheActivityThroughTheDefaultHandling() {
    val activity = launchApp().get()
    activity.onBackPressedDispatcher.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
