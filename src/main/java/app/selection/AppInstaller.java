package app.selection;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.book.fiction.R;

import app.config.ApiConfig;
import app.context.SdkConfig;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;
import com.sysato.comic.logics.NotificationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppInstaller {

    public static boolean needsUpdate(Context context, String pkgName, int vercode) {
        try {
            PackageInfo localPackage = context.getPackageManager()
                    .getPackageInfo(pkgName, 0);
            if (localPackage == null) {
                return true;
            }
            return vercode > localPackage.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        if (!url.startsWith("http://")) {
            url = ApiConfig.getBaseUrl() + url;
        }
        HttpURLConnection connection = (HttpURLConnection) (new URL(url))
                .openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setDoInput(true);
        return connection;
    }

    private static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    public static void openInBrowser(Context ctx, String url) {
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
        }
    }

    private static void downloadAndInstall(Context context, String url,
                                           String appName, String apkName) {
        DownloadTask downloadTask =new DownloadTask(context, url, appName, apkName);
        TaskRunner.execute("intall_update", downloadTask);
    }

    private static class DownloadTask extends BackgroundTask {
        private Context context;
        private String url;
        private int notifyId;
        private String notifyTag;
        private String subtitle;

        public DownloadTask(Context context, String url, String subtitle, String notifyTag) {
            super(context);
            this.context = context;
            this.url = url;
            this.notifyId = -1;
            this.subtitle = subtitle;
            this.notifyTag = notifyTag;
        }

        @Override
        public void doInBackground() {
            if (this.url == null) {
                return;
            }
            final String apkPath;
            if (SdkConfig.externalStorageMounted) {
                apkPath = SdkConfig.externalStoragePath;
            } else {
                apkPath = this.context.getFilesDir().getAbsolutePath();
            }
            this.notifyId = 1002;
            try {
                File file;

                boolean isDirExists = false;
                file = new File(apkPath);
                if (file.exists()) {
                    isDirExists = true;
                } else {
                    isDirExists = file.mkdir();
                }

                if (!isDirExists) {
                    return;
                }

                final String name = url.substring(url.lastIndexOf('/') + 1);
                String filePath = apkPath + name;

                file = new File(filePath);
                long fileTotal = 0;
                String range = null;
                if (file.exists()) {
                    fileTotal = file.length();
                    if (fileTotal > 0) {
                        range = "bytes=" + fileTotal + "-";
                    }
                } else {
                    range = null;
                }

                HttpURLConnection connection = null;
                if (range != null) {
                    connection = openConnection(url);
                    connection.setRequestProperty("Range", range);
                    connection.connect();
                    if (connection.getResponseCode()
                            != HttpURLConnection.HTTP_PARTIAL) {
                        connection.disconnect();
                        connection = null;
                        deleteFile(filePath);
                        fileTotal = 0;
                    }
                }

                if (connection == null) { // download from the start when it cannot be resumed
                    connection = openConnection(url);
                    connection.connect();
                    if (connection.getResponseCode()
                            != HttpURLConnection.HTTP_OK) {
                        connection.disconnect();
                        return;
                    }
                }

                long totalSize = connection.getContentLength() + fileTotal;

                InputStream stream = connection.getInputStream();
                FileOutputStream fos = new FileOutputStream(filePath,
                        fileTotal > 0);
                byte[] buffer = new byte[8192];
                int count = 0;
                do {
                    count = stream.read(buffer);
                    if (count > 0) {
                        fos.write(buffer, 0, count);
                        fileTotal += count;
                        NotificationHelper.showDownloadProgress(context, context.getString(R.string.manga_app_name),
                                subtitle, notifyTag, (int) ((100 * fileTotal) / totalSize));
                    }
                } while (count != -1);

                Uri uri = Uri.parse(filePath);
                Intent installIntent = new Intent(Intent.ACTION_VIEW, uri);
                installIntent.setData(uri);
                installIntent
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setClassName("com.android.packageinstaller",
                        "com.android.packageinstaller.PackageInstallerActivity");
                this.context.startActivity(installIntent);
                stream.close();
                fos.close();
            } catch (IOException e) {
            } finally {
                if (this.notifyId > 0) {
                    NotificationHelper.cancelNotification(this.context, this.notifyId);
                }
            }
        }
    }

    public static void installOrOpenMarket(Context context, String url,
                                           String appName, String apkName) {
        if (url.startsWith("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                downloadAndInstall(context, url, appName, apkName);
            }
        } else {
            downloadAndInstall(context, url, appName, apkName);
        }
    }
}
