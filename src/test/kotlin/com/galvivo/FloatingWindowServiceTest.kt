/*
 * Starts FloatingWindowService with aspect_ratio, x_pos and y_pos extras and checks several things
 * about the overlay window it adds. The checks cover the window's size and position on a 320x470
 * screen, what its buttons and gestures send to JavaScript, and when the service stops itself.
 * FloatingWindowHelper is initialised with the React context before any service starts; the
 * service registers itself and its surface view there, and JsEvents records the events that reach
 * JavaScript. Overlay permission is granted in start() and withdrawn only where a test expects no
 * window.
 */
package com.galvivo

import android.app.ActivityManager
import android.app.Service
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.volcengine.VolcApiEngine.R
import com.volcengine.VolcApiEngine.pip.FloatingWindowHelper
import com.volcengine.VolcApiEngine.pip.FloatingWindowService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The screen is Robolectric's 320x470 px; the window keeps 20 px from the sides and 40 px from top and bottom. */
@RunWith(RobolectricTestRunner::class)
class FloatingWindowServiceTest {
  private lateinit var app: ActivityController<MainActivity>
  private lateinit var events: JsEvents

  @Before
  fun start() {
    app = launchApp()
    events = JsEvents(app.get().reactContext)
    FloatingWindowHelper.init(app.get().reactContext)
    // Granted here so each started service adds its window.
    ShadowSettings.setCanDrawOverlays(true)
    // As Android does for an app targeting 34: a receiver of the app's own broadcasts says whether it is exported.
    System.setProperty("robolectric.validateReceiverExportFlags", "true")
  }

  @After
  fun end() {
    // Cleared so the flag does not reach other test classes in the same JVM.
    System.clearProperty("robolectric.validateReceiverExportFlags")
  }

  /**
   * Fails at once if init() was skipped or the instance was reset.
   */
  private fun helper() = FloatingWindowHelper.getInstance()!!

  /**
   * startCommand(0, 1) runs onStartCommand with no flags and start id 1.
   */
  private fun startWindow(ratio: Float, x: Int, y: Int) = Robolectric.buildService(
    FloatingWindowService::class.java,
    Intent().putExtra("aspect_ratio", ratio).putExtra("x_pos", x).putExtra("y_pos", y),
  ).create().startCommand(0, 1).get()

  /**
   * The overlay is the root of the service's surface view among all views the shadow window
   * manager holds; null when none was added.
   */
  private fun window(service: FloatingWindowService): View? =
    Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
      .views.singleOrNull { it === service.currentSurfaceView?.rootView }

  /** Width, height, x and y of the service's window. */
  private fun geometry(service: FloatingWindowService) =
    (window(service)!!.layoutParams as WindowManager.LayoutParams).let { listOf(it.width, it.height, it.x, it.y) }

  private fun View.part(id: Int): View = findViewById(id)!!

  /**
   * A single-pointer event at view-local coordinates and time 0, enough for the tap and drag
   * handling.
   */
  private fun touch(view: View, action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

  /**
   * One entry per emitted event of that name, each its args list.
   */
  private fun args(event: String) = events.named(event).map { it["args"] }

  @Test
  fun windowShowsTheVideoAndItsButtonsReachJavaScript() {
    val service = startWindow(16f / 9, 100, 200)
    val view = window(service)!!
    // Width 320 − 2×20 = 280 and height 280 ÷ 16/9 = 157.5, kept as 157; at that width x 100 can
    // only be 20, and y 200 lies within 40..273.
    assertEquals(listOf(280, 157, 20, 200), geometry(service))
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (view.layoutParams as WindowManager.LayoutParams).type)
    assertSame(view.part(R.id.surface_view), helper().surfaceView)
    assertSame(service, helper().service)

    val controls = view.part(R.id.control_overlay)
    val play = view.part(R.id.play_btn)
    val pause = view.part(R.id.pause_btn)
    assertEquals(View.GONE, controls.visibility)
    // A tap shows the controls and emits onClickFloatingWindow with no arguments.
    touch(view, MotionEvent.ACTION_DOWN, 30f, 30f)
    touch(view, MotionEvent.ACTION_UP, 30f, 30f)
    assertEquals(View.VISIBLE, controls.visibility)
    assertEquals(listOf(emptyList<Any>()), args("onClickFloatingWindow"))

    play.performClick()
    // The playback state is applied through the main looper, hence the idle before checking that
    // the buttons swapped.
    service.updatePlaybackState(true)
    ShadowLooper.idleMainLooper()
    assertEquals(listOf(View.GONE, View.VISIBLE), listOf(play.visibility, pause.visibility))
    pause.performClick()
    // Each custom button reports its name with a null second argument.
    assertEquals(listOf(listOf("play", null), listOf("pause", null)), args("onClickFloatingWindowCustomBtn"))

    // Closing notifies JavaScript once, clears the helper's surface view and stops the service.
    view.part(R.id.close_btn).performClick()
    assertEquals(1, args("onClickFloatingWindowCloseBtn").size)
    assertNull(helper().surfaceView)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun newWindowRestoresTheAppInFrontOrLaunchesItAndStopsOnTheStopBroadcast() {
    val inFront = startWindow(16f / 9, 100, 200)
    window(inFront)!!.part(R.id.new_window_btn).performClick()
    assertEquals(1, args("onClickFloatingWindowRestoreBtn").size)
    // With the app in front, restoring only notifies JavaScript and stops.
    assertTrue(shadowOf(inFront).isStoppedBySelf)

    // A cached process of the app's package makes the app count as in the background.
    val background = RunningAppProcessInfo("com.galvivo", 1, null).apply { importance = RunningAppProcessInfo.IMPORTANCE_CACHED }
    shadowOf(app.get().getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
    val behind = startWindow(16f / 9, 100, 200)
    window(behind)!!.part(R.id.new_window_btn).performClick()
    val launch = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    // Started from a service context, the launch needs FLAG_ACTIVITY_NEW_TASK.
    assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    assertNull(helper().service)
    // Cleared from the helper, yet still running until the stop broadcast arrives.
    assertFalse(shadowOf(behind).isStoppedBySelf)

    // Delivered on the main looper; the receiver has to pass the export-flag check enabled in
    // start().
    behind.sendBroadcast(Intent(FloatingWindowService.ACTION_STOP_PIP_SERVICE))
    ShadowLooper.idleMainLooper()
    assertTrue(shadowOf(behind).isStoppedBySelf)
  }

  @Test
  fun withoutTheOverlayPermissionNoWindowIsAdded() {
    ShadowSettings.setCanDrawOverlays(false)
    val service = startWindow(16f / 9, 100, 200)
    // Without permission neither the window nor the helper's surface view exists.
    assertNull(window(service))
    assertNull(helper().surfaceView)
  }

  @Test
  fun windowSizeFollowsTheRatioAndTheScreenAndStaysInsideTheMargins() {
    // Portrait: a landscape video takes the width, a portrait one half of it.
    val window = startWindow(9f / 16, -50, 5000)
    // Portrait 9/16: width 280 ÷ 2 = 140, height 140 × 16/9 ≈ 248.9, kept as 248; x −50 clamps to
    // 20, y 5000 clamps to 470 − 40 − 248 = 182.
    assertEquals(listOf(140, 248, 20, 182), geometry(window))
    window.updateWindowConfig(16f / 9)
    ShadowLooper.idleMainLooper()
    // A new ratio resizes to 280x157 and keeps the position, since y 182 still fits below 273.
    assertEquals(listOf(280, 157, 20, 182), geometry(window))
    window.updateWindowConfig(16f / 9, 0, 0)
    ShadowLooper.idleMainLooper()
    // Explicit x 0 and y 0 clamp to the margins.
    assertEquals(listOf(280, 157, 20, 40), geometry(window))

    // Landscape (470x320): a landscape video takes half of the height.
    RuntimeEnvironment.setQualifiers("+land")
    // The height between margins is 320 − 80 = 240, half of it 120, width 120 × 16/9 ≈ 213; x 100
    // and y 100 already fit.
    assertEquals(listOf(213, 120, 100, 100), geometry(startWindow(16f / 9, 100, 100)))
  }

  @Test
  fun releasedDragSnapsToTheSideNearerItsCentreAndStaysBetweenTopAndBottomMargins() {
    fun drag(service: FloatingWindowService, dx: Float, dy: Float): List<Int> {
      val view = window(service)!!
      touch(view, MotionEvent.ACTION_DOWN, 100f, 100f)
      touch(view, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy)
      touch(view, MotionEvent.ACTION_UP, 100f + dx, 100f + dy)
      // 300 ms covers the snap after release.
      ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
      return geometry(service).drop(2)
    }
    // The 140x248 window moves from x 20 to 170; its centre at 240 is right of 160, so it snaps to
    // 320 − 20 − 140 = 160, and y 110 stays.
    assertEquals(listOf(160, 110), drag(startWindow(9f / 16, 20, 100), 150f, 10f))
    // x 60 puts the centre at 130, left of 160, so it snaps to 20; y 500 clamps to 182.
    assertEquals(listOf(20, 182), drag(startWindow(9f / 16, 160, 100), -100f, 400f))
    // x 140 puts the centre at 210, so it snaps right again; y −300 clamps to 40.
    assertEquals(listOf(160, 40), drag(startWindow(9f / 16, 160, 100), -20f, -400f))
  }

  @Test
  fun aSecondStartKeepsOneWindowAndARestartWithoutIntentStops() {
    val service = startWindow(16f / 9, 100, 200)
    // A second command with new extras goes to the running service.
    service.onStartCommand(Intent().putExtra("aspect_ratio", 16f / 9), 0, 2)
    val overlays = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
      .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
    // Only one overlay window exists after both starts.
    assertEquals(listOf(window(service)), overlays)

    // Android restarts the sticky service in a new process, where no helper was made.
    FloatingWindowHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // With the helper's private static instance cleared above, the service is created without a
    // start intent.
    val restarted = Robolectric.buildService(FloatingWindowService::class.java).create()
    // Without an intent or a helper, the service asks not to be restarted and stops itself.
    assertEquals(Service.START_NOT_STICKY, restarted.get().onStartCommand(null, 0, 1))
    assertTrue(shadowOf(restarted.get()).isStoppedBySelf)
    restarted.destroy()
  }

  @Test
  fun liftingAPinchOneFingerAfterTheOtherIsNoTap() {
    val view = window(startWindow(16f / 9, 100, 200))!!
    fun pinch(action: Int, vararg points: Float) {
      val count = points.size / 2
      // Pointer ids run from 0 to count − 1; coordinates come as x, y pairs.
      val ids = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
      val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[2 * it]; y = points[2 * it + 1] } }
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
    // Pointer index 1 encoded into the action, marking the second finger going down or up.
    val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
    pinch(MotionEvent.ACTION_DOWN, 30f, 30f)
    pinch(MotionEvent.ACTION_POINTER_DOWN or second, 30f, 30f, 100f, 100f)
    pinch(MotionEvent.ACTION_MOVE, 30f, 30f, 120f, 120f)
    pinch(MotionEvent.ACTION_POINTER_UP or second, 30f, 30f, 120f, 120f)
    pinch(MotionEvent.ACTION_UP, 30f, 30f)
    // The pinch neither shows the controls nor counts as a tap.
    assertEquals(View.GONE, view.part(R.id.control_overlay).visibility)
    assertEquals(0, args("onClickFloatingWindow").size)
  }
}
