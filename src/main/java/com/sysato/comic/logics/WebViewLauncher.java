package com.sysato.comic.logics;

import android.app.Activity;
import android.content.Intent;

import com.book.fiction.R;
import com.sysato.comic.apps.WebViewActivity;

/**
 * Opens a page of the app's web site in WebViewActivity (extra "web_view_url"), with the same
 * slide transition as the other screens.
 */
public class WebViewLauncher {

    public static void openWebView(Activity activity, String url) {
        Intent intent = new Intent();
        intent.setClass(activity, WebViewActivity.class);
        intent.putExtra("web_view_url", url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
}
