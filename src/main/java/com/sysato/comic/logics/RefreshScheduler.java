/*
 * Schedules a wake-up broadcast to the app's own package at a stored due time. setNextUpdateTime
 * sets that time twelve hours past now, so it must run before scheduleRefreshAlarm for the alarm
 * to land in the future.
 */
package com.sysato.comic.logics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sysato.comic.service.ComicService;
import com.bravovio.util.PrefsUtil;

public class RefreshScheduler {
    private static final String INTENT_REFRESH_DATA_RECEIVER = "com.book.fiction.intent_refresh_data_receiver";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    // 12 hours
    private static final long REFRESH_FREQUENCY = 43200000L;

    public static void scheduleRefreshAlarm(Context context) {
        // Request code 0, the same action and the same flag yield an equal PendingIntent on each
        // call, so cancel removes an earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, new Intent(INTENT_REFRESH_DATA_RECEIVER).setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // With nothing stored the default is -1, a time already past, so AlarmManager fires the
        // alarm at once.
        long lastTime = PrefsUtil.getLong(KEY_LAST_UPDATE_TIME, -1L);
        alarmManager.set(AlarmManager.RTC_WAKEUP, lastTime, pendingIntent);
    }

    public static void setNextUpdateTime() {
        long nextTime = System.currentTimeMillis() + REFRESH_FREQUENCY;
        PrefsUtil.putLong(KEY_LAST_UPDATE_TIME, nextTime);
    }

    public static void startUpdateService(Context context) {
        ComicService.startRefresh(context);
    }
}
