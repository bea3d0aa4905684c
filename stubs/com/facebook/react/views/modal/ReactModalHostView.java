// Stand-in for React Native's ReactModalHostView: the view behind <Modal>, which shows its content in a Dialog.
package com.facebook.react.views.modal;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

public class ReactModalHostView extends ViewGroup {
  private Dialog dialog;

  public ReactModalHostView(Context context) {
    super(context);
  }

  public Dialog getDialog() {
    return dialog;
  }

  /** Shows the modal's dialog, as the view does when React Native shows the modal. */
  public void showOrUpdate() {
    if (dialog == null) dialog = new Dialog(getContext());
    dialog.show();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {}
}
