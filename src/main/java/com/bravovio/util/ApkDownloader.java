package com.bravovio.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.book.fiction.R;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;

import java.io.File;

/**
 * Downloads an app's APK off the main thread, checks it against the md5 the server gave and
 * then hands it to the package installer. A file already downloaded with the same md5 is
 * installed again without a new download. A failed download or a wrong md5 deletes the file and
 * shows a toast; nothing is installed.
 */
public class ApkDownloader {

    public static void download(Context context, final String url, final String md5, final String name) {
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Toast.makeText(appContext, appContext.getString(R.string.apk_download_started, name), Toast.LENGTH_SHORT).show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = download(appContext, url, md5);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apk != null) {
                            install(appContext, apk);
                        } else {
                            Toast.makeText(appContext, appContext.getString(R.string.apk_download_failed, name),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, "apk_download").start();
    }

    /**
     * The checked file, or null.
     */
    private static File download(Context context, String url, String md5) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File apk = new File(dir, md5.toLowerCase() + ".apk");
        if (apk.isFile() && md5.equalsIgnoreCase(HashUtils.hashFile(apk))) {
            return apk;
        }
        File tmp = new File(dir, md5.toLowerCase() + ".apk.tmp");
        if (!HttpConnectUtils.download(new HttpRequest(url), apk, tmp)) {
            return null;
        }
        if (!md5.equalsIgnoreCase(HashUtils.hashFile(apk))) {
            apk.delete();
            return null;
        }
        return apk;
    }

    private static void install(Context context, File apk) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        } else {
            uri = Uri.fromFile(apk);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // no package installer on this device
        }
    }
}
