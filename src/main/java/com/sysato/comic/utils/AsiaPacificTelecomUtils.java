/*
 * Binds the device's SIM to an account using its subscriber IMSI. bind reads the IMSI only with
 * phone-state permission and, in the comic flavor, sends it to the binding endpoint when it
 * carries the operator prefix. A token in the reply is used only while nobody is logged in. Saving
 * the token leads to a profile fetch, and that reply refreshes login state, stores the profile,
 * reloads user data, resets both caches and starts sync.
 */
package com.sysato.comic.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.sysato.comic.audio.util.LogUtils;
import com.sysato.comic.consts.LoginType;
import com.sysato.comic.logics.AccountCache;
import com.sysato.comic.logics.SessionCache;
import com.sysato.comic.logics.UserDataLoader;
import com.sysato.comic.logics.UserPreferences;
import com.sysato.comic.logics.api.UserApi;
import com.sysato.comic.logics.sync.SyncManager;
import com.sysato.comic.models.AccountManager;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserProfileResult;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestCallback;
import com.bravovio.web.RequestExecutor;
import com.bravovio.web.RequestResult;

public class AsiaPacificTelecomUtils {

    private static final String tag = LogUtils.makeTag("AsiaPacificTelecomUtils");

    /**
     * Local app-type codes returned by getAppType; only COMIC_APP leads to a binding request.
     */
    private static final int COMIC_APP = 0;
    private static final int BOOK_APP = 1;

    /**
     * Returns null when READ_PHONE_STATE is not granted or no TelephonyManager is available, so
     * callers must handle null.
     */
    @SuppressLint("HardwareIds")
    private static String getImsi(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return tm != null ? tm.getSubscriberId() : null;
    }

    /**
     * A null or empty IMSI ends the call with nothing done, and in the book flavor the call only
     * logs.
     */
    public static void bind(Context context) {
        String imsi = getImsi(context);
        LogUtils.d(tag, "bind: imsi = " + imsi);
        if (!TextUtils.isEmpty(imsi)) {
            switch (getAppType()) {
                case COMIC_APP:
                    LogUtils.d(tag, "bind: COMIC_APP");
                    // Only subscribers of Asia Pacific Telecom (MCC 466, MNC 05)
                    if (imsi.startsWith("46605")) {
                        requestBinding(context, imsi);
                    }
                    break;
                case BOOK_APP:
                    LogUtils.d(tag, "bind: BOOK_APP");
                    break;
                default:
                    LogUtils.d(tag, "bind: default");
                    break;
            }
        }
    }

    /**
     * Sends the IMSI as a query parameter and lets RequestExecutor parse the reply into
     * BindAsiaPacificTResult for the callback.
     */
    private static void requestBinding(final Context context, String imsi) {
        HttpRequest req = HttpRequest.create("https://api.comic.example/api/users/bindAsiaPacificTelecom");
        req.addQuery("imsi", imsi);

        RequestExecutor.execute(req, BindAsiaPacificTResult.class, new RequestCallback() {
            @Override
            public void onResult(RequestResult response) {
                LogUtils.d(tag, "bind: success");
                // If someone logged in meanwhile, the reply is ignored so the current session's
                // token is not overwritten.
                if (AccountManager.isLoggedIn()) {
                    return;
                }
                if (response != null && response.data != null) {
                    BindAsiaPacificTResult data = (BindAsiaPacificTResult) response.data;

                    // Both a success flag and a non-empty token are required; any other reply
                    // leaves the device logged out.
                    if (data.isSuccess() && !TextUtils.isEmpty(data.token)) {
                        AccountManager.getInstance().saveToken(context, data.token);
                        // Runs after saveToken and before the profile request, so that request
                        // goes out only once the new token is stored.
                        UserApi.reset();
                        fetchUserProfile(context);
                    }
                }
            }
        });
    }

    private static void fetchUserProfile(final Context context) {
        LogUtils.d(tag, "bind: getUserProfile");
        // A null response or null data leaves all of the state below untouched.
        UserApi.getUserProfile(UserPreferences.getLoginType(context), "", new RequestCallback() {
            @Override
            public void onResult(RequestResult response) {
                if (response != null && response.data != null) {
                    LogUtils.d(tag, "bind: getUserProfile success");
                    UserProfileResult.UserProfileData data = ((UserProfileResult) response.data).data;
                    AccountManager.getInstance().refreshLoginState(context);
                    UserPreferences.saveUserProfile(context, data);
                    UserDataLoader.load(context.getApplicationContext());
                    AccountCache.reset();
                    SessionCache.reset();
                    SyncManager.start(context);

                    // Only a guest login is upgraded to BOUND; any other stored login type is
                    // kept.
                    if (UserPreferences.getLoginType(context) == LoginType.GUEST) {
                        UserPreferences.setLoginType(context, LoginType.BOUND);
                    }
                }
            }
        });
    }

    /**
     * Maps the reply's JSON "data" field onto token; the success check used by requestBinding
     * comes from PostResult.
     */
    @JSONType
    public static class BindAsiaPacificTResult extends PostResult {

        @JSONField(name = "data")
        public String token;
    }

    /**
     * Picks BOOK_APP for the book flavor and COMIC_APP for every other build.
     */
    private static int getAppType() {
        return AppFlavor.isBookApp() ? BOOK_APP : COMIC_APP;
    }
}
