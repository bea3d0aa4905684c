/*
 * Static wrappers that each forward to one Android platform call: notification channels and
 * builders, foreground service start, audio focus, audio track mode, receiver registration, color
 * mode, canvas clip-out and text justification. The channel ids must match in pairs:
 * createNotificationBuilder posts to the channel from createAudioChannel, and
 * setNotificationChannelId names the channel from createNotificationChannel. No method checks the
 * SDK level, so each may run only where its platform call exists.
 */
package com.galvivo.meeting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class MeetingPlatformHelper {
  public static void applyFocusableFlag(TextView view) {
    // FOCUSABLE_AUTO lets the framework decide focusability from whether the view is clickable.
    view.setFocusable(View.FOCUSABLE_AUTO);
  }

  /**
   * The channel must be registered with NotificationManager before a notification built here is
   * posted.
   */
  public static Notification.Builder createNotificationBuilder(MeetingBackgroundService service) {
    return new Notification.Builder(service, "meeting_audio");
  }

  public static void setNotificationChannelId(Notification.Builder builder) {
    builder.setChannelId("notification_id");
  }

  public static NotificationChannel createNotificationChannel() {
    return new NotificationChannel(
      "notification_id",
      "notification_name",
      NotificationManager.IMPORTANCE_LOW
    );
  }

  public static NotificationChannel createAudioChannel() {
    return new NotificationChannel(
      "meeting_audio",
      "\u8bed\u97f3\u4f1a\u8bae",
      NotificationManager.IMPORTANCE_LOW
    );
  }

  public static void startForegroundService(ReactApplicationContext context, Intent serviceIntent) {
    // The started service must call startForeground soon after, as the platform requires.
    context.startForegroundService(serviceIntent);
  }

  public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
    // AUDIOFOCUS_GAIN asks for focus for an unknown duration.
    return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
  }

  public static void requestAudioFocus(AudioManager audioManager, AudioFocusRequest focusRequest) {
    audioManager.requestAudioFocus(focusRequest);
  }

  public static AudioTrack.Builder setPowerSavingMode(AudioTrack.Builder builder) {
    return builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_POWER_SAVING);
  }

  public static void registerFloatingReceiver(
    Service service,
    BroadcastReceiver receiver,
    IntentFilter filter
  ) {
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
    service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  public static void setColorMode(Configuration configuration, int colorMode) {
    configuration.colorMode = colorMode;
  }

  public static void clipOutPath(Canvas canvas, Path path) {
    // Later drawing on the canvas skips this path's area until the clip is restored.
    canvas.clipOutPath(path);
  }

  public static void clipOutRect(Canvas canvas, Rect rect) {
    canvas.clipOutRect(rect);
  }

  public static void resetJustificationMode(TextView view) {
    view.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE);
  }

  public static void setJustificationValue(StaticLayout.Builder builder, int justificationMode) {
    builder.setJustificationMode(justificationMode);
  }
}
