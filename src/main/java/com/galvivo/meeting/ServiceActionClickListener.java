/*
 * Click listener that routes a tap to the service by action: 1 and 2 both call restore, while 0
 * and any other value call onMicClick.
 */
package com.galvivo.meeting;

import android.view.View;

public final class ServiceActionClickListener implements View.OnClickListener {
  public final int action;
  public final MeetingBackgroundService service;

  public ServiceActionClickListener(MeetingBackgroundService service, int action) {
    this.action = action;
    this.service = service;
  }

  @Override
  public void onClick(View view) {
    switch (action) {
      case 0:
        service.onMicClick();
        break;
      case 1:
        service.restore();
        break;
      case 2:
        service.restore();
        break;
      default:
        service.onMicClick();
        break;
    }
  }
}
