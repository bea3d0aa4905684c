/*
 * Click listener that sends "playback" to the service's shared action listener.
 */
package com.galvivo.meeting;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ServiceViewClickListener implements View.OnClickListener {
  @Override
  public void onClick(View view) {
    Function1<String, Unit> listener = MeetingBackgroundService.Companion.getActionListener();
    // The listener may be unset, and then a tap does nothing.
    if (listener != null) listener.invoke("playback");
  }
}
