/*
 * Trampoline that turns an incoming data URI into an explicit broadcast to ComicReceiver in this
 * package, then closes at once. The broadcast carries the URI string and the current time. It
 * shows only a blank view and finishes on every path, including a missing intent or data.
 */
package com.sysato.comic.apps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class ActionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            finish();
            return;
        }

        String url = uri.toString();
        // An empty URI string sends nothing, but the activity still finishes.
        if (!TextUtils.isEmpty(url)) {
            Intent it = new Intent("com.book.fiction.intent_exported_action_receiver");
            it.setComponent(new ComponentName(getPackageName(),"com.sysato.comic.receiver.ComicReceiver"));
            it.putExtra("timestap", System.currentTimeMillis());
            it.putExtra("push_message_url",url);
            sendBroadcast(it);
        }

        finish();
    }
}
