package com.sysato.comic.layouts.dialog;

import android.app.Dialog;
import android.content.Context;

import com.book.fiction.R;

/**
 * A borderless dialog on a transparent window that shows whatever content view it is given, such
 * as HomeActivity's promotion image. The dialog fragments pass their own style.
 */
public class ContentDialog extends Dialog {

    public ContentDialog(Context context) {
        super(context, R.style.KanKanDialog);
    }

    public ContentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
