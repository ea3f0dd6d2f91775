/*
 * Detects app-store links and opens them in an installed market app. openInAppStore first asks the
 * package manager which activities handle the intent built by createMarketIntent, then converts
 * the link with toMarketUri. That conversion passes market: links through unchanged and rebuilds
 * play.google.com or market.android.com links from their "details?" part. It then starts a view
 * intent, pinned to the com.android.vending package when that package is one of the handlers.
 * isMarketScheme, isStoreUrl and openInAppStore catch any Throwable, log it and return false.
 */
package com.bravovio.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/** 跳转应用商店的工具 */
public class AppStoreUtils {

    /** 判断网页是否market scheme */
    public static boolean isMarketScheme(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // The compare is case-sensitive, so only a lower-case "market" scheme matches. A
                // URL with no scheme gives null and falls through to false.
                if ("market".equals(scheme)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            Log.e("AppStoreUtils", Log.getStackTraceString(e));
        }
        return false;
    }

    /** 判断网址是否商店 */
    public static boolean isStoreUrl(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            Uri uri = Uri.parse(url);
            if (uri != null && uri.getHost() != null) {
                return uri.getHost().equals("play.google.com") || uri.getHost().equals("market.android.com");
            }
        } catch (Throwable e) {
            Log.e("AppStoreUtils", Log.getStackTraceString(e));
        }
        return false;
    }

    /** 在应用商店打开 */
    public static boolean openInAppStore(Context context, String url) {
        // 是否安装有商店
        try {
            List<ResolveInfo> marketActivities = queryMarketActivities(context);
            if (marketActivities != null && marketActivities.size() > 0) {
                // market URI
                String marketUri = toMarketUri(url);
                // Returns false without starting anything when the link is neither a market: URI
                // nor a store URL, or when a store URL has no "details?" part.
                if (TextUtils.isEmpty(marketUri)) {
                    return false;
                }
                // 打开商店
                Intent intent = createMarketIntent();
                intent.setData(Uri.parse(marketUri));
                // The new-task flag lets startActivity work when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 优先使用googleplay
                boolean hasGP = false;
                for (ResolveInfo mappedTo : marketActivities) {
                    if (mappedTo.activityInfo.packageName.equals("com.android.vending")) {
                        hasGP = true;
                        break;
                    }
                }
                // Pinning the package makes Android deliver the intent to Google Play rather than
                // to any other market handler. Without Google Play, the system resolves the intent
                // among all handlers.
                if (hasGP) {
                    intent.setPackage("com.android.vending");
                }
                context.startActivity(intent);
                return true;
            }
        } catch (Throwable e) {
            Log.e("AppStoreUtils", Log.getStackTraceString(e));
        }
        return false;
    }

    /** 是否有market应用 */
    public static List<ResolveInfo> queryMarketActivities(Context context) {
        List<ResolveInfo> mapTo = null;
        try {
            // Uses flags 0. The result is null, not an empty list, when the lookup throws, so
            // callers must check for null as openInAppStore does.
            mapTo = context.getPackageManager().queryIntentActivities(createMarketIntent(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapTo;
    }

    /** market intent */
    public static Intent createMarketIntent() {
        // The data URI only lets the package manager match handlers of market links.
        // openInAppStore replaces it with the real target through setData.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.package.name"));
    }

    /** 转换为market URI */
    private static String toMarketUri(String url) {
        if (isMarketScheme(url)) {
            return url;
        }
        try {
            if (isStoreUrl(url)) {
                int index = url.indexOf("details?");
                return "market://" + url.substring(index);
            }
        } catch (Throwable e) {
            // ignore
        }
        return null;
    }

}
