/*
 * Keeps accounts in one properties file on shared external storage, keyed by package name: each
 * app writes its own entry and can read any other app's. Every operation loads the whole file, and
 * writes and clears store it back in full.
 */
package com.bravovio.account;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

class FileAccountStore extends AccountStore {

    /**
     * A single path used by every app, which is what lets one app read another's entry.
     */
    @SuppressLint("SdCardPath")
    private static String STORAGE_PATH = "/sdcard/.qx_account.dat";

    @Override
    protected void clearAccounts(Context context) {
        try {

            Properties properties = new Properties();
            // If the file is missing, the IOException ends the clear silently with nothing
            // written.
            try (FileInputStream inputStream = new FileInputStream(STORAGE_PATH)) {
                properties.load(inputStream);
            }

            // Only this package's entry is removed; the other apps' entries are stored back
            // unchanged.
            properties.remove(context.getPackageName());

            try (FileOutputStream outputStream = new FileOutputStream(STORAGE_PATH)) {
                properties.store(outputStream, "");
            }

        } catch (IOException e) {
            // ignore
        }

    }

    @Override
    protected String readValue(Context context, String packageName) {

        String result = null;
        try (FileInputStream fileInputStream = new FileInputStream(STORAGE_PATH)) {
            Properties properties = new Properties();
            properties.load(fileInputStream);
            // Null when the file is missing, unreadable or has no entry for the package.
            result = properties.getProperty(packageName);
        } catch (IOException e) {
            // ignore
        }
        return result;
    }

    @Override
    protected void writeValue(Context context, String accountJson) {

        Properties properties = new Properties();
        // A missing file leaves the properties empty, so the write below creates a file holding
        // only this app's entry.
        try (FileInputStream fileInputStream = new FileInputStream(STORAGE_PATH)) {
            properties.load(fileInputStream);
        } catch (IOException e) {
            // ignore
        }

        // Replaces any earlier value stored under this package.
        properties.setProperty(context.getPackageName(), accountJson);

        try (FileOutputStream outputStream = new FileOutputStream(STORAGE_PATH)) {
            // write to store
            properties.store(outputStream, "");
        } catch (IOException e) {
            // ignore
        }
    }
}
