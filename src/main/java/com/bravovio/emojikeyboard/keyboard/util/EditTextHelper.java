package com.bravovio.emojikeyboard.keyboard.util;

import android.graphics.Paint;
import android.widget.EditText;

/**
 * Sizes for emoticons shown inside an EditText.
 */
public class EditTextHelper {

    /**
     * The height of one line of the field's current font, so an emoticon span is as tall as the
     * text around it.
     */
    public static int getEmoticonSize(EditText editText) {
        Paint.FontMetricsInt metrics = editText.getPaint().getFontMetricsInt();
        return metrics.descent - metrics.ascent;
    }
}
