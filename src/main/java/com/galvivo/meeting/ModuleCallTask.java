/*
 * Runnable that hands a promise to one of three module methods picked by action: 0 enables the
 * overlay, 1 stops, and any other value opens overlay settings.
 */
package com.galvivo.meeting;

import com.facebook.react.bridge.Promise;

public final class ModuleCallTask implements Runnable {
  public final int action;
  public final MeetingBackgroundModule module;
  public final Promise promise;

  /**
   * Sets action to 1, so run calls stopOnUi.
   */
  public ModuleCallTask(Promise promise, MeetingBackgroundModule module) {
    this.action = 1;
    this.module = module;
    this.promise = promise;
  }

  public ModuleCallTask(Promise promise, MeetingBackgroundModule module, int action) {
    this.action = action;
    this.promise = promise;
    this.module = module;
  }

  @Override
  public void run() {
    switch (action) {
      case 0:
        module.enableOverlayOnUi(promise);
        break;
      case 1:
        module.stopOnUi(promise);
        break;
      default:
        module.openOverlaySettingsOnUi(promise);
        break;
    }
  }
}
