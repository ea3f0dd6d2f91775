/*
 * Base for ad views tied to one slot id: it holds the listener that close reports to, the view a
 * subclass sets, and lifecycle hooks that do nothing until overridden.
 */
package com.bravovio.ad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public abstract class BaseAdView2 {

    protected AdListener2 listener;
    protected final int slotId;
    protected View view;

    protected BaseAdView2(int slotId, AdListener2 listener) {
        this.slotId = slotId;
        this.listener = listener;
    }

    /**
     * Bundle readers that return the default, or null, when no arguments were given.
     */
    protected static boolean getBooleanArg(Bundle args, String key, boolean def) {
        return args == null ? def : args.getBoolean(key, def);
    }

    protected static int getIntArg(Bundle args, String key, int def) {
        return args == null ? def : args.getInt(key, def);
    }

    protected static String getStringArg(Bundle args, String key) {
        return args == null ? null : args.getString(key);
    }

    protected void bindLayout(FrameLayout layout, Object extra) {}

    protected Object getExtra() {
        return null;
    }

    /**
     * Reports a close for this slot with false; after detach nothing is reported.
     */
    public void close() {
        if (listener != null) {
            listener.onAdClosed(slotId, false);
        }
    }

    public final View getView() {
        return view;
    }

    public boolean isLoaded() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {

    }

    public void onCreate(Bundle savedState) {
    }

    public boolean show() {
        return false;
    }

    public void onPause() {
    }

    /**
     * Drops the listener so later callbacks from this view go nowhere.
     */
    public void detach() {
        listener = null;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    public void onDestroy() {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
