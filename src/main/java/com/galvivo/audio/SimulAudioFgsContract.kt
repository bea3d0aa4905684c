/*
 * Holds constants and pure decisions for an audio-recording foreground service: its channel,
 * notification id, start and stop actions, and stop-reason strings. The service is started only
 * when it is both permitted and available. Only the stop action maps to the user-stopped reason,
 * and any other action, including null, gives null. notificationParams bundles the channel and
 * notification text into one low-importance, ongoing value.
 */
package com.galvivo.audio

object SimulAudioFgsContract {
  const val CHANNEL_ID = "simul_audio_recording"
  const val CHANNEL_NAME = "同传录音"
  const val NOTIFICATION_TITLE = "Luna翻译正在同传录音"
  const val STOP_ACTION_LABEL = "停止"
  const val NOTIFICATION_ID = 5603
  const val ACTION_START = "com.galvivo.audio.action.FGS_START"
  const val ACTION_STOP = "com.galvivo.audio.action.FGS_STOP"
  const val REASON_FOREGROUND_UNAVAILABLE = "foreground_service_unavailable"
  const val REASON_STOPPED_BY_USER = "stopped_by_user"
  const val REASON_STOPPED_TASK_REMOVED = "stopped_task_removed"

  fun shouldStartForegroundService(permitted: Boolean, available: Boolean): Boolean =
    permitted && available

  fun stopReasonForAction(action: String?): String? =
    if (action == ACTION_STOP) REASON_STOPPED_BY_USER else null

  fun notificationParams() = NotificationParams(
    channelId = CHANNEL_ID,
    channelName = CHANNEL_NAME,
    lowImportance = true,
    ongoing = true,
    title = NOTIFICATION_TITLE,
    stopActionLabel = STOP_ACTION_LABEL
  )

  data class NotificationParams(
    val channelId: String,
    val channelName: String,
    val lowImportance: Boolean,
    val ongoing: Boolean,
    val title: String,
    val stopActionLabel: String
  )
}
