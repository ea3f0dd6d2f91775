/*
 * Base for account back ends: subclasses supply raw read, write and clear of one encrypted string
 * keyed by package, and the final methods add the JSON conversion and the encryption through
 * AuthorizationManager.
 */
package com.bravovio.account;

import android.content.Context;
import android.text.TextUtils;

import com.bravovio.account.util.MetaDataUtils;

abstract class AccountStore {

    protected abstract void clearAccounts(Context context);

    protected abstract String readValue(Context context, String packageName);

    protected abstract void writeValue(Context context, String accountJson);

    /**
     * Load account from store, decrypt and convert to QxAccount
     */
    final QxAccount loadAccount(Context context, String appPackage) {

        // readValue may return null or empty; an empty decrypted value yields null, and fromJson
        // also returns null for malformed JSON.
        String encrypted = readValue(context, appPackage);
        String json = AuthorizationManager.decrypt(encrypted);
        if (!TextUtils.isEmpty(json)) {
            return QxAccount.fromJson(json);
        } else {
            return null;
        }

    }

    /**
     * Encrypt account and save json to specified store
     */
    final void saveAccount(Context context, QxAccount account) {

        // Accounts without a token are never written.
        if (TextUtils.isEmpty(account.token)) {
            return;
        }

        // Manifest meta-data overrides the priority only when it is 1 to 9; for example 5 sets it,
        // while 0 or 10 keeps the account's own value. The passed account is modified, so later
        // stores in the loop see the new priority.
        int priority = MetaDataUtils.getInt(context, "com.bravovio.account.priority");
        if (priority > 0 && priority < 10) {
            account.priority = priority;
        }

        writeValue(context, AuthorizationManager.encrypt(QxAccount.toJson(account)));

    }

}
