/*
 * Broadcast receiver that dispatches on the intent action. Boot, unlock, ringer-mode and a custom
 * refresh action start a refresh through ComicService. A push-message action reports the push,
 * then opens its URL in the current ComicBaseActivity or launches WelcomeActivity with the push
 * extras when there is none. A favourite-update action opens either the favourites bookcase or the
 * welcome screen. An exported action either relays its URL as a new broadcast or starts
 * WelcomeActivity, and sets the pushUrlHandled flag to match.
 */
package com.sysato.comic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sysato.comic.activity.BookCaseActivity;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.WelcomeActivity;
import com.sysato.comic.logics.PushReporter;
import com.sysato.comic.service.ComicService;

public class ComicReceiver extends BroadcastReceiver {

    /**
     * Returns true for the four refresh-only actions, and a null action matches none because
     * equals is called on the constants.
     */
    private boolean isRefreshAction(String action) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return true;
        }
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            return true;
        }
        if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
            return true;
        }
        if ("com.book.fiction.intent_refresh_data_receiver".equals(action)) return true;
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (isRefreshAction(action)) {
            ComicService.startRefresh(context);
        } else if ("com.book.fiction.intent.action.push_message".equals(action)) {
            Bundle extras = intent.getExtras();
            // A push intent without extras is ignored entirely, with no report and no navigation.
            if (null != extras) {
                String url = extras.getString("push_message_url");
                String type = extras.getString("push_message_type");
                String id = extras.getString("push_message_id");

                // A missing or empty type becomes "general" before it is reported and forwarded,
                // while id and url may still be null.
                if (TextUtils.isEmpty(type))
                    type = "general";

                PushReporter.sendPushReport(context, type, id, url);

                // When a current ComicBaseActivity exists it handles the URL in place. Otherwise
                // WelcomeActivity is started with the same three extras, and
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity.
                ComicBaseActivity baseActivity = ComicBaseActivity.getCurrentInstance();
                if (null != baseActivity) {
                    baseActivity.handleUrl(url);
                } else {
                    Intent resolveIntent = new Intent(context, WelcomeActivity.class);
                    resolveIntent.putExtra("push_message_url", url);
                    resolveIntent.putExtra("push_message_type", type);
                    resolveIntent.putExtra("push_message_id", id);
                    resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(resolveIntent);
                }
            }
        } else if ("com.book.fiction.intent_update_favorite_receiver".equals(action)) {
            ComicBaseActivity baseActivity = ComicBaseActivity.getCurrentInstance();
            // The tag falls back to -1 when absent and is forwarded only on the WelcomeActivity
            // path.
            int tag = intent.getIntExtra("favorite_comic_notify_tag", -1);

            Intent resolveIntent = new Intent();
            if (baseActivity != null) {
                resolveIntent.setClass(context, BookCaseActivity.class);
                resolveIntent.putExtra("type", BookCaseActivity.TYPE_FAVORITE);
                // With a current activity the bookcase opens in favourite mode, and CLEAR_TASK
                // replaces the existing task stack.
                resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                resolveIntent.setClass(context, WelcomeActivity.class);
                resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                resolveIntent.putExtra("favorite_comic_notify_tag", tag);
            }
            context.startActivity(resolveIntent);
        } else if ("com.book.fiction.intent_exported_action_receiver".equals(action)) {
            String url = intent.getStringExtra("push_message_url");
            // Exported broadcasts without a URL are dropped before any flag changes.
            if (TextUtils.isEmpty(url)) return;

            ComicBaseActivity baseActivity = ComicBaseActivity.getCurrentInstance();
            Intent resolveIntent = new Intent();
            // The flag is reset first, so it ends false on the relay path and true when
            // WelcomeActivity is launched.
            ComicBaseActivity.setPushUrlHandled(false);
            if (null != baseActivity) {
                ComicBaseActivity.setPushUrlHandled(false);
                resolveIntent.putExtra("push_message_url", url);
                // The relay is an implicit broadcast carrying only the URL under the respond
                // action.
                resolveIntent.setAction("com.book.fiction.intent_respond_action_receiver");
                context.sendBroadcast(resolveIntent);
            } else {
                resolveIntent.setClass(context, WelcomeActivity.class);
                resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComicBaseActivity.setPushUrlHandled(true);
                resolveIntent.putExtra("push_message_url", url);
                context.startActivity(resolveIntent);
            }
        }
    }

}
