/*
 * Keeps one device identifier stable across storage places. On first use it looks for a uid in
 * shared preferences, then in a properties file in the app's internal files folder, then in one
 * under an external storage folder, and makes a random UUID only if all three are empty. The
 * chosen value is then written back to all three places; the external copy is written only with
 * write permission and only when no valid uid is already there. Every file read and write goes
 * through one static Properties object used as a cache, so what was loaded earlier decides what
 * later reads return.
 */
package com.bravovio.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * 存储各种你想存储的东西
 * <p>
 * 存储外部储存就需要权限
 */
public class DeviceIdStore {
    private static DeviceIdStore instance = null;
    private final String uid;
    /**
     * Name of the folder under the external storage root. It is read on every getAppDirectory
     * call, so setAppDirName changes the external path used during construction only if called
     * before getInstance first builds the store.
     */
    private static String appDirName = "app";
    /**
     * Shared cache of the data.properties content first loaded. While null, nothing is loaded and
     * the next readProperty loads the path it is given.
     */
    private static Properties properties = null;

    /**
     * Returns the external folder path with a trailing separator. mkdir makes only the last folder
     * level and its result is ignored, so the path is returned even if the folder could not be
     * made.
     */
    private static String getAppDirectory() {
        String dir = getExternalStorageRoot() + File.separator + appDirName + File.separator;

        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
        return dir;
    }

    /**
     * If the platform call throws for any reason, a fixed path is used instead. File drops the
     * trailing slash, so neither result ends with one.
     */
    private static String getExternalStorageRoot() {
        String root;
        try {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Throwable e) {
            root = new File("/sdcard/").getAbsolutePath();
        }
        return root;
    }


    /**
     * The first call builds the store, which resolves and saves the uid at once. Later calls
     * ignore their context and return that same object.
     */
    public static DeviceIdStore getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdStore(context);
        }
        return instance;
    }

    /**
     * The uid is resolved before it is persisted, so a value found in any one place is copied to
     * the others. A new UUID is saved before getUid can return it.
     */
    private DeviceIdStore(Context context) {
        uid = resolveUid(context);
        persistUid(context, uid);
    }

    private static String getFilesDirPath(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath();
    }

    /**
     * Loads a file only while the cache is null. After one good load, later calls answer from that
     * loaded set whatever path they pass. A missing or unreadable file leaves the cache null and
     * yields null, so the next call tries to load again.
     */
    private static String readProperty(File path, String key) {
        if (properties == null) {
            try (FileInputStream in = new FileInputStream(path)) {
                properties = new Properties();
                properties.load(in);
            } catch (FileNotFoundException ignored) {
                properties = null;
                return null;
            } catch (IOException e) {
                properties = null;
                return null;
            }

        }
        return properties.getProperty(key);
    }


    /**
     * Example: preferences hold "" and the internal file is missing, so both give an invalid
     * value. If the external file holds uid=abc, "abc" is returned. If it were also missing, a new
     * random UUID string would be returned.
     */
    private String resolveUid(Context context) {
        String uid = PrefsUtil.getString(context, "uid", "");
        if (isInvalidUid(uid)) {
            uid = readUidFromInternal(context);
        }
        if (isInvalidUid(uid)) {
            uid = readUidFromExternal();
        }
        if (isInvalidUid(uid)) {
            return UUID.randomUUID().toString();
        }
        return uid;
    }

    /**
     * Null, the empty string, and the text null in all-lower or all-upper case all count as no
     * uid, so a stored "null" string is never kept as an identifier.
     */
    private static boolean isInvalidUid(String value) {
        return TextUtils.isEmpty(value) || value.equals("null") || value.equals("NULL");
    }

    /**
     * Order matters: saveUidToInternal leaves the cache filled, and saveUidToExternal clears it
     * before it checks the external file.
     */
    private void persistUid(Context context, String uid) {
        // 保存uid到系统
        saveUidToPreferences(context, uid);
        // 保存数据到内部储存
        saveUidToInternal(context, uid);
        // 保存数据到外部储存
        saveUidToExternal(context, uid);
    }

    /**
     * A missing file gives null without touching the cache; otherwise the cache rules of
     * readProperty apply.
     */
    private static String readUidFromFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return readProperty(file, "uid");
        }
        return null;
    }

    private static String readUidFromExternal() {
        // The folder string already ends with a separator. File collapses the doubled separator,
        // so this names the same file that saveUidToExternal writes.
        String path = getAppDirectory() + File.separator + "data.properties";
        String uid = readUidFromFile(path);

        if (!TextUtils.isEmpty(uid)) {
            return uid;
        }
        return null;
    }

    private static String readUidFromInternal(Context context) {
        String dirPath = getFilesDirPath(context);
        String path = dirPath + File.separator + "data.properties";
        String uid = readUidFromFile(path);

        if (!TextUtils.isEmpty(uid)) {
            return uid;
        }
        return null;

    }

    /**
     * Must run before the first getInstance call to change where the external copy is read and
     * written.
     */
    public static void setAppDirName(String appDirName) {
        DeviceIdStore.appDirName = appDirName;
    }

    private static void saveUidToExternal(Context context, String uid) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Cleared so that the check below reads the external file itself and not the set the
            // internal file just filled.
            properties = null;
            // Writes only when the external file has no valid uid, so an external id already there
            // is kept even if it differs from the resolved one.
            if (isInvalidUid(readUidFromExternal())) {
                String path = getAppDirectory() + "data.properties";
                writeProperty(path, uid);
            }
        }

    }

    /**
     * Adds uid to the cached set, which may still hold other keys loaded from a file, and writes
     * the whole set out, replacing the file. Write failures, such as a missing parent folder, are
     * swallowed, so the caller gets no sign of them.
     */
    private static void writeProperty(String path, String uid) {
        if (properties == null) {
            properties = new Properties();
        }
        properties.put("uid", uid);

        try {
            File file = new File(path);
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, "");
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * Writes without checking first, replacing any uid already in the internal file.
     */
    private static void saveUidToInternal(Context context, String uid) {
        String dir = getFilesDirPath(context);
        String path = dir + File.separator + "data.properties";
        writeProperty(path, uid);
    }

    private static void saveUidToPreferences(Context context, String uid) {
        PrefsUtil.putString(context, "uid", uid);
    }

    public String getUid() {
        return uid;
    }
}
