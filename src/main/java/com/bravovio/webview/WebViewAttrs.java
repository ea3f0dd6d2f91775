/*
 * Holds a zero-valued NONE constant and WEBVIEW_ATTRS, a one-element int array.
 */
package com.bravovio.webview;

public final class WebViewAttrs {

    public static final int NONE = 0;

    public static final int[] WEBVIEW_ATTRS = {
            2130969293
    };
}
