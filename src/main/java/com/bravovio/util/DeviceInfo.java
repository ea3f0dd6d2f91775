/*
 * Gathers device, network and app facts through static helpers that take a Context or nothing and
 * return plain values, mostly strings. Network checks go to the blankj utilcode NetworkUtils.
 * Storage discovery parses the output of the shell mount command. The site name is read once from
 * manifest meta-data and then cached through PrefsUtil. Most failures become empty strings, null
 * or fallback values instead of exceptions.
 */
package com.bravovio.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.RequiresPermission;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * 一些基础的设备信息
 */
public class DeviceInfo {

    /**
     * Get whether a directory exists and can be written
     */
    public static boolean isDirectoryWritable(File file) {
        if (null == file) {
            return false;
        }
        boolean res = false;
        // The folder must already exist as a writable folder, or mkdirs must create it. Write
        // access is then confirmed by really creating and deleting a probe folder.
        if ((file.exists() && file.isDirectory() && file.canWrite())
                || file.mkdirs()) {
            String tmpFolder = file.getAbsolutePath() + "/test_tmp";
            File root = new File(tmpFolder);
            // A leftover test_tmp must be deleted first; if that delete fails, as it does for a
            // non-empty folder, the result stays false. Example: a writable /x with no test_tmp
            // gets /x/test_tmp made and removed, and true is returned.
            if (!root.exists() || root.delete()) {
                if (root.mkdirs() && root.delete()) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Get whether a path exists and can be written
     */
    public static boolean isPathWritable(String path) {
        // A null or empty path returns false without touching the file system.
        return !TextUtils.isEmpty(path) && isDirectoryWritable(new File(path));
    }

    /**
     * Get the network information
     */
    @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
    public static boolean isNetworkConnected(Context context) {
        // The context argument is not read here or in the two methods below; the result comes from
        // NetworkUtils alone.
        return com.blankj.utilcode.util.NetworkUtils.isConnected();
    }

    /**
     * Check whether the mobile network is opened.
     */
    @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
    public static boolean isMobileDataEnabled(Context context) {
        return com.blankj.utilcode.util.NetworkUtils.getMobileDataEnabled();
    }

    /**
     * Check whether the active network is Wi-Fi.
     */
    @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
    public static boolean isWifiConnected(Context context) {
        return com.blankj.utilcode.util.NetworkUtils.isWifiConnected();
    }

    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        try {
            // Any failure, such as Google Play services being absent or a call on the main thread,
            // gives null, so callers must check for null.
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSdCardPath(String appPkg) {
        // The trailing slash is removed so the primary storage path can be compared with mount
        // points, which have none.
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (sdcard.endsWith("/")) {
            sdcard = sdcard.substring(0, sdcard.length() - 1);
        }

        String resultPath = null;

        InputStream inputStream = null;
        Process process = null;
        try {

            // Each output line is split on single spaces into source, mount point and further
            // fields, so parts[0] is the source and parts[1] the mount point.
            process = Runtime.getRuntime().exec("mount");
            inputStream = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);
            String lineStr;

            String tempPath = null;

            while ((lineStr = br.readLine()) != null) {
                // Lines naming secure or app container mounts are skipped before any other check.
                if (lineStr.contains("secure") || lineStr.contains("asec")) {
                    continue;
                }
                // Resolves a mount point saved earlier as not writable: when a later line's source
                // field equals it exactly, that line's mount point becomes the result. This runs
                // before the type checks, so the same line is then checked as a candidate too.
                if (tempPath != null && lineStr.contains(tempPath)) {
                    String[] parts = lineStr.split(" ");
                    if (parts.length > 1 && tempPath.equals(parts[0].trim())) {
                        resultPath = parts[1];
                    }
                }
                // A fat-type mount under /mnt/ or /storage/ that is not emulated and is not the
                // primary storage is a candidate secondary card.
                if (lineStr.contains("fat")) {
                    if (lineStr.contains("/mnt/") || lineStr.contains("/storage/")) {
                        if (lineStr.contains("emulated")) {
                            continue;
                        }
                        String[] pars = lineStr.split(" ");
                        if (pars.length > 1) {
                            // For each candidate the mount point wins if writable, else the app's
                            // Android/data/<package>/ folder on it, else the mount point is saved
                            // for the source match above. Later lines overwrite resultPath, so the
                            // last match wins. Example: for the line "src /storage/card1 vfat rw",
                            // if /storage/card1 is not writable but /storage/card1/Android/data/p/
                            // is, package p gets that folder.
                            if (!sdcard.trim().equals(pars[1].trim())) {
                                File storageDir = new File(pars[1]);

                                if (storageDir.canWrite()) {
                                    resultPath = pars[1];
                                } else {
                                    String tempPath2 = pars[1] + "/Android/data/" + appPkg + "/";
                                    File file = new File(tempPath2);
                                    if (file.canWrite()) {
                                        resultPath = tempPath2;
                                    } else {
                                        tempPath = pars[1];
                                    }
                                }
                            }
                        }
                    }

                } else if (lineStr.contains("fuse")) {
                    // FUSE mounts get the same checks as the fat branch; a line containing both
                    // words is handled only as fat.
                    if (lineStr.contains("/mnt/") || lineStr.contains("/storage/")) {
                        if (lineStr.contains("emulated")) {
                            continue;
                        }
                        String[] pars = lineStr.split(" ");
                        if (pars.length > 1) {
                            if (!sdcard.trim().equals(pars[1].trim())) {
                                File storageDir = new File(pars[1]);

                                if (storageDir.canWrite()) {
                                    resultPath = pars[1];
                                } else {
                                    String tempPath2 = pars[1] + "/Android/data/" + appPkg + "/";
                                    File file = new File(tempPath2);
                                    if (file.canWrite()) {
                                        resultPath = tempPath2;
                                    } else {
                                        tempPath = pars[1];
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Any exception ends the scan but keeps the resultPath found so far; the stream is
            // closed and the process destroyed either way.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }

        // Null when no candidate line matched.
        return resultPath;
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        String macAddress = null;
        // From API level M on, the address is read from the wlan0 network interface instead of
        // from WifiManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (!nif.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }
                    // A wlan0 with no hardware address gives an empty string, which is distinct
                    // from the fixed fallback below.
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two upper-case hex digits and a colon, and negative
                        // bytes print without sign extension. Bytes 0x0A and 0xBC give "0A:BC:",
                        // and removing the last colon leaves "0A:BC".
                        mac.append(String.format("%02X:", b));
                    }
                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    return mac.toString();
                }
            } catch (Exception e) {
            }
            // Reached when no interface is named wlan0 or the lookup throws; a fixed placeholder
            // is returned.
            macAddress = "02:00:00:00:00:00";
            return macAddress;
        } else {
            // Below API level M, a missing ACCESS_WIFI_STATE permission makes the method return
            // null.
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            }
        }
        return macAddress;
    }

    @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
    public static String getNetworkType(Context context) {
        // A null context gives "". Otherwise the library's network type maps to a lowercase label:
        // "unknow" for unknown, "no" for no network, and "other" for any value not listed.
        if (context == null) {
            return "";
        }
        switch (com.blankj.utilcode.util.NetworkUtils.getNetworkType()) {
            case NETWORK_2G://2G
                return "2g";
            case NETWORK_3G://3G
                return "3g";
            case NETWORK_4G://4G
                return "4g";
            case NETWORK_5G://5G
                return "5g";
            case NETWORK_WIFI://WIFI
                return "wifi";
            case NETWORK_ETHERNET://ETHERNET
                return "ethernet";
            case NETWORK_UNKNOWN://UNKNOWN
                return "unknow";
            case NETWORK_NO://NO NETWORK
                return "no";
            default:
                return "other";
        }
    }

    public static String getOsVersion() {
        @SuppressWarnings("deprecation") String osVersion = android.os.Build.VERSION.RELEASE;

        // No space is inserted, so a release string R gives "AndroidR".
        return "Android" + osVersion;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getScreenResolution(Context context) {
        if (context == null) {
            return "";
        }
        // Pixel size as "width,height"; 1080 by 2400 gives "1080,2400". Width and height follow
        // the current orientation.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return width + "," + height;
    }

    public static String getBlankValue(Context context) {
        // Returns the empty string for any context, null included.
        return "";
    }

    public static String getSimOperator(Context context) {
        // A null context gives "", but a missing TelephonyManager or null operator gives null, so
        // callers must handle both.
        if (context == null) {
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final String operator = telephonyManager.getSimOperator();
            if (operator != null) {
                return operator;
            }
        }
        return null;
    }

    public static String getSiteName(Context context) {
        // Lookup order: null context gives the default at once; then the cached preference; then
        // the manifest meta-data key. Only a meta-data value is cached, so when it is absent the
        // manifest is read again on every call.
        if (context == null) {
            return "demosite";
        }
        String siteName = PrefsUtil.getString("qx_site_name", null);
        if (siteName != null) {
            return siteName;
        }

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                siteName = bundle.getString("com.sysato.site");
                if (siteName != null) {
                    PrefsUtil.putString("qx_site_name", siteName);
                    return siteName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "demosite";
    }

    public static String getAppVersionName(Context context) {
        // A null context or a package that cannot be found both give "".
        if (context == null) {
            return "";
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }

}
