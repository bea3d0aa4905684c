/*
 * Tests MeetingBackgroundModule as JavaScript uses it. Each call idles the main looper and takes
 * the intent the module sent to Android, and run hands that intent to MeetingBackgroundService
 * through a ServiceController that it creates on first use and close destroys. Results are read
 * from the promises, the foreground notification, the overlay windows held by the shadow
 * WindowManager, and the MeetingBackgroundAction events. The usual order is call, then run, then
 * await; background grants the overlay permission and sends the activity to the background so the
 * overlay can show. The cases cover start and its timeout, updates, overlay styles and taps,
 * heartbeats, noisy audio and dragging.
 */
package com.galvivo.meeting

import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.galvivo.JsEvents
import com.galvivo.JsPromise
import com.galvivo.MainActivity
import com.galvivo.launchApp
import com.galvivo.module
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyTypeface
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** MeetingBackground as JavaScript reaches it: the module, its foreground service, notification and overlay. */
@RunWith(RobolectricTestRunner::class)
class MeetingBackgroundModuleTest {
  private lateinit var app: ActivityController<MainActivity>
  private lateinit var meeting: MeetingBackgroundModule
  private lateinit var events: JsEvents
  /**
   * Null until run builds the service; later intents go to the same instance, as Android delivers
   * them to a running service.
   */
  private var service: ServiceController<MeetingBackgroundService>? = null
  private val context = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each use takes the shadow of the main looper afresh.
   */
  private val looper get() = shadowOf(Looper.getMainLooper())

  @Before
  fun launch() {
    // The service's companion state outlives a test, as it outlives a JavaScript reload.
    MeetingBackgroundService.meetingName = null
    MeetingBackgroundService.overlayStyle = null
    MeetingBackgroundService.overlayEnabled = false
    // Visible true stands for the app being in front, which keeps the overlay hidden until a test
    // backgrounds the app or calls setVisible(false).
    MeetingBackgroundService.setVisible(true)
    app = launchApp()
    meeting = app.module("MeetingBackground")
    events = JsEvents(app.get().reactContext)
  }

  @After
  fun close() {
    service?.destroy()
  }

  /**
   * Heartbeats arrive on a timer, one at start and another every 15 seconds, so they are dropped
   * to keep the user actions comparable.
   */
  private fun actions() = events.named("MeetingBackgroundAction").map { it["action"] }.filter { it != "heartbeat" }

  /** JavaScript's start or prepareMicrophone, and the intent Android received for the service. */
  private fun call(start: (Promise) -> Unit): Pair<JsPromise, Intent> {
    val js = JsPromise().also { start(it.promise) }
    // Idling runs whatever the module posted, so the start intent has reached Android before
    // nextStartedService hands it back.
    looper.idle()
    return js to shadowOf(context).nextStartedService
  }

  /** Android runs the service for the intent, creating it the first time. */
  private fun run(intent: Intent): MeetingBackgroundService {
    // The service is built and created only once; a later run skips create, so onCreate is not
    // repeated.
    val controller = service ?: Robolectric.buildService(MeetingBackgroundService::class.java, intent).create().also { service = it }
    // Delivers the intent through onStartCommand with flags 0 and start id 1.
    controller.withIntent(intent).startCommand(0, 1)
    looper.idle()
    return controller.get()
  }

  private fun started(microphone: Boolean = false): MeetingBackgroundService {
    val (js, intent) = call(if (microphone) meeting::prepareMicrophone else meeting::start)
    // The promise is awaited only after the service has run; without the run it stays pending
    // until the five-second timeout.
    return run(intent).also { assertEquals(true, js.await()) }
  }

  /** JavaScript's update; code, caption, microphone and playback are always sent. */
  private fun update(vararg state: Pair<String, Any?>) {
    // Later pairs replace the defaults, so update("code" to "88") sends caption null, microphone
    // false and playback true; name and style are sent only when given.
    val all = mapOf("code" to "", "caption" to null, "microphone" to false, "playback" to true) + state
    // JavaOnlyMap.of takes alternating keys and values, so each entry is flattened into two
    // arguments.
    meeting.update(JavaOnlyMap.of(*all.flatMap { listOf(it.key, it.value) }.toTypedArray()))
    looper.idle()
  }

  /**
   * Requires run to have created the service.
   */
  private fun foregroundNotification() = shadowOf(service!!.get()).lastForegroundNotification

  /** The windows shown over other apps. */
  private fun overlays(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java) as WindowManagerImpl).views
      .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

  /** The overlay is allowed and enabled, and the app goes to the background. */
  private fun background() {
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, JsPromise().also { meeting.enableOverlay(it.promise) }.await())
    // Pausing and then stopping the activity moves the app to the background; the clock then
    // advances 150 ms before any test looks for the overlay.
    app.pause().stop()
    looper.idleFor(Duration.ofMillis(150))
  }

  private fun touch(view: View, vararg points: Pair<Float, Float>) {
    val time = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
      val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
      // Every event carries the same time, and each is recycled once the view has handled it.
      MotionEvent.obtain(time, time, action, x, y, 0).also { view.dispatchTouchEvent(it) }.recycle()
    }
    // The 200 ms idle lets whatever the gesture posted run before the checks.
    looper.idleFor(Duration.ofMillis(200))
  }

  private fun text(view: View) = (view as TextView).text.toString()

  /**
   * Converts dp to pixels by the screen density, truncating the fraction.
   */
  private fun px(dp: Int) = (dp * context.resources.displayMetrics.density).toInt()

  @Test
  fun startRunsTheServiceInTheForegroundWithTheMeetingNotification() {
    val service = started()
    assertEquals(2801, shadowOf(service).lastForegroundNotificationId)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.foregroundServiceType)
    val notification = foregroundNotification()
    assertEquals("meeting_audio", notification.channelId)
    // "android.title" is the notification's EXTRA_TITLE key.
    assertEquals("同传会议进行中", notification.extras.getString("android.title"))
    // Exactly one action; its intent sends mute, as the notification mute case shows.
    assertEquals("关闭麦克风", notification.actions.single().title)
  }

  @Test
  fun prepareMicrophoneAddsTheMicrophoneType() {
    val service = started(microphone = true)
    assertEquals(
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      service.foregroundServiceType,
    )
  }

  @Test
  fun startIsRefusedWhileTheAppIsNotResumed() {
    // With the activity paused, start is refused at once and no intent reaches Android.
    app.pause()
    assertEquals("MEETING_NOT_VISIBLE", JsPromise().also { meeting.start(it.promise) }.awaitError())
    assertNull(shadowOf(context).nextStartedService)
  }

  @Test
  fun aServiceThatNeverBecomesReadyFailsTheStartAfterFiveSeconds() {
    val (js, _) = call(meeting::start)
    // After 4,999 ms the promise is still open; the next millisecond reaches the five-second
    // limit, which rejects it and stops the service.
    looper.idleFor(Duration.ofMillis(4_999))
    assertFalse(js.settled)
    looper.idleFor(Duration.ofMillis(1))
    assertEquals("MEETING_BACKGROUND_TIMEOUT", js.awaitError())
    assertEquals(MeetingBackgroundService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
  }

  @Test
  fun updateChangesWhatTheNotificationAndTheOverlayShow() {
    started()
    update("name" to "周会", "code" to "123456", "caption" to "大家好", "microphone" to true, "playback" to false, "style" to "legacy")
    // prepareMicrophone runs the service again after the update, and the notification title then
    // shows the new name followed by 进行中.
    run(call(meeting::prepareMicrophone).second)
    assertEquals("周会进行中", foregroundNotification().extras.getString("android.title"))

    background()
    val card = overlays().single() as ViewGroup
    // The card's first child holds the name, code and an arrow, the second the caption, and the
    // third a row of three buttons.
    assertEquals("周会 123456  ↗", text(card.getChildAt(0)))
    assertEquals("大家好", text(card.getChildAt(1)))
    val buttons = card.getChildAt(2) as ViewGroup
    assertEquals(listOf("关闭麦克风", "开启收听", "恢复"), (0..2).map { text(buttons.getChildAt(it)) })

    // displayCode replaces the code on the square and micLabel replaces the state text; both join
    // the name in its content description.
    update("code" to "123456", "style" to "canary", "micState" to "speaking", "micLabel" to "主讲中", "displayCode" to "123 456")
    val square = overlays().single() as ViewGroup
    assertEquals("123 456", text(square.getChildAt(0)))
    assertEquals("主讲中", text(square.getChildAt(2)))
    assertEquals("恢复会议，周会 123 456，主讲中", square.contentDescription)
  }

  @Test
  fun inTheBackgroundTheCanarySquareShowsAndItsTapsReachJavaScript() {
    started()
    update("style" to "canary", "code" to "4321", "microphone" to true)
    background()
    val square = overlays().single() as ViewGroup
    // Only the FLAG_SECURE bit is compared, so other flags may be set as well.
    assertEquals(WindowManager.LayoutParams.FLAG_SECURE, (square.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_SECURE)
    // Its texts are set in the bundled fonts.
    val code = (square.getChildAt(0) as TextView).typeface
    assertEquals("fonts/Poppins-Regular.ttf", Shadow.extract<ShadowLegacyTypeface>(code).fontDescription.familyName)
    val state = (square.getChildAt(2) as TextView).typeface
    assertEquals("fonts/NotoSerifSC-Regular.otf", Shadow.extract<ShadowLegacyTypeface>(state).fontDescription.familyName)

    // Child 1 of the square sends mute; a click on the square itself sends restore and launches
    // MainActivity.
    square.getChildAt(1).performClick()
    square.performClick()
    assertEquals(listOf("mute", "restore"), actions())
    val launch = shadowOf(context).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    // The mask keeps just NEW_TASK, which a start from a non-activity context needs, and
    // SINGLE_TOP, which reuses the activity already on top.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))

    // Bringing the activity back to the front removes the overlay.
    app.restart().resume()
    looper.idle()
    assertTrue(overlays().isEmpty())
  }

  @Test
  fun inTheBackgroundTheLegacyCardShowsAndItsTapsReachJavaScript() {
    started()
    update("style" to "legacy", "microphone" to true)
    background()
    val card = overlays().single() as ViewGroup
    val buttons = card.getChildAt(2) as ViewGroup
    (0..2).forEach { buttons.getChildAt(it).performClick() }
    touch(card.getChildAt(0), 1f to 1f, 1f to 1f)
    assertEquals(listOf("mute", "playback", "restore", "restore"), actions())
    update("style" to "legacy", "microphone" to false)
    // With the microphone off, the first button sends restore instead of mute.
    buttons.getChildAt(0).performClick()
    assertEquals("restore", actions().last())
  }

  @Test
  fun theNotificationsMuteActionSendsMute() {
    started()
    val mute = foregroundNotification().actions.single()
    // The PendingIntent's saved intent is run through the service, as Android does when the action
    // is tapped.
    run(shadowOf(mute.actionIntent).savedIntent)
    assertEquals(listOf("mute"), actions())
  }

  @Test
  fun theServiceSendsAHeartbeatEveryFifteenSeconds() {
    started()
    val heartbeats = { events.named("MeetingBackgroundAction").count { it["action"] == "heartbeat" } }
    // One heartbeat is sent as soon as the service starts.
    assertEquals(1, heartbeats())
    looper.idleFor(Duration.ofSeconds(15))
    assertEquals(2, heartbeats())
  }

  @Test
  fun removingTheTaskSendsLeaveAndStopsTheService() {
    val service = started()
    // Called directly, as Android does when the user removes the app's task from recents.
    service.onTaskRemoved(null)
    assertEquals(listOf("leave"), actions())
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun audioBecomingNoisySendsAnEventFromStartUntilStop() {
    started()
    // Counts only events with that name and no payload.
    val noisy = { events.all.count { it.first == "MeetingAudioBecomingNoisy" && it.second == null } }
    context.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    looper.idle()
    assertEquals(1, noisy())
    JsPromise().also { meeting.stop(it.promise) }.await()
    context.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    looper.idle()
    assertEquals(1, noisy())
  }

  @Test
  fun enableOverlayOpensTheSettingsUntilThePermissionIsGranted() {
    // Without the permission, enableOverlay resolves false after opening the overlay settings
    // screen, and overlayEnabled stays false.
    assertEquals(false, JsPromise().also { meeting.enableOverlay(it.promise) }.await())
    val settings = shadowOf(app.get()).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
    // The settings screen is opened for this app's own package.
    assertEquals("package:com.galvivo", settings.dataString)
    assertFalse(MeetingBackgroundService.overlayEnabled)

    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, JsPromise().also { meeting.enableOverlay(it.promise) }.await())
    assertTrue(MeetingBackgroundService.overlayEnabled)
  }

  @Test
  fun overlayPermissionSettingsAndDisabling() {
    assertEquals(false, JsPromise().also { meeting.overlayPermission(it.promise) }.await())
    // openOverlaySettings resolves true once the settings screen has been launched, even without
    // the permission.
    assertEquals(true, JsPromise().also { meeting.openOverlaySettings(it.promise) }.await())
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app.get()).nextStartedActivity.action)

    started()
    background()
    assertEquals(true, JsPromise().also { meeting.overlayPermission(it.promise) }.await())
    assertEquals(1, overlays().size)
    // disableOverlay takes the overlay away after the next idle.
    assertEquals(true, JsPromise().also { meeting.disableOverlay(it.promise) }.await())
    looper.idle()
    assertTrue(overlays().isEmpty())
  }

  @Test
  fun stopEndsTheServiceAndFailsAPendingStart() {
    val (pending, _) = call(meeting::start)
    assertEquals(true, JsPromise().also { meeting.stop(it.promise) }.await())
    // stop rejects the pending start with MEETING_BACKGROUND, even though the service never ran,
    // and stops the service.
    assertEquals("MEETING_BACKGROUND", pending.awaitError())
    assertEquals(MeetingBackgroundService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
  }

  @Test
  fun setVisibleHidesAndShowsTheOverlay() {
    started()
    ShadowSettings.setCanDrawOverlays(true)
    JsPromise().also { meeting.enableOverlay(it.promise) }.await()
    // setVisible(false) means the app is not in front, so the enabled overlay appears; true
    // removes it again.
    meeting.setVisible(false)
    looper.idle()
    assertEquals(1, overlays().size)
    meeting.setVisible(true)
    looper.idle()
    assertTrue(overlays().isEmpty())
  }

  @Test
  fun theStyleAskedForWinsElseOnlyTheMeetingTitled会议同传GetsTheSquare() {
    started()
    background()
    // The default title, 同传会议, gets the card; 会议同传 gets the square.
    assertTrue(overlays().single() is LinearLayout)
    // With no style given, the title 会议同传 alone switches the overlay to the square.
    update("name" to "会议同传")
    assertTrue(overlays().single() is MeetingBackgroundService.OverlaySquare)
    // An explicit legacy style gives the card even under that title, and canary gives the square
    // under any title.
    update("style" to "legacy")
    assertTrue(overlays().single() is LinearLayout)
    update("name" to "周会", "style" to "canary")
    assertTrue(overlays().single() is MeetingBackgroundService.OverlaySquare)
  }

  @Test
  fun captionsAndLabelsFollowTheMicrophoneStateAndTheWording() {
    started()
    update("name" to "会议同传", "code" to "88", "microphone" to true)
    background()
    val square = overlays().single() as ViewGroup
    // The slash is the second child of the square's middle child, the mute button.
    val slash = (square.getChildAt(1) as ViewGroup).getChildAt(1)
    // Without a micState the microphone flag gives it; without a display code the code shows.
    assertEquals(listOf("88", "已开麦"), listOf(text(square.getChildAt(0)), text(square.getChildAt(2))))
    assertEquals(View.GONE, slash.visibility)
    update("name" to "会议同传", "code" to "88", "microphone" to false, "displayCode" to " ")
    // A blank displayCode falls back to the code, and with the microphone off the slash shows.
    assertEquals(listOf("88", "已闭麦"), listOf(text(square.getChildAt(0)), text(square.getChildAt(2))))
    assertEquals(View.VISIBLE, slash.visibility)
    // micState takes precedence over the microphone flag for the state text.
    update("code" to "88", "microphone" to true, "micState" to "speaking")
    assertEquals("正在说话", text(square.getChildAt(2)))
    assertEquals(View.GONE, slash.visibility)

    // The card: a blank caption waits for speech; under the 会议同传 title its buttons name the states.
    update("style" to "legacy", "code" to "88", "caption" to " ", "microphone" to true, "playback" to false)
    val card = overlays().single() as ViewGroup
    val buttons = card.getChildAt(2) as ViewGroup
    assertEquals("等待发言", text(card.getChildAt(1)))
    assertEquals(listOf("已开麦", "已静音"), (0..1).map { text(buttons.getChildAt(it)) })
    update("name" to "周会", "microphone" to false, "playback" to true)
    assertEquals(listOf("麦克风关闭", "关闭收听"), (0..1).map { text(buttons.getChildAt(it)) })
  }

  @Test
  fun onlyTheLatestRequestRunsTheService() {
    // Two starts in a row: the first intent, now stale, is kept aside and only the second is run.
    val (first, stale) = call(meeting::start)
    val (second, current) = call(meeting::start)
    val service = run(current)
    assertEquals(true, second.await())
    // The first start times out without stopping the service that the second one started.
    looper.idleFor(Duration.ofSeconds(5))
    assertEquals("MEETING_BACKGROUND_TIMEOUT", first.awaitError())
    assertNull(shadowOf(context).nextStoppedService)
    // The first start's intent, arriving late, stops the service instead of bringing it to the foreground.
    run(stale)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun aDraggedSquareSnapsToTheNearerEdgeAndKeepsItsPlace() {
    started()
    update("style" to "canary")
    background()
    val square = overlays().single()
    val params = square.layoutParams as WindowManager.LayoutParams
    val metrics = context.resources.displayMetrics
    // The square's side of 140 dp and its edge margin of 24 dp, in pixels.
    val (size, edge) = px(140) to px(24)
    // It starts at the right edge, so x is the screen width less the side and the margin.
    assertEquals(metrics.widthPixels - size - edge, params.x)

    // Dragged left of the middle: it snaps to the left edge.
    touch(square, 1f to 1f, -params.x + 40f to 60f, -params.x + 40f to 60f)
    assertEquals(edge, params.x)
    // The "meeting_overlay" preferences keep the side and y, so the square can come back to the
    // same place.
    val preferences = context.getSharedPreferences("meeting_overlay", 0)
    assertEquals("left", preferences.getString("side", null))
    assertEquals(params.y, preferences.getInt("y", -1))

    // Dragged right and past the bottom: the right edge, at least an edge's width from the bottom.
    touch(square, 1f to 1f, metrics.widthPixels.toFloat() to metrics.heightPixels.toFloat(), metrics.widthPixels.toFloat() to metrics.heightPixels.toFloat())
    assertEquals(metrics.widthPixels - size - edge, params.x)
    // y is held one edge margin above the bottom: the height less the side less the margin.
    assertEquals(metrics.heightPixels - size - edge, params.y)
    assertEquals("right", preferences.getString("side", null))
    assertEquals(params.y, preferences.getInt("y", -1))
  }
}
