package com.galvivo.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.galvivo.R

/**
 * Keeps the microphone usable while a simultaneous-interpretation session runs with the app in the
 * background: a foreground service of type microphone with an ongoing notification whose stop
 * action ends the session.
 */
class SimulAudioForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val stopReason = SimulAudioFgsContract.stopReasonForAction(intent?.action)
    if (stopReason != null) {
      stopRequestListener?.invoke(stopReason)
      return START_NOT_STICKY
    }
    try {
      ServiceCompat.startForeground(
        this,
        SimulAudioFgsContract.NOTIFICATION_ID,
        notification(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
      )
    } catch (error: Exception) {
      // Android refuses a microphone service started from the background.
      Log.w("SimulAudio", "microphone foreground service refused", error)
      stopRequestListener?.invoke(SimulAudioFgsContract.REASON_FOREGROUND_UNAVAILABLE)
      finishFrom(this)
      return START_NOT_STICKY
    }
    active = this
    lifecycle.promoted { finishFrom(this) }
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    stopRequestListener?.invoke(SimulAudioFgsContract.REASON_STOPPED_TASK_REMOVED)
  }

  override fun onDestroy() {
    if (active === this) active = null
    lifecycle.destroyed()
    super.onDestroy()
  }

  private fun notification(): Notification {
    val params = SimulAudioFgsContract.notificationParams()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)?.createNotificationChannel(
        NotificationChannel(
          params.channelId,
          params.channelName,
          if (params.lowImportance) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT,
        ),
      )
    }
    val stop = PendingIntent.getService(
      this,
      0,
      Intent(this, SimulAudioForegroundService::class.java).setAction(SimulAudioFgsContract.ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    return NotificationCompat.Builder(this, params.channelId)
      .setSmallIcon(R.drawable.ic_stat_simul_mic)
      .setContentTitle(params.title)
      .setOngoing(params.ongoing)
      .setContentIntent(open)
      .addAction(0, params.stopActionLabel, stop)
      .build()
  }

  companion object {
    /** Told why the service wants the session to stop (a SimulAudioFgsContract reason). */
    @Volatile var stopRequestListener: ((String) -> Unit)? = null

    private val lifecycle = MicrophoneServiceLifecycle()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var active: SimulAudioForegroundService? = null

    fun start(context: Context) {
      lifecycle.start { startInForeground(context) }
    }

    fun stop() {
      lifecycle.stop { stopAsync() }
    }

    fun startInForeground(context: Context) {
      ContextCompat.startForegroundService(
        context,
        Intent(context, SimulAudioForegroundService::class.java).setAction(SimulAudioFgsContract.ACTION_START),
      )
    }

    fun stopAsync() {
      main.post { finishActiveService() }
    }

    fun finishActiveService() {
      active?.let { finishFrom(it) }
    }

    @JvmStatic
    fun finishFrom(service: SimulAudioForegroundService) {
      ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
      service.stopSelf()
    }
  }
}
