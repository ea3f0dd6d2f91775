/*
 * Application class that sets up the app's libraries and session when the process starts, and
 * holds process-wide static flags. onCreate initialises the parent SDK and restores the saved user
 * session, passing its access token to SdkConfig. It then starts the download, domain, push, image
 * cache, link routing, logging and ad modules, and finally observes the process lifecycle. Network
 * changes repeat HamiPassManager authentication and send an action_notify_network_change
 * broadcast. releaseResources tears down the caller's task and the module caches, and puts the
 * static flags back to their launch values.
 */
package com.sysato.comic.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.appsflyer.AppsFlyerLib;
import com.book.fiction.R;
import com.facebook.stetho.Stetho;
import com.sysato.comic.db.VideoDataProvider;
import com.sysato.comic.logics.AccountSession;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.PicturesCacheUtils;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.UrlActionHandler;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.logics.push.PushMessageManager;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.page.PageTracker;
import com.sysato.comic.page.lifecycle.ProcessLifecycleObserver;
import com.bravovio.ad.AdStore;
import com.bravovio.script.ScriptUtils;
import com.bravovio.util.DeviceIdStore;
import com.bravovio.util.PrefsUtil;

import app.theme.WindowHelper;
import app.config.AppConfig;
import app.download.DownloadHelper;
import app.player.util.PlayerPrefs;
import app.comic.purchase.EpisodePurchase;
import app.selection.GoodCommentUtils;
import app.selection.DomainConfig;
import app.selection.WebLinesLoader;
import app.bootstrap.ModuleBridge;
import app.context.SdkApplication;
import app.context.SdkConfig;
import app.context2.AppContext;
import app.hamipass.core.HamiPassManager;
import app.melsano.MelsaNo;

public class ComicApps extends SdkApplication {
    public static final String CLASS_NAME = ComicApps.class.getCanonicalName();
    /**
     * These flags live for the whole process; resetStaticState restores exactly these starting
     * values.
     */
    public static boolean isInitialized = false;
    public static boolean needRefresh;
    public static boolean networkChanged;
    public static boolean isFirstLaunch = true;
    public static boolean isDebugMode = false;
    public static boolean isAdEnabled = true;
    public static long appStartTime;

    private ProcessLifecycleObserver processObserver;

    /**
     * Finishes the activities in the caller's task affinity, clears the module, data and purchase
     * caches and ends the tracking session. It then resets the static flags, so a later start in
     * the same process sees launch defaults.
     */
    public static void releaseResources(Activity activity) {
        DownloadHelper.resumeAllDownloads(activity);
        androidx.core.app.ActivityCompat.finishAffinity(activity);
        ModuleBridge.clear();
        AppDataCache.clearCache();
        EpisodePurchase.clearAll();
        PageTracker.getInstance(activity).endSession();
        resetStaticState();
    }

    private static void resetStaticState() {
        isInitialized = false;
        needRefresh = false;
        networkChanged = false;
        isFirstLaunch = true;
        isDebugMode = false;
        isAdEnabled = true;
        appStartTime = 0;
    }

    private void sendNetworkChangeBroadcast(Context context) {
        Intent intent = new Intent("action_notify_network_change");
        context.sendBroadcast(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Registers the application with AppContext as soon as the base context exists, before
        // onCreate runs.
        AppContext.attachApplication(this);
        androidx.multidex.MultiDex.install(this);
    }

    @Override
    protected void onNetworkChanged(boolean available, boolean mobile, String networkId) {
        super.onNetworkChanged(available, mobile, networkId);
        networkChanged = false;
        HamiPassManager.authenticate(this);
        sendNetworkChangeBroadcast(this);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate() {
        // super.init runs here in place of super.onCreate, and the MissingSuperCall lint warning
        // is suppressed for it.
        super.init(null, "comic");
        SdkConfig.setUdid(DeviceIdStore.getInstance(
                getApplicationContext()).getUid());

        Stetho.initializeWithDefaults(this);

        String appsFlyerKey = getResources().getString(R.string.appsflyer_key);
        AppsFlyerLib.getInstance().init(appsFlyerKey, null,getApplicationContext());
        AppsFlyerLib.getInstance().start(this);

        VideoDataProvider.init(this);

        PlayerPrefs.tipsShown = PlayerPrefs.shouldShowTips(this);

        // The stored session loads before the domain, download and push setup below, so a saved
        // token reaches SdkConfig first. An empty token leaves SdkConfig untouched.
        UserSession userSession = UserSession.getInstance();
        userSession.loadFromPreferences(this);
        if (!TextUtils.isEmpty(userSession.accessToken)) {
            SdkConfig.setAccessToken(userSession.accessToken);
        }
        ScriptUtils.configure(true, true);
        FavoriteManager.migrateDownloadsToFavorites();
        DownloadHelper.init(this);
        DomainConfig.loadDomain();
        WebLinesLoader.loadWebLines(this);
        PrefsUtil.init(this);
        GoodCommentUtils.init(this);
        PicturesCacheUtils.initFresco(this);
        MelsaNo.registerHandler(new UrlActionHandler());
        MelsaNo.addBlockedScheme("truecolor.manga");
        // Registers UriRouter (truecolor-kankan and zhanqi-live links) with the login hooks.
        ModuleBridge.init(this, new AccountSession(this));
        HttpApi.registerPushToken();
        // The push message list and id list are restored from preferences into static fields, and
        // expired home dialogs are then pruned.
        PushMessageManager.pushMessages = PrefsHelper.getServePushMessages(this);
        PushMessageManager.pushMessageIds = PrefsHelper.getPushMessageIdList(this);
        PrefsHelper.removeExpiredHomeDialogs(this);

        HamiPassManager.init(this, 2);
        // Authenticates once at startup; onNetworkChanged repeats this call on every network
        // change.
        HamiPassManager.authenticate(this);

        WindowHelper.initApplication(this);
        // Epoch milliseconds at startup; resetStaticState sets it back to 0.
        appStartTime = System.currentTimeMillis();

        com.orhanobut.logger.PrettyFormatStrategy.Builder builder = com.orhanobut.logger.PrettyFormatStrategy.newBuilder();
        builder.showThreadInfo(false);
        builder.tag("comic_");
        com.orhanobut.logger.PrettyFormatStrategy config = builder.build();
        // Log adapter that never logs
        com.orhanobut.logger.Logger.addLogAdapter(new com.orhanobut.logger.AndroidLogAdapter(config) {
            @Override
            public boolean isLoggable(int priority, @Nullable String tag) {
                return false;
            }
        });
        // The ad stores receive their keys and secrets from AppConfig.
        AdStore.initStores(getApplicationContext(),
                AppConfig.getUnlockKey(),
                AppConfig.getTcadComicReadKey(),
                AppConfig.getApiKey(),
                AppConfig.getApiSecret());

        // The observer is kept in a field and added to the process-wide lifecycle, so it follows
        // the whole app moving to foreground and background rather than one activity.
        processObserver = new ProcessLifecycleObserver(this, "-1");
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processObserver);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Every trim level drops the in-memory picture cache, whatever its severity.
        PicturesCacheUtils.clearMemoryCache();
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
