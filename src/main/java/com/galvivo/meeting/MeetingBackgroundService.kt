/*
 * Runs a foreground service for the length of a meeting. It keeps an ongoing notification with a
 * mute action. When every app activity has stopped, it also draws a floating window over other
 * apps. Callers set the companion's static fields and call update, setVisible or refreshOverlay;
 * these post to the live instance's main-thread handler, which stores the meeting state and calls
 * renderOverlay. Application lifecycle callbacks count started activities to decide when the app
 * is in the background, and renderOverlay then builds either a draggable square that snaps to a
 * screen edge or a wider legacy panel with buttons. Events such as heartbeat, mute, restore, leave
 * and failed go back to the caller through actionListener.
 */
package com.galvivo.meeting

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.R
import kotlin.math.abs

/**
 * 会议前台服务：会议期间保持常驻通知，并在应用退到后台时显示会议悬浮窗。
 */
class MeetingBackgroundService : Service() {
  companion object {
    @Volatile var meetingName: String? = null
    @Volatile var overlayStyle: String? = null
    /**
     * Called once per accepted start attempt, with null on success or the caught exception on
     * failure, and then cleared, so each new start needs a newly assigned listener.
     */
    @Volatile var readyListener: ((Exception?) -> Unit)? = null
    /**
     * Receives string events from the service: heartbeat every 15 seconds, plus mute, restore,
     * leave and failed.
     */
    @Volatile var actionListener: ((String) -> Unit)? = null
    /**
     * onStartCommand compares the intent's request extra with this value. A start intent carrying
     * any other generation, or none (read as -1), stops the service without going foreground.
     */
    @Volatile var requestGeneration = 0

    /** 悬浮窗是否设置 FLAG_SECURE。 */
    const val CANARY_OVERLAY_SECURE = true

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance;
     * companion helpers do nothing while it is null.
     */
    var instance: MeetingBackgroundService? = null
      private set
    /**
     * Read by renderOverlay. It is reset to false on destroy and when adding the overlay window
     * throws.
     */
    @Volatile var overlayEnabled = false

    private const val OVERLAY_PREFS = "meeting_overlay"
    /**
     * Margin in dp kept between the square overlay and the screen edges, both when placing it and
     * when snapping.
     */
    private const val EDGE_DP = 24
    private const val SQUARE_DP = 140
    /**
     * Starts true, so nothing is drawn until something reports that the app went to the
     * background.
     */
    private var visible = true

    /**
     * True only when the resolved title equals that exact string, so a blank name, which falls
     * back to the generic title, gives false.
     */
    fun canaryWording(): Boolean = meetingTitle() == "会议同传"

    /**
     * An explicit style wins, and any value other than canary selects the legacy panel; the title
     * check decides only while overlayStyle is null.
     */
    fun canaryOverlay(): Boolean = overlayStyle?.let { it == "canary" } ?: canaryWording()

    // 会议名为空或空白时回退到通用名。
    fun meetingTitle(): String = meetingName?.takeIf { it.isNotBlank() } ?: "同传会议"

    fun refreshOverlay() {
      // The lambda re-reads instance when it runs; if no service exists, nothing is posted.
      instance?.handler?.post(Runnable { instance?.renderOverlay() })
    }

    /**
     * 应用是否在前台。悬浮窗只在应用退到后台时显示，回到前台即移除。
     */
    fun setVisible(value: Boolean) {
      // Written at once on the caller's thread, while the render that removes or shows the overlay
      // runs later on the main thread.
      visible = value
      instance?.handler?.post(Runnable { instance?.renderOverlay() })
    }

    // 更新悬浮窗内容：在主线程写入服务状态并重绘。
    fun update(
      newMeetingName: String?,
      code: String,
      caption: String,
      microphone: Boolean,
      playback: Boolean,
      overlayStyle: String? = null,
      micState: String? = null,
      micLabel: String? = null,
      displayCode: String? = null,
    ) {
      // Null or blank names and styles keep the previous values, so a partial update cannot clear
      // them. These two writes happen even with no running service, so they carry over to the next
      // one.
      if (!newMeetingName.isNullOrBlank()) meetingName = newMeetingName
      if (!overlayStyle.isNullOrBlank()) this.overlayStyle = overlayStyle
      // Without a live service, the remaining arguments are dropped, and a later update must send
      // them again.
      val service = instance ?: return
      service.handler.post(
        Runnable {
          service.code = code
          service.caption = caption
          service.microphone = microphone
          service.playback = playback
          // An omitted micState is derived from the flag: microphone=true gives open, false gives
          // muted. displayCode likewise falls back to code.
          service.micState = micState ?: if (microphone) "open" else "muted"
          service.micLabel = micLabel ?: ""
          service.displayCode = displayCode ?: code
          service.renderOverlay()
        },
      )
    }
  }

  // 已启动的 Activity 计数，退后台判定靠它。
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Starts at 1 rather than 0, so a single onActivityStopped counts the app as backgrounded even
   * though no matching start was seen.
   */
  private var startedActivities = 1
  /**
   * Runs after the 150 ms delay and re-checks the count; any activity start also removes this
   * callback, so switching pages does not show the overlay.
   */
  private val backgroundVisibility = Runnable { if (startedActivities == 0) setVisible(false) }

  private var code = ""
  private var displayCode = ""
  /**
   * Defaults shown until the first update arrives: waiting caption, muted microphone, playback on.
   */
  private var caption = "等待发言"
  private var micState = "muted"
  private var micLabel = ""
  private var playback = true
  private var microphone = false

  // 是否以麦克风类型运行前台服务；一经启用，本服务实例内保持。
  private var microphoneService = false
  private var overlay: View? = null
  private var overlayTitle: TextView? = null
  private var overlayCaption: TextView? = null

  private var micButton: Button? = null
  private var playButton: Button? = null

  // 方形悬浮窗子视图，仅 canary 路径使用；removeOverlay 时置空。
  private var overlayIsCanary = false
  private var squareCode: TextView? = null
  private var squareState: TextView? = null
  private var squareMic: FrameLayout? = null
  private var squareMicIcon: ImageView? = null
  private var squareSlash: View? = null
  /**
   * Running edge-snap animation of the square overlay; a new drag, a new snap or overlay removal
   * cancels it.
   */
  private var snapAnimator: ValueAnimator? = null

  private val activityLifecycle =
      object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        // Cancels a pending background check, then marks the app visible, which posts a render
        // that removes the overlay.
        override fun onActivityStarted(activity: Activity) {
          startedActivities += 1
          handler.removeCallbacks(backgroundVisibility)
          setVisible(true)
        }

        override fun onActivityResumed(activity: Activity) {
          handler.removeCallbacks(backgroundVisibility)
          setVisible(true)
          // Renders right away as well, so the overlay is removed without waiting for the posted
          // render.
          renderOverlay()
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
          // The clamp keeps an unmatched stop, possible because counting starts at 1, from pushing
          // the count below zero.
          startedActivities = (startedActivities - 1).coerceAtLeast(0)
          // 应用内页面切换时很快会有新的 Activity 启动；延迟后再确认是否已退到后台。
          if (startedActivities == 0) handler.postDelayed(backgroundVisibility, 150)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
      }

  private val heartbeat =
      object : Runnable {
        // First posted from onCreate, then reposts itself every 15 seconds until onDestroy clears
        // the handler queue.
        override fun run() {
          actionListener?.invoke("heartbeat")
          handler.postDelayed(this, 15_000L)
        }
      }

  /**
   * Root view of the square overlay that tells taps from drags. Movement under 8 dp leaves the
   * touch to the children or to the root's click listener. Beyond that it moves the window by
   * editing params, and on release it hands the same params object to snapToEdge.
   */
  inner class OverlaySquare(
      private val window: WindowManager,
      private val params: WindowManager.LayoutParams,
  ) : FrameLayout(this@MeetingBackgroundService) {
    private var startX = 0
    private var startY = 0
    private var touchX = 0f
    private var touchY = 0f
    private var dragging = false

    private fun begin(event: MotionEvent) {
      // Cancels any running snap, so the drag starts from the window's current x instead of
      // fighting the animation.
      snapAnimator?.cancel()
      startX = params.x
      startY = params.y
      touchX = event.rawX
      touchY = event.rawY
      dragging = false
    }

    /**
     * Moves by the finger's offset from the down point, clamped to the screen. For example, a 420
     * px window on a 1080 px screen has max x 660, so start x 600 plus a 200 px move is pulled
     * back to 660.
     */
    private fun follow(event: MotionEvent) {
      val metrics = resources.displayMetrics
      params.x =
          (startX + (event.rawX - touchX).toInt()).coerceIn(
              0,
              (metrics.widthPixels - params.width).coerceAtLeast(0),
          )
      params.y =
          (startY + (event.rawY - touchY).toInt()).coerceIn(
              0,
              (metrics.heightPixels - params.height).coerceAtLeast(0),
          )
      // Update failures are swallowed; the window simply stops following for that event.
      try {
        window.updateViewLayout(this, params)
      } catch (_: Exception) {
      }
    }

    /**
     * Sums the horizontal and vertical distances: 5 px right plus 4 px down is 9 px, which passes
     * when dp(8) is 8 at density 1.
     */
    private fun pastSlop(event: MotionEvent): Boolean =
        abs(event.rawX - touchX) + abs(event.rawY - touchY) > dp(8)

    // ACTION_DOWN 记录起点；越过阈值的 ACTION_MOVE 起由本视图拦截事件并开始拖动。
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> begin(event)
        MotionEvent.ACTION_MOVE ->
            if (!dragging && pastSlop(event)) {
              dragging = true
            }
      }
      // Returning true takes the rest of the gesture away from a child such as the microphone
      // circle, which receives a cancel and does not click.
      return dragging
    }

    /**
     * Handles gestures no child consumed, including those taken by the intercept. The down is
     * passed to super so that a short tap can still fire the root's click listener.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          begin(event)
          return super.onTouchEvent(event)
        }
        MotionEvent.ACTION_MOVE -> {
          if (!dragging && pastSlop(event)) {
            dragging = true
            // 发一个 cancel 给自身的点击处理，终止按下态，避免抬起后仍触发点击。
            val cancel = MotionEvent.obtain(event)
            cancel.action = MotionEvent.ACTION_CANCEL
            super.onTouchEvent(cancel)
            cancel.recycle()
          }
          if (dragging) {
            follow(event)
            return true
          }
          // Moves under the threshold go to super, so normal press handling continues.
          return super.onTouchEvent(event)
        }
        MotionEvent.ACTION_UP,
        MotionEvent.ACTION_CANCEL -> {
          // A release after a drag ends in an edge snap and is consumed, so it never counts as a
          // click.
          if (dragging) {
            dragging = false
            snapToEdge(this, params)
            return true
          }
          return super.onTouchEvent(event)
        }
      }
      return super.onTouchEvent(event)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
    // Registered before any onStartCommand, so activity starts and stops are counted for the whole
    // life of the service; onDestroy unregisters them.
    getApplication().registerActivityLifecycleCallbacks(activityLifecycle)
    handler.post(heartbeat)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The notification's mute action starts this service with this action. It only forwards the
    // event and leaves the foreground state as it is.
    if (intent?.action == "mute") {
      actionListener?.invoke("mute")
      return START_NOT_STICKY
    }
    // 无 intent（系统重建服务）时直接停止。
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // 请求代次已过期：不前台化，直接停止。
    if (intent.getIntExtra("request", -1) != requestGeneration) {
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      microphoneService = microphoneService || intent.getBooleanExtra("microphone", false)
      val manager = getSystemService(NotificationManager::class.java)!!
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(MeetingPlatformHelper.createAudioChannel())
      }
      // Null when the package has no launch intent; the notification then gets no content intent.
      val appIntent = packageManager.getLaunchIntentForPackage(packageName)
      val openApp =
          appIntent?.let {
            PendingIntent.getActivity(
                this,
                801,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
          }
      // Targets this same service with the mute action, which is handled at the top of
      // onStartCommand.
      val mute =
          PendingIntent.getService(
              this,
              802,
              Intent(this, MeetingBackgroundService::class.java).setAction("mute"),
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
          )
      val notification =
          (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                  MeetingPlatformHelper.createNotificationBuilder(this)
              else Notification.Builder(this))
              .setSmallIcon(R.drawable.ic_stat_simul_mic)
              .setContentTitle("${meetingTitle()}进行中")
              .setContentText("点按返回应用；会议音频在后台继续")
              .setVisibility(Notification.VISIBILITY_PRIVATE)
              .setOngoing(true)
              .apply {
                openApp?.let { setContentIntent(it) }
                addAction(
                    Notification.Action.Builder(
                            null,
                            "关闭麦克风",
                            mute,
                        )
                        .build(),
                )
              }
              .build()
      // On Q and later the declared type always includes media playback, and adds microphone once
      // microphoneService has been set.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val type =
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
                if (microphoneService) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        startForeground(
            2801,
            notification,
            type,
        )
      } else {
        startForeground(2801, notification)
      }
      // Success is reported once through readyListener with null, and the listener is then
      // dropped.
      readyListener?.invoke(null)
      readyListener = null
      return START_NOT_STICKY
    } catch (error: Exception) {
      // A failure is reported both to readyListener, with the exception, and to actionListener, as
      // failed; then the service stops itself.
      readyListener?.invoke(error)
      readyListener = null
      actionListener?.invoke("failed")
      stopSelf()
      return START_NOT_STICKY
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Removing and rebuilding means sizes and positions taken from display metrics are recomputed,
    // for example after rotation.
    removeOverlay()
    renderOverlay()
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Swiping the app away from recents reports leave and ends the service.
    actionListener?.invoke("leave")
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    // Callbacks and pending posts (heartbeat, background check, renders) are cleared before the
    // overlay is removed, so nothing queued can add it back afterwards.
    application.unregisterActivityLifecycleCallbacks(activityLifecycle)
    handler.removeCallbacksAndMessages(null)
    removeOverlay()
    stopForeground(STOP_FOREGROUND_REMOVE)
    // Identity check, so a newer instance set by its own onCreate is not cleared.
    if (instance === this) instance = null
    // Any later instance starts with the overlay disabled until the caller enables it again.
    overlayEnabled = false
    super.onDestroy()
  }

  fun renderOverlay() {
    // 仅在应用退到后台、悬浮窗已启用且有悬浮窗权限时显示，否则移除。
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        visible ||
        !overlayEnabled ||
        !Settings.canDrawOverlays(this)
    ) {
      removeOverlay()
      return
    }
    val wantsStyle = canaryOverlay()
    // 样式切换（方形↔长条）时先移除旧悬浮窗再重建。
    if (overlay != null && overlayIsCanary != wantsStyle) removeOverlay()
    if (overlay == null) {
      val added =
          if (wantsStyle) {
            addCanaryOverlay()
          } else {
            addLegacyOverlay()
          }
      // On failure, attachOverlay has already disabled the overlay and reported failed, so nothing
      // is rendered.
      if (!added) return
    }
    // Texts and states are refreshed on every call, including when the view already existed.
    if (wantsStyle) renderCanary() else renderLegacy()
  }

  /**
   * 方形 canary 悬浮窗：顶部会议码、中间麦克风按钮、底部麦克风状态。
   * 拖动由 [OverlaySquare] 处理，松手后吸附到屏幕左右边缘并记住位置。
   */
  private fun addCanaryOverlay(): Boolean {
    val window = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val metrics = resources.displayMetrics
    val size = dp(SQUARE_DP)
    val edge = dp(EDGE_DP)
    val preferences = getSharedPreferences(OVERLAY_PREFS, MODE_PRIVATE)
    val params =
        WindowManager.LayoutParams(
            size,
            size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            windowFlags(true),
            PixelFormat.TRANSLUCENT,
        )
    params.gravity = Gravity.TOP or Gravity.START
    // The saved side defaults to right. For example, at density 3 a 1080 px screen with size 420
    // and edge 72 gives x = 1080 - 420 - 72 = 588.
    params.x =
        if (preferences.getString("side", "right") == "left") edge else metrics.widthPixels - size - edge
    // maxY is never below edge, so the coerceIn range stays valid on very short screens.
    val maxY = (metrics.heightPixels - size - edge).coerceAtLeast(edge)
    // Uses the saved y, or by default 200 dp above the bottom, clamped into [edge, maxY].
    params.y = preferences.getInt("y", metrics.heightPixels - size - dp(200)).coerceIn(edge, maxY)
    val root = OverlaySquare(window, params)
    root.background =
        GradientDrawable().apply {
          setColor(Color.WHITE)
          cornerRadius = dp(24).toFloat()
        }
    root.elevation = dp(8).toFloat()
    root.isClickable = true
    root.isFocusable = true
    // 点按方形悬浮窗返回会议。
    root.setOnClickListener(ServiceActionClickListener(this, 2))
    // 会议码（顶部）
    val codeText =
        TextView(this).apply {
          textSize = 12f
          setTextColor(0x8C0A0F0A.toInt())
          gravity = Gravity.CENTER
          maxLines = 1
          bundledFont("Poppins-Regular.ttf")?.let { typeface = it }
          // 由根视图的 contentDescription 统一朗读。
          importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    root.addView(
        codeText,
        FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            )
            .apply {
              topMargin = dp(16)
              leftMargin = dp(12)
              rightMargin = dp(12)
              gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            },
    )
    // The microphone circle has its own click listener, separate from the root's. A drag that
    // starts on it is taken over by OverlaySquare's intercept.
    val center =
        FrameLayout(this).apply {
          isClickable = true
          isFocusable = true
          setOnClickListener(ServiceActionClickListener(this@MeetingBackgroundService, 3))
        }
    val mic =
        ImageView(this).apply {
          setImageResource(R.drawable.meeting_overlay_microphone)
          scaleType = ImageView.ScaleType.FIT_CENTER
          importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    center.addView(mic, FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER))
    // A thin bar rotated -45 degrees over the icon; renderCanary shows it only while the
    // microphone state is muted.
    val slash =
        View(this).apply {
          setBackgroundColor(0xFF0A0F0A.toInt())
          rotation = -45f
          importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    center.addView(
        slash,
        FrameLayout.LayoutParams(
            dp(32),
            dp(2),
            Gravity.CENTER,
        ),
    )
    root.addView(
        center,
        FrameLayout.LayoutParams(
                dp(56),
                dp(56),
                Gravity.CENTER,
            )
            .apply {
              gravity = Gravity.CENTER
            },
    )
    val stateText =
        TextView(this).apply {
          textSize = 12f
          gravity = Gravity.CENTER
          maxLines = 1
          bundledFont("NotoSerifSC-Regular.otf")?.let { typeface = it }
          importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    root.addView(
        stateText,
        FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            )
            .apply {
              bottomMargin = dp(16)
              leftMargin = dp(12)
              rightMargin = dp(12)
              gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            },
    )
    // Child references are stored only after the window was added; on failure they stay null, and
    // the method reports false.
    if (!attachOverlay(root, params, true)) return false
    squareCode = codeText
    squareMic = center
    squareMicIcon = mic
    squareSlash = slash
    squareState = stateText
    return true
  }

  /**
   * Builds the legacy panel: a title that also serves as the drag handle, a caption of up to five
   * lines, and a row of three buttons.
   */
  private fun addLegacyOverlay(): Boolean {
    val window = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val layout =
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(dp(12), dp(8), dp(12), dp(10))
          elevation = dp(8).toFloat()
          background =
              GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), 0xFFDDE5DD.toInt())
              }
        }
    // 280 dp wide, shrunk on narrow screens to leave 24 dp. For example, 600 px at density 2.75
    // gives min(770, 534) = 534.
    val width = minOf(dp(280), resources.displayMetrics.widthPixels - dp(24))
    val params =
        WindowManager.LayoutParams(
            width,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            windowFlags(false),
            PixelFormat.TRANSLUCENT,
        )
    params.gravity = Gravity.TOP or Gravity.START
    params.x = dp(12)
    params.y = dp(100)
    val title =
        TextView(this).apply {
          textSize = 14f
          setTextColor(0xFF355437.toInt())
          setPadding(0, dp(4), 0, dp(8))
          contentDescription = "拖动会议浮窗，点按恢复会议"
        }
    var startX = 0
    var startY = 0
    var touchX = 0f
    var touchY = 0f
    var dragging = false
    // Only the title handles dragging. A touch that never moves past 8 dp counts as a tap and
    // restores the app on release.
    title.setOnTouchListener { view, event ->
      when (event.action) {
        MotionEvent.ACTION_DOWN -> {
          startX = params.x
          startY = params.y
          touchX = event.rawX
          touchY = event.rawY
          dragging = false
          true
        }
        MotionEvent.ACTION_MOVE -> {
          // Once dragging is true it stays true for the gesture. The window follows the finger
          // even before the threshold is passed.
          dragging =
              dragging ||
                  kotlin.math.abs(event.rawX - touchX) +
                      kotlin.math.abs(event.rawY - touchY) >
                  dp(8)
          val metrics = resources.displayMetrics
          params.x =
              (startX + (event.rawX - touchX).toInt()).coerceIn(
                  0,
                  (metrics.widthPixels - width).coerceAtLeast(0),
              )
          // The vertical limit uses the panel's laid-out height, because its height is wrap
          // content.
          params.y =
              (startY + (event.rawY - touchY).toInt()).coerceIn(
                  0,
                  (metrics.heightPixels - layout.height).coerceAtLeast(0),
              )
          try {
            window.updateViewLayout(
                layout,
                params,
            )
          } catch (_: Exception) {
          }
          true
        }
        MotionEvent.ACTION_UP -> {
          // A tap on the title without a drag brings the app back.
          if (!dragging) restore()
          true
        }
        else -> false
      }
    }
    layout.addView(title)
    overlayTitle = title
    val body =
        TextView(this).apply {
          textSize = 17f
          setTextColor(0xFF203229.toInt())
          maxLines = 5
        }
    overlayCaption = body
    layout.addView(body)
    val controls = LinearLayout(this)
    micButton =
        Button(this).apply {
          textSize = 12f
          setOnClickListener(ServiceActionClickListener(this@MeetingBackgroundService, 0))
        }
    playButton =
        Button(this).apply {
          textSize = 12f
          setOnClickListener(ServiceViewClickListener())
        }
    val restoreButton =
        Button(this).apply {
          text = "恢复"
          textSize = 12f
          setOnClickListener(ServiceActionClickListener(this@MeetingBackgroundService, 1))
        }
    // Zero width with weight 1 makes the three buttons share the row evenly, each 44 dp tall.
    listOf(micButton!!, playButton!!, restoreButton).forEach { button ->
      controls.addView(
          button,
          LinearLayout.LayoutParams(0, dp(44), 1f),
      )
    }
    layout.addView(controls)
    return attachOverlay(layout, params, false)
  }

  /**
   * Only this method sets overlay and overlayIsCanary. Any addView error turns the overlay feature
   * off and reports failed, so later renders remove the overlay rather than retry until the caller
   * enables it again.
   */
  private fun attachOverlay(
      root: View,
      params: WindowManager.LayoutParams,
      canary: Boolean,
  ): Boolean {
    return try {
      val window = getSystemService(Context.WINDOW_SERVICE) as WindowManager
      window.addView(root, params)
      overlay = root
      overlayIsCanary = canary
      true
    } catch (_: Exception) {
      overlayEnabled = false
      actionListener?.invoke("failed")
      false
    }
  }

  private fun renderCanary() {
    val speaking = micState == "speaking"
    // 文案兜底：micLabel 为空时按 micState 生成。
    val state =
        when {
          // An explicit label always wins. With an empty label, speaking shows the speaking text,
          // and any state other than speaking or open falls to the muted text.
          micLabel.isNotBlank() -> micLabel
          speaking -> "正在说话"
          micState == "open" -> "已开麦"
          else -> "已闭麦"
        }
    // update already defaults displayCode to code, but a blank displayCode passed in still falls
    // back here.
    val shownCode = displayCode.ifBlank { code }
    squareCode?.text = shownCode
    squareState?.apply {
      text = state
      setTextColor(if (speaking) 0xFF568157.toInt() else 0x8C0A0F0A.toInt())
    }
    squareMic?.background =
        GradientDrawable().apply {
          shape = GradientDrawable.OVAL
          setColor(if (speaking) 0xFF3B593C.toInt() else 0xFFF3F5F3.toInt())
        }
    // While speaking, the icon is tinted light on the dark filled circle; otherwise its drawable's
    // own colors come back.
    if (speaking) {
      squareMicIcon?.setColorFilter(0xFFF8FAF8.toInt(), PorterDuff.Mode.SRC_IN)
    } else {
      squareMicIcon?.clearColorFilter()
    }
    // The slash shows only for the exact muted state, so speaking and open both hide it.
    squareSlash?.visibility = if (micState == "muted") View.VISIBLE else View.GONE
    // 方形无文字按钮，把元信息汇到根视图 contentDescription 让 TalkBack 朗读；
    // 麦克按钮的 contentDescription 随开麦状态切换。
    overlay?.contentDescription = "恢复会议，${meetingTitle()} $shownCode，$state"
    // Chosen by the microphone flag rather than micState, matching how onMicClick picks between
    // mute and restore.
    squareMic?.contentDescription = if (microphone) "已开麦，点按关闭麦克风" else "已闭麦，点按返回会议"
  }

  /**
   * The wording follows canaryWording; spoken descriptions are set only for that wording and
   * cleared otherwise.
   */
  private fun renderLegacy() {
    // The title shows code, not displayCode.
    overlayTitle?.text = "${meetingTitle()} $code  ↗"
    overlayCaption?.text = caption.ifBlank { "等待发言" }
    if (canaryWording()) {
      micButton?.text = if (microphone) "已开麦" else "已闭麦"
      micButton?.contentDescription = if (microphone) "已开麦，点按关闭麦克风" else "已闭麦，点按返回会议"
      playButton?.text = if (playback) "收听中" else "已静音"
      playButton?.contentDescription = if (playback) "收听中，点按静音" else "已静音，点按开启收听"
    } else {
      micButton?.text = if (microphone) "关闭麦克风" else "麦克风关闭"
      micButton?.contentDescription = null
      playButton?.text = if (playback) "关闭收听" else "开启收听"
      playButton?.contentDescription = null
    }
  }

  /**
   * With no overlay it only clears references. Removal errors are ignored, and every child
   * reference is nulled so later render calls on a missing view do nothing.
   */
  private fun removeOverlay() {
    snapAnimator?.cancel()
    snapAnimator = null
    overlay?.let {
      try {
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it)
      } catch (_: Exception) {
      }
    }
    overlay = null
    overlayTitle = null
    overlayCaption = null
    micButton = null
    playButton = null
    squareCode = null
    squareState = null
    squareMic = null
    squareMicIcon = null
    squareSlash = null
  }

  fun onMicClick() {
    // With the microphone open, a tap requests mute; with it closed, the tap brings the app back
    // instead.
    if (microphone) actionListener?.invoke("mute") else restore()
  }

  fun restore() {
    // restore is reported first, even when there is no launch intent and nothing is started.
    actionListener?.invoke("restore")
    val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
    // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses the
    // activity when it is already on top.
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
  }

  // 悬浮窗不取焦点；canary 为 true 且 CANARY_OVERLAY_SECURE 时另加 FLAG_SECURE。
  private fun windowFlags(canary: Boolean): Int {
    // NOT_FOCUSABLE lets key input keep going to the window underneath.
    val base = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    if (!canary) return base
    return if (CANARY_OVERLAY_SECURE) base or WindowManager.LayoutParams.FLAG_SECURE else base
  }

  /**
   * Picks the nearer side by the square's center, clamps y inside the margins, saves both for the
   * next addCanaryOverlay, then animates x to the edge over 180 ms.
   */
  private fun snapToEdge(view: View, params: WindowManager.LayoutParams) {
    val window = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val metrics = resources.displayMetrics
    val size = params.width
    val edge = dp(EDGE_DP)
    // Width 1080, size 420, x 200: the center is 410, which is below 540, so the left side wins.
    val leftSide = params.x + size / 2 < metrics.widthPixels / 2
    val maxY = (metrics.heightPixels - size - edge).coerceAtLeast(edge)
    params.y = params.y.coerceIn(edge, maxY)
    // Saved before the animation starts, so the stored side matches the target even if the
    // animation is cancelled.
    getSharedPreferences(OVERLAY_PREFS, MODE_PRIVATE)
        .edit()
        .putString("side", if (leftSide) "left" else "right")
        .putInt("y", params.y)
        .apply()
    snapAnimator?.cancel()
    val target =
        if (leftSide) {
          edge
        } else {
          metrics.widthPixels - size - edge
        }
    val animator = ValueAnimator.ofInt(params.x, target).apply { duration = 180 }
    animator.addUpdateListener { animation ->
      params.x = animation.animatedValue as Int
      try {
        window.updateViewLayout(
            view,
            params,
        )
      } catch (_: Exception) {
        // A failed window update stops the animation instead of failing again on each frame.
        animation.cancel()
      }
    }
    animator.start()
    // Kept so a new drag, a new snap or overlay removal can cancel it.
    snapAnimator = animator
  }

  /**
   * A missing or unreadable font asset yields null, and callers then keep the default typeface.
   */
  private fun bundledFont(fileName: String): Typeface? =
      try {
        Typeface.createFromAsset(assets, "fonts/$fileName")
      } catch (_: Exception) {
        null
      }

  /**
   * Truncates toward zero: 140 dp at density 2.625 is 367.5, which gives 367 px.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
