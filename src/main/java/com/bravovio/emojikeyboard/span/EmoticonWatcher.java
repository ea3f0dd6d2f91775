/*
 * Hook that EmoticonsEditText calls, passing itself, after each text change.
 */
package com.bravovio.emojikeyboard.span;

import android.widget.EditText;

public abstract class EmoticonWatcher {

    public abstract void onTextChanged(EditText editText, CharSequence s, int start, int before, int count);
}
