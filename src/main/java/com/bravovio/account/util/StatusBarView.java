/*
 * Marker View subclass that StatusBarUtils checks with instanceof to find its own status bar
 * backing view.
 */
package com.bravovio.account.util;

import android.content.Context;
import android.view.View;

class StatusBarView extends View {

  public StatusBarView(Context context) {
    super(context);
  }
}
