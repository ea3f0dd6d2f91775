package com.bravovio.webview;

import com.book.fiction.R;

/**
 * The strings QxWebView shows. close_confirm takes the page title.
 */
final class StringRes2 {
    static final int choose_file = R.string.webview_choose_file;
    static final int close_confirm = R.string.webview_close_confirm;
    static final int ok = R.string.ok;
    static final int cancel = R.string.cancel;
    static final int ssl_error = R.string.ssl_error_msg;
    static final int share = R.string.share_to;
}
