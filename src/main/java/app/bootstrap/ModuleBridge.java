/*
 * Static bridge that sets up routing at startup and keeps the host's login provider. init
 * registers a UriRouter with MelsaNo, passes "zhanqi-live" to addBlockedScheme when the manifest
 * flag allows it, and stores the provider. getProvider returns the provider, handleActivityResult
 * calls back through it and clear drops it.
 */
package app.bootstrap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import app.uri.UriRouter;
import app.melsano.MelsaNo;

/**
 * 模块的路由、参数管理者
 */
public class ModuleBridge {

    /**
     * Shared mutable static, null until init runs and again after clear.
     */
    public static LoginProvider provider;

    /**
     * 模块初始化
     */
    public static void init(Context application, @NonNull LoginProvider loginProvider) {

        // 注册路由处理器
        MelsaNo.registerHandler(new UriRouter());
        if (isLiveSupported(application)) {
            MelsaNo.addBlockedScheme("zhanqi-live");
        }
        provider = loginProvider;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on RESULT_OK with request code 111. onFinished() is called twice, once to test
        // it and once to invoke it, so the provider should return the same listener both times.
        if (Activity.RESULT_OK == resultCode && 111 == requestCode) {
            if (provider != null && provider.onFinished() != null) {
                provider.onFinished().onFinished();
            }
        }
    }

    public static void clear() {
        provider = null;
    }

    // 读取 manifest 中的 support_zhanqi 开关，缺省为 true
    private static boolean isLiveSupported(Context context) {
        // A null context, absent meta-data or a failed lookup all count as supported. Only the
        // flag set to false turns it off.
        if (null == context) {
            return true;
        }
        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData.getBoolean("com.bravovio.community.support_zhanqi", true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // eat exception
        }
        return true;
    }

    public interface OnFinishListener {
        void onFinished();
    }

    public interface LoginProvider {

        void requestLogin(Context context, OnFinishListener callback);

        OnFinishListener onFinished();

        String getAppKey();
        String getUserId();

        /**
         * The access token of the signed-in user; empty or null when nobody is signed in.
         */
        String getToken();

    }

    public static LoginProvider getProvider() {
        return provider;
    }

}
