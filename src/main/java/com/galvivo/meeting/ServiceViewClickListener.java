package com.galvivo.meeting;

import android.view.View;

/**
 * Stateless: every click calls the playback handler, whatever the view.
 */
public final class ServiceViewClickListener implements View.OnClickListener {
  @Override
  public void onClick(View view) {
    MeetingBackgroundService.onPlaybackClick(view);
  }
}
