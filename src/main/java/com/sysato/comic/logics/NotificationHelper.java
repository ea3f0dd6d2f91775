/*
 * Builds and posts the app's local notifications through NotificationManager: download progress,
 * download result, favorite updates and push messages. Every notification goes through
 * createBuilder, so on Android O and later all of them share one channel. Each kind uses a fixed
 * id, so a new post replaces the previous one of the same kind. The returned id is what callers
 * hand to cancelNotification.
 */
package com.sysato.comic.logics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.image.ImageLoader;

import com.book.fiction.R;
import com.sysato.comic.activity.DownloadActivity;

import java.util.ArrayList;

public class NotificationHelper {
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    private static NotificationCompat.Builder createBuilder(Context context,
                                                            NotificationManager nm) {
        NotificationCompat.Builder builder;
        // Android O and later require a channel. Creating a channel whose id already exists does
        // not change its importance, so calling this on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("com.book.fiction.notification",
                    "manga_notification", NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, "com.book.fiction.notification");
        } else {
            // Before O there are no channels, so the builder takes no channel id.
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    public static int showDownloadProgress(Context ctx, String title, String content, String taskName, int process) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = createBuilder(ctx, nm);
        // Before Lollipop the full app icon is used. Later versions use the dedicated notification
        // drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.app_icon);
        } else {
            builder.setSmallIcon(R.drawable.notify_download_icon);
        }
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSubText(taskName);
        builder.setWhen(System.currentTimeMillis());
        // process is read as a percentage out of 100. For example, 45 fills 45 percent, and the
        // bar is never indeterminate.
        builder.setProgress(100, process, false);
        Notification notification = builder.build();
        // The ongoing flag keeps the progress notification from being swiped away. The caller must
        // cancel it with the returned id.
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
        // A fixed id makes each progress update replace the previous notification instead of
        // stacking new ones.
        int notificationId = 1002;
        nm.notify(notificationId, notification);
        return notificationId;
    }

    public static int showDownloadResult(Context ctx, String title, String content, String taskName, int penddingType) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = createBuilder(ctx, nm);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.app_icon);
        } else {
            builder.setSmallIcon(R.drawable.notify_download_icon);
        }
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSubText(taskName);
        builder.setWhen(System.currentTimeMillis());

        Intent intent = new Intent(ctx, DownloadActivity.class);
        intent.putExtra("type", 2);
        // Maps penddingType to a tab position: 0 gives 0, 1 gives 1 and 3 gives 2. Any other value
        // adds no position extra.
        switch (penddingType) {
            case 1:
                intent.putExtra("position", 1);
                break;
            case 0:
                intent.putExtra("position", 0);
                break;
            case 3:
                intent.putExtra("position", 2);
                break;
        }
        // FLAG_CANCEL_CURRENT drops the earlier pending intent with request code 0, so the new
        // extras always take effect. FLAG_IMMUTABLE is required for pending intents on Android 12
        // and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = builder.build();
        // Auto-cancel removes the result notification once the user taps it.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = pendingIntent;
        int notificationId = 1003;
        nm.notify(notificationId, notification);
        return notificationId;
    }

    public static int showFavoriteUpdate(Context ctx, String title, String content, ArrayList<String> updList) {
        // Returns -1 without posting when there is nothing to list.
        if (updList == null || updList.size() == 0) {
            return -1;
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = createBuilder(ctx, nm);

        builder.setSmallIcon(R.mipmap.app_icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setWhen(System.currentTimeMillis());

        StringBuilder longContent = new StringBuilder();
        // Every item gets a trailing separator, so "A" and "B" become "A;B;".
        for (String s : updList) {
            longContent.append(s).append(";");
        }
        builder.setSubText(longContent.toString());

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(content);
        for (int i = 0; i < updList.size(); i++) {
            inboxStyle.addLine(updList.get(i));
        }
        builder.setStyle(inboxStyle);

        // This replaces the icon set above on Lollipop and later with the notify_icon drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.app_icon);
        } else {
            builder.setSmallIcon(R.drawable.notify_icon);
        }
        Intent resultIntent = new Intent("com.book.fiction.intent_update_favorite_receiver");
        resultIntent.putExtra("favorite_comic_notify_tag", (int) 0);
        // An explicit component makes the broadcast reach only ComicReceiver in this package.
        resultIntent.setComponent(new ComponentName(ctx.getPackageName(), "com.sysato.comic.receiver.ComicReceiver"));

        // FLAG_UPDATE_CURRENT keeps one pending intent for this action and replaces its extras
        // with the latest ones.
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = builder.build();
        notification.flags = notification.flags
                | Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = resultPendingIntent;
        int notificationId = 1000;
        nm.notify(notificationId, notification);
        return notificationId;
    }

    private static void postPushNotification(Context context, final String messageId, final String messageType,
                                             String title, String content, Bitmap thumb, String linkUrl) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = createBuilder(context, nm);
        // With a bitmap the expanded view shows the picture. Without one the content is shown as
        // long text.
        if (thumb != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(content);
            bigPictureStyle.bigPicture(thumb);
            builder.setStyle(bigPictureStyle);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(content);
            builder.setStyle(bigTextStyle);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.app_icon);
        } else {
            builder.setSmallIcon(R.drawable.notify_icon);
        }
        Intent resultIntent = new Intent("com.book.fiction.intent.action.push_message");
        resultIntent.putExtra("push_message_url", linkUrl);
        resultIntent.putExtra("push_message_id", messageId);
        resultIntent.putExtra("push_message_type", messageType);
        resultIntent.setComponent(new ComponentName(context.getPackageName(), "com.sysato.comic.receiver.ComicReceiver"));

        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent);

        // Cancelling first removes the previous push before the new one is posted, so at most one
        // push notification shows at a time.
        nm.cancel(1499);

        nm.notify(1499, builder.build());
    }

    public static void showPushMessage(Context context, final String messageId, final String messageType,
                                       String title, String content, String thumb, String linkUrl) {
        // A null or empty thumbnail URL posts at once in the big-text style.
        if (TextUtils.isEmpty(thumb)) {
            postPushNotification(context, messageId, messageType, title, content, null, linkUrl);
        } else {
            ImageLoader imageLoader = null;
            imageLoader.loadAsync(thumb, new ImageLoader.ImageCallback() {
                @Override
                public void onLoaded(String s, Bitmap bitmap) {
                    postPushNotification(context, messageId, messageType, title, content, bitmap, linkUrl);
                }
            });
        }
    }
}
