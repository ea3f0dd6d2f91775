/*
 * Runs a background refresh of favorites as a foreground service, stopping itself once every
 * refresh it started has reported back. startRefresh sends the refresh action, and each delivery
 * of it in onStartCommand adds one to a shared counter, records the next update time, asks
 * FavoriteManager to request favorite ids through the default EventBus, and schedules the next
 * alarm. The outcome comes back on that bus as a FavoriteUpdateResult or a RequestError, and
 * either one subtracts one from the counter. The service registers with the bus in onCreate and
 * unregisters in onDestroy, so it only hears these events while it exists.
 */
package com.sysato.comic.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.config.ErrorCodes;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.RefreshScheduler;
import com.sysato.comic.models.FavoriteUpdateResult;
import com.bravovio.util.ForegroundServiceHelper;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.RequestError;

import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ComicService extends Service {

    private static final String TAG = ComicLog.buildTag("ComicService");
    private static final String INTENT_REFRESH_DATA = "com.book.fiction.intent_refresh_data";
    /**
     * Static, so the count outlives any one service instance; it counts refreshes started but not
     * yet finished, and every change to it happens under taskLock.
     */
    private static int taskNum = 0;
    private static ReentrantLock taskLock = new ReentrantLock();

    private void startTask(int num) {
        taskLock.lock();
        taskNum += num;
        taskLock.unlock();
        ComicLog.logSilent(TAG, "startTask: mTaskNum = " + taskNum);
    }

    /**
     * stopSelf runs only when the count reaches exactly zero: two refreshes in flight give 2, the
     * first result brings it to 1, and the second brings it to 0 and stops the service.
     */
    private void stopTask() {
        taskLock.lock();
        taskNum--;
        if (taskNum == 0) {
            stopSelf();
        }
        taskLock.unlock();
        ComicLog.logSilent(TAG, "stopTask: mTaskNum = " + taskNum);
    }

    public static void startRefresh(Context context) {
        Intent intent = new Intent(context, ComicService.class);
        // From Lollipop on, the package is set on the intent so it is delivered only inside this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setPackage(context.getPackageName());
        }
        intent.setAction(INTENT_REFRESH_DATA);
        ForegroundServiceHelper.startForegroundService(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ComicLog.logSilent(TAG, "onCreate: ");
        // The notification is posted at creation because the service is started through
        // startForegroundService.
        ForegroundServiceHelper.startForegroundNotification(this);
        EventBus eventBus = EventBus.getDefault();
        if (eventBus != null) {
            eventBus.register(this);
        }
        PrefsUtil.init(this);
    }

    @Override
    public void onDestroy() {
        ComicLog.logSilent(TAG, "onDestroy: ");
        super.onDestroy();
        EventBus eventBus = EventBus.getDefault();
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onFavoriteUpdateEvent(FavoriteUpdateResult result) {
        ComicLog.logSilent(TAG, "onFavoriteUpdateEvent: ");
        FavoriteManager.notifyFavoriteUpdates(result);
        stopTask();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onRequestError(RequestError requestError) {
        // Only errors carrying the favorite-update code end a task; errors from other requests
        // leave the counter unchanged.
        if (ErrorCodes.FAVORITE_UPDATE == requestError.code) {
            ComicLog.logSilent(TAG, "onRequestError: ");
            stopTask();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && INTENT_REFRESH_DATA.equals(intent.getAction())) {
            startTask(1);
            RefreshScheduler.setNextUpdateTime();
            // A false return means the request did not go out, so the task is ended here instead
            // of waiting for a bus event.
            if (!FavoriteManager.requestFavoriteIds(getApplicationContext(), EventBus.getDefault())) {
                stopTask();
            }
            RefreshScheduler.scheduleRefreshAlarm(getApplicationContext());
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again, which runs the refresh once more.
        return START_REDELIVER_INTENT;
    }
}
