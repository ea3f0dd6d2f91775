/*
 * Lists the other installed apps that resolve to an account, caches that list, hides accounts the
 * user removed, routes authorization results to registered listeners, and converts strings to and
 * from encrypted hex. loadApps asks the AccountStore array about each non-system package, merges
 * results by accountId, sorts them and caches the list. removeFromCache writes the account's
 * tokens into a JSON filter in preferences and drops it from that same cached list; isFiltered
 * reads the filter back on later loads. A listener is registered for an id, the authorize
 * activities report through cancelCallback, finishCallback or notifyCallback, and they call
 * removeCallback when destroyed.
 */
package com.bravovio.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.bravovio.account.model.ApiUsersAuthorizationResult;
import com.bravovio.util.PrefsUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/*package*/
class AuthorizationManager {

    /**
     * Pending listeners keyed by the id registerCallback returned; the notify methods only look
     * entries up, so an entry stays until removeCallback deletes it.
     */
    private static final SparseArray<AccountManager.AuthorizeListener> callbacks = new SparseArray<>();
    /**
     * Last id handed out; the first registration gets 1, so the -1 default the activities use for
     * a missing extra never matches a listener.
     */
    private static int requestCounter = 0;
    /**
     * Preference key holding the JSON filter map from accountId to the list of hidden tokens.
     */
    private static String prefKey = "preference_filter_key";
    /**
     * Result of the last loadApps, shared with getCachedApps and removeFromCache; null until
     * loaded and after clearCache.
     */
    private static List<QxAccount> cachedApps;
    /**
     * PBKDF2 salt; encrypt and decrypt derive with the same salt and password, which is what lets
     * decrypt reverse encrypt.
     */
    private static final byte[] salt = new byte[]{
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    /**
     * An account is hidden when the filter stored for its accountId contains its token; with no
     * stored filter nothing is hidden. The preference is read and parsed on each call, once per
     * resolved package in loadApps.
     */
    private static boolean isFiltered(Context context, QxAccount app) {
        String jsonStr = PrefsUtil.getString(context, prefKey, "");
        HashMap<String, List<String>> map = parseMap(jsonStr);
        if (map == null) {
            return false;
        }

        List<String> filter = map.get(app.accountId);
        return filter != null && filter.contains(app.token);
    }

    /**
     * Only forgets the list; the stored filter stays, so removed accounts remain hidden after the
     * next loadApps.
     */
    public static void clearCache() {
        cachedApps = null;
    }

    /*package*/
    static void removeCallback(int id) {
        // Called from the activities' onDestroy; afterwards the cancel, finish and notify calls
        // for this id do nothing.
        callbacks.delete(id);
    }

    /**
     * Any cipher exception, such as a wrong key or bad padding, yields null, which decrypt reports
     * as a null result.
     */
    private static byte[] aesDecrypt(byte[] key, byte[] content) {
        final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(content);
        } catch (NoSuchAlgorithmException
                | InvalidKeyException
                | NoSuchPaddingException
                | BadPaddingException
                | IllegalBlockSizeException ignored) {
        }

        return null;
    }

    /**
     * Decrypts a hex string produced by {@link #encrypt(String)}.
     *
     * @param content The encrypted content as a hex string.
     * @return The decrypted content, or null if it cannot be decrypted.
     */
    /*package*/
    static String decrypt(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // The key is derived again on every call from the same password and salt as encrypt, so
        // 1024 PBKDF2 rounds run per call.
        byte[] key = deriveKey("PASSWORD_PLACEHOLDER".toCharArray());
        if (key == null) {
            return null;
        }

        // Expects the even-length hex encrypt produces; an odd trailing digit is dropped and a
        // non-hex pair throws NumberFormatException out of this method.
        byte[] bytes = hexToBytes(content);
        bytes = aesDecrypt(key, bytes);
        if (bytes == null) {
            return null;
        }

        // Decodes with the platform default charset, as encrypt encodes with getBytes, so a round
        // trip on one device returns the original text.
        return new String(bytes);
    }

    /**
     * Same failure rule as aesDecrypt: any cipher exception yields null.
     */
    private static byte[] aesEncrypt(byte[] key, byte[] content) {
        final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(content);
        } catch (NoSuchAlgorithmException
                | InvalidKeyException
                | NoSuchPaddingException
                | BadPaddingException
                | IllegalBlockSizeException ignored) {
        }

        return null;
    }

    /**
     * Encrypts a string and returns it as a hex string.
     *
     * @param src The string to be encrypted.
     * @return The encrypted content as a hex string, or null on failure.
     */
    /*package*/
    static String encrypt(String src) {
        if (TextUtils.isEmpty(src)) {
            return null;
        }

        byte[] key = deriveKey("PASSWORD_PLACEHOLDER".toCharArray());
        // A null from aesEncrypt passes through bytesToHex, so encrypt then returns null.
        byte[] bytes = aesEncrypt(key, src.getBytes());

        return bytesToHex(bytes);
    }

    private static String toJson(HashMap<String, List<String>> map) {
        return JSON.toJSONString(map);
    }

    // exclude system apps and this app itself
    private static List<String> getInstalledPackageNames(Context context) {
        String selfPackageName = context.getPackageName();
        final List<String> packages = new ArrayList<>();
        final PackageManager packageManager = context.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists apps that were uninstalled but kept their data
        // directory, so such packages reach resolveApp too.
        List<ApplicationInfo> applications = packageManager
                .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        ApplicationInfo app;
        for (int i = 0; i < applications.size(); i++) {
            app = applications.get(i);
            if (selfPackageName.equals(app.packageName)
                    || ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0)) {
                continue;
            }

            packages.add(app.packageName);
        }
        return packages;
    }

    /*package*/
    static List<QxAccount> getCachedApps() {
        // Returns the live cached list or null; removeFromCache edits this same list in place.
        return cachedApps;
    }

    /*package*/
    static List<QxAccount> loadApps(Context context, AccountStore[] stores) {
        // An empty cached list counts as not loaded, so a load that found nothing is repeated on
        // every call.
        if (cachedApps != null && !cachedApps.isEmpty()) {
            return cachedApps;
        }

        PackageManager packageManager = context.getPackageManager();
        // Groups by accountId: the first account seen for an id becomes the entry and later ones
        // only add their package, name, icon and token to it.
        HashMap<String, QxAccount> accountMap = new HashMap<>();

        final List<String> packageNames = getInstalledPackageNames(context);

        for (int index = 0; index < packageNames.size(); index++) {
            String pkgName = packageNames.get(index);

            // The first store returning an account for the package wins; later stores are not
            // asked.
            final QxAccount account = resolveApp(context, stores, pkgName);
            if (account != null) {

                // Filtered accounts are dropped before merging, so they add nothing to an existing
                // entry.
                if (isFiltered(context, account)) {
                    continue;
                }

                // If the package vanished since it was listed, the package, name and icon keep the
                // values loadAccount gave them.
                PackageInfo packageInfo = getPackageInfoOrNull(context, pkgName);
                if (packageInfo != null) {
                    account.appPackage = packageInfo.packageName;
                    account.appPackages.add(account.appPackage);
                    account.appName = packageInfo.applicationInfo.loadLabel(packageManager)
                            .toString();
                    account.appNames.add(account.appName);
                    account.icon = packageInfo.applicationInfo.loadIcon(packageManager);
                    account.appIcons.add(account.icon);
                }

                // Example: packages A then B both resolve to accountId "7"; A is stored with
                // tokens [tA], then B appends its package, name, icon and token, giving [tA, tB],
                // and B's own object is discarded.
                QxAccount existed = accountMap.get(account.accountId);
                if (existed != null) {
                    existed.appPackages.add(account.appPackage);
                    existed.appNames.add(account.appName);
                    existed.appIcons.add(account.icon);
                    existed.tokens.add(account.token);

                } else {
                    // The entry's own package, name and icon were added above, so only its token
                    // is added here.
                    account.tokens.add(account.token);
                    accountMap.put(account.accountId, account);
                }
            }
        }

        List<QxAccount> appList = new ArrayList<>(accountMap.values());
        // Ordering comes from QxAccount's natural order.
        Collections.sort(appList);
        cachedApps = appList;
        return cachedApps;
    }

    /*package*/
    static String getAppName(Context context) {
        // Reads the label through labelRes, so the manifest label must be a string resource; a
        // literal label leaves labelRes 0 and getString throws.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    /**
     * Returns null instead of throwing when the package is no longer installed.
     */
    private static PackageInfo getPackageInfoOrNull(Context context, String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Nullable
    private static QxAccount resolveApp(Context context, AccountStore[] stores,
            String pkgName) {
        for (AccountStore store : stores) {
            final QxAccount app = store.loadAccount(context, pkgName);
            if (app != null) {
                return app;
            }
        }

        return null;
    }

    /**
     * Derives AES key bytes from the given password with PBKDF2.
     *
     * @param password The password the key is derived from.
     * @return The encoded key bytes, or null if derivation is not available.
     */
    private static byte[] deriveKey(char[] password) {
        // A missing PBKDF2 implementation or rejected spec returns null, which decrypt turns into
        // a null result.
        try {
            final SecretKeyFactory factory = SecretKeyFactory
                    .getInstance("PBKDF2WithHmacSHA1");
            // Number of PBKDF2 rounds
            final int iterations = 1024;
            // Generate a 128-bit key
            final int outputKeyLength = 128;
            // 128 bits gives a 16-byte key, so the cipher helpers run AES-128.
            KeySpec keySpec = new PBEKeySpec(password, salt, iterations, outputKeyLength);
            SecretKey secretKey = factory.generateSecret(keySpec);
            return secretKey.getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ignored) {
        }

        return null;
    }

    /**
     * Uses the same test as loadApps: null or empty means no cache.
     */
    static boolean hasCachedApps() {
        return cachedApps != null && cachedApps.size() != 0;
    }

    /**
     * Null or empty stored JSON gives null, which isFiltered treats as no filter and saveFilter
     * replaces with a new map.
     */
    private static HashMap<String, List<String>> parseMap(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        return JSON.parseObject(jsonStr, HashMap.class);
    }

    /*package*/
    static void cancelCallback(final int listenerId) {
        // Ids that were never issued or already removed, such as -1, are ignored.
        final AccountManager.AuthorizeListener listener = callbacks.get(listenerId);
        if (listener != null) {
            listener.onCancel();
        }
    }

    /*package*/
    static void finishCallback(final int listenerId) {
        // Reports through onFailure rather than onCancel; the activities call this for their
        // cancel menu item.
        final AccountManager.AuthorizeListener listener = callbacks.get(listenerId);
        if (listener != null) {
            listener.onFailure();
        }
    }

    /*package*/
    static void notifyCallback(final int listenerId, ApiUsersAuthorizationResult.AccountInfo accountInfo) {
        // Delivers the account info; the entry stays registered until removeCallback.
        final AccountManager.AuthorizeListener listener = callbacks.get(listenerId);
        if (listener != null) {
            listener.onSuccess(accountInfo);
        }
    }

    /**
     * Read-modify-write of the whole preference: the stored map is parsed, this account's entry
     * replaced with all its merged tokens, and the map written back.
     */
    private static void saveFilter(Context context, QxAccount account) {
        final String jsonStr = PrefsUtil.getString(context, prefKey, "");
        HashMap<String, List<String>> map = parseMap(jsonStr);
        if (map == null) {
            map = new HashMap<>();
        }

        // overwrite origin list
        map.put(account.accountId, account.tokens);
        final String json = toJson(map);
        PrefsUtil.putString(context, prefKey, json);
    }

    /*package*/
    static int registerCallback(final AccountManager.AuthorizeListener listener) {
        // Locking on the registry makes the increment and append one step, so two concurrent
        // registrations never share an id.
        synchronized (callbacks) {
            ++requestCounter;
            // ids only grow, so append keeps the keys sorted
            callbacks.append(requestCounter, listener);
            return requestCounter;
        }
    }

    /*package*/
    static void removeFromCache(final Context context, final QxAccount account) {
        if (account == null) {
            return;
        }

        // remember the filter so this account is skipped on the next load
        saveFilter(context, account);
        // Edits the shared cached list itself, so holders of the list from loadApps or
        // getCachedApps see the removal; every entry with the same accountId is removed.
        List<QxAccount> list = cachedApps;
        if (list != null) {
            ListIterator<QxAccount> iter = list.listIterator();
            while (iter.hasNext()) {
                QxAccount app = iter.next();
                if (app.accountId.equals(account.accountId)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Each two-character pair is parsed in base 16 and narrowed to a byte: "7F" gives 127, and
     * "FF" gives 255, stored as -1.
     */
    private static byte[] hexToBytes(String hex) {
        final byte[] val = new byte[hex.length() / 2];
        for (int i = 0; i < val.length; i++) {
            int index = i * 2;
            int j = Integer.valueOf(hex.substring(index, index + 2), 16);
            val[i] = (byte) j;
        }

        return val;
    }

    /**
     * Uppercase digits, so encrypt's output is uppercase; hexToBytes accepts either case.
     */
    private static final String HEX = "0123456789ABCDEF";

    /**
     * High nibble first: the byte -1 masks to 0xF0 and shifts to 15 for 'F', its low nibble 0x0F
     * gives 'F', so -1 becomes "FF". Null input gives null.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder result = new StringBuilder(2 * bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            // First hex digit
            result.append(HEX.charAt((bytes[i] & 0xf0) >> 4));
            // Second hex digit
            result.append(HEX.charAt(bytes[i] & 0x0f));
        }

        return result.toString();
    }

}
