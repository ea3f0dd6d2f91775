/*
 * Contract for a callback that receives a KeyEvent and returns a boolean.
 */
package com.bravovio.account.events;

import android.view.KeyEvent;

public interface KeyEventListener {
  boolean onKeyEvent(KeyEvent event);
}
