/*
 * Supplies the module bridge with login state from the user session. A login request records the
 * caller's finish listener and, when no access token exists, opens a login UI. The app-key and
 * token getters both return the session's access token, and the user id is read from preferences
 * through the constructor's context.
 */
package com.sysato.comic.logics;

import android.content.Context;
import android.content.Intent;

import app.bootstrap.ModuleBridge;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.LoginActivity;
import com.sysato.comic.models.UserSession;

public class AccountSession implements ModuleBridge.LoginProvider {
    private Context context;
    private ModuleBridge.OnFinishListener listener;

    public AccountSession(Context context) {
        this.context = context;
    }

    @Override
    public ModuleBridge.OnFinishListener onFinished() {
        return listener;
    }

    @Override
    public void requestLogin(Context context, ModuleBridge.OnFinishListener listener) {
        this.listener = listener;
        // When a token is already present nothing is shown, but the listener is still stored and
        // returned by onFinished.
        if (!UserSession.hasAccessToken()) {
            if (context instanceof ComicBaseActivity) {
                ((ComicBaseActivity) context).showFastLoginDialog();
            } else {
                context.startActivity(new Intent(context, LoginActivity.class));
            }
        }
    }

    @Override
    public String getAppKey() {
        return UserSession.getInstance().accessToken;
    }

    @Override
    public String getToken() {
        return UserSession.getInstance().accessToken;
    }

    @Override
    public String getUserId() {
        return String.valueOf(PrefsHelper.getUserId(context));
    }
}
