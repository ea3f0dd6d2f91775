/*
 * Lets a Service run in the foreground with a quiet notification on Android O and later, and stops
 * it again. startForegroundService starts the service through ContextCompat; the service then
 * calls startForegroundNotification, which registers a fixed channel and posts a bare notification
 * under id 1. stopForegroundService removes that notification before stopping. Below O no channel
 * or notification is made, so the service runs as an ordinary one.
 */
package com.bravovio.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class ForegroundServiceHelper {

    /**
     * The channel is built with default importance but lowered to minimum before it is registered,
     * so minimum is what applies; vibration is switched off and the pattern is a single zero.
     */
    private static void createNotificationChannel(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("DEFAULT_SERVICE_CHANNEL_ID", "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("channel_description");
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Called by the service after it starts. The channel is registered first because on O and
     * later a notification needs an existing channel. The fixed id 1 means each service using this
     * helper posts under the same notification id.
     */
    public static void startForegroundNotification(Service service) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(service);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "DEFAULT_SERVICE_CHANNEL_ID");
            builder.setPriority(0);
            Notification notification = builder.build();
            service.startForeground(1, notification);
        }
    }

    public static void startForegroundService(Context context, Intent intent) {
        // On O and later this starts the service as a foreground service, which obliges it to call
        // startForeground soon, here through startForegroundNotification.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * stopForeground(true) also removes the notification; below O this helper posted none, so only
     * stopSelf runs.
     */
    public static void stopForegroundService(Service service) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.stopForeground(true);
            service.stopSelf();
        } else {
            service.stopSelf();
        }
    }
}
