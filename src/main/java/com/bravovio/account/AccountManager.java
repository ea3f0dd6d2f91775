/*
 * Shares a signed-in account between apps on the same device through a singleton that holds a set
 * of AccountStore back ends. save() wraps the given values in a QxAccount and writes it to every
 * store. sync() and AuthorizeTask load accounts from the stores into AuthorizationManager, and
 * logout() clears every store and then the cache. authorize() registers the listener and opens
 * QxAuthorizeActivity with the returned id. When nothing is cached, it first loads the accounts
 * through a background task, which calls onFailure if no account is found.
 */
package com.bravovio.account;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

import com.bravovio.account.model.ApiUsersAuthorizationResult;
import com.bravovio.account.util.ListUtils;

import java.util.List;

/**
 * 帐号授权管理器：在同一设备的多个应用之间共享登录帐号
 */

public class AccountManager {

    private static volatile AccountManager instance;
    /**
     * Fixed at construction; every save and clear walks all entries in array order, and loads pass
     * the whole array to AuthorizationManager.
     */
    private AccountStore[] stores;

    private AccountManager() {

        // Below Android M (API 23) a preferences store is added between the provider and file
        // stores; from M on only the provider and file stores are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            stores = new AccountStore[3];
            stores[0] = new ProviderAccountStore();
            stores[1] = new PreferencesAccountStore();
            stores[2] = new FileAccountStore();
        } else {
            stores = new AccountStore[2];
            stores[0] = new ProviderAccountStore();
            stores[1] = new FileAccountStore();
        }

    }

    public static void authorize(Context context, AuthorizeListener listener) {
        getInstance().startAuthorization(context, 0, listener);
    }

    /**
     * Mode 0 opens QxAuthorizeActivity and mode 1 opens QxTvAuthorizeActivity; authorize() always
     * passes 0.
     */
    private void startAuthorization(Context context, int mode, AuthorizeListener listener) {

        if (!AuthorizationManager.hasCachedApps()) {
            TaskRunner.execute("authorize_tag", new AuthorizeTask(context, mode, listener));
        } else {
            Intent intent = null;
            // The registered id travels as "extra_listener_id", which the account fragments read
            // back to report the result.
            int id = AuthorizationManager.registerCallback(listener);
            switch (mode) {
                case 0:
                    intent = new Intent(context, QxAuthorizeActivity.class);
                    intent.putExtra("extra_listener_id", id);
                    break;
                case 1:
                    intent = new Intent(context, QxTvAuthorizeActivity.class);
                    intent.putExtra("extra_listener_id", id);
                    break;
                default:
                    break;
            }

            context.startActivity(intent);
        }

    }

    public static void logout(Context context) {
        getInstance().clearAll(context);
    }

    private void clearAll(Context context) {
        for (AccountStore store : stores) {
            store.clearAccounts(context);
        }
        AuthorizationManager.clearCache();
    }

    private static AccountManager getInstance() {
        // Double-checked locking on the volatile field ensures only one instance is built even if
        // threads race.
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    public static void sync(Context context) {
        getInstance().syncStores(context);
    }

    private void syncStores(Context context) {
        AuthorizationManager.loadApps(context, stores);
    }

    private void saveToStores(Context context, QxAccount account) {
        for (AccountStore store : stores) {
            store.saveAccount(context, account);
        }
    }

    public static void save(Context context, String userId, String nickname, String imageUrl, String token) {
        // userId becomes the account's accountId; the constructor takes id, nickname, image URL,
        // token in that order.
        getInstance().saveToStores(context, new QxAccount(userId, nickname, imageUrl, token));
    }

    private class AuthorizeTask extends BackgroundTask {

        private Context context;
        private int mode;
        private AuthorizeListener listener;
        final Handler handler;
        private final LoadingDialog dialog;

        /**
         * The constructor shows the loading dialog right away, so the task has to be built on the
         * main thread.
         */
        private AuthorizeTask(Context context, int mode, AuthorizeListener listener) {
            this.context = context;
            this.listener = listener;
            this.mode = mode;
            // Bound to the main looper so that onFailure and the dialog dismissal are posted to
            // the UI thread.
            handler = new Handler(Looper.getMainLooper());
            dialog = new LoadingDialog(context);
            dialog.setMessage(context.getResources().getString(AccountStrings.loading));
            dialog.setCancelable(false);
            dialog.show();
        }


        @Override
        protected void doInBackground() {

            // An empty or null result means no app on the device has shared an account, which
            // leads to onFailure instead of an activity.
            List<QxAccount> accounts = AuthorizationManager.loadApps(context, stores);

            if (!ListUtils.isNullOrEmpty(accounts)) {
                int id = AuthorizationManager.registerCallback(listener);
                switch (mode) {
                    case 0:
                        Intent intent = new Intent(context, QxAuthorizeActivity.class);
                        intent.putExtra("extra_listener_id", id);
                        context.startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(context, QxTvAuthorizeActivity.class);
                        intent.putExtra("extra_listener_id", id);
                        context.startActivity(intent);
                        break;
                    default:
                        break;
                }
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onFailure();
                    }
                });
            }

            // Posted after either branch so the loading dialog always closes; an
            // IllegalArgumentException from dismiss is swallowed.
            handler.post(new Runnable() {
                public void run() {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }

                }
            });

        }
    }

    public interface AuthorizeListener {

        void onSuccess(ApiUsersAuthorizationResult.AccountInfo info);

        void onFailure();

        void onCancel();

    }
}
