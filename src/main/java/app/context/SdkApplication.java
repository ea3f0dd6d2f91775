/*
 * Application base that does its setup in init: it stores itself as the static instance, registers
 * a connectivity receiver and a media receiver, then initialises preferences, SdkConfig and the
 * search repository's channel. On each connectivity broadcast it refreshes the network fields in
 * SdkConfig and the default "_network" query, then calls onNetworkChanged, an empty hook for
 * subclasses. The media receiver tracks whether external storage is mounted and recreates the app
 * folder after a mount. onTerminate unregisters both receivers and clears the instance.
 */
package app.context;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.context.data.SearchRepository;

import com.bravovio.util.DeviceInfo;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.HttpConnectUtils;

import java.io.File;

public class SdkApplication extends Application {
    private static SdkApplication instance;
    
    /**
     * Returns null until init has run, and again after onTerminate.
     */
    public static Application getInstance() {
        return instance;
    }

    // 注册监听网络变化的广播,接收器
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // 检测wifi和移动网络的连接状态
                SdkConfig.networkConnected = DeviceInfo.isNetworkConnected(SdkApplication.this);
                // Stores the Wi-Fi state, which is what SdkConfig.mobileConnected holds.
                SdkConfig.mobileConnected = DeviceInfo.isWifiConnected(SdkApplication.this);

                // 更新全局的网络类型
                SdkConfig.network = DeviceInfo.getNetworkType(context);
                // 设置请求头 参数选择 网络类型
                HttpConnectUtils.addDefaultQuery("_network",
                        SdkConfig.network);

                // Runs after the SdkConfig fields are updated, so an override sees the same values
                // in its arguments and in SdkConfig.
                SdkApplication.this.onNetworkChanged(SdkConfig.networkConnected,
                        SdkConfig.mobileConnected, SdkConfig.network);
            }
        }
    };
    // 注册媒体变化的广播
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_MEDIA_EJECT.equals(action)) {
                // 外部存储被移除
                SdkConfig.externalStorageMounted = false;
            } else if(Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                // 配置挂载成功状态
                SdkConfig.externalStorageMounted = true;

                // 再次检测外部存储目录,不存在就创建
                File f = new File(SdkConfig.externalStoragePath);
                // mkdirs is not checked; if it fails, the folder is simply missing until the next
                // mount or init.
                if(f.exists() == false){
                    f.mkdirs();
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
    }

    public void init(String versionPrefix, String sharePrefsName) {
        // init calls the inherited onCreate itself, so it must run once for getInstance and the
        // receivers to be set up.
        super.onCreate();


        instance = this;

        // 注册监听网络状态的变化的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
        // 注册监听SD卡状态的变化的广播
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: data URI, and the filter only matches them once this
        // scheme is added.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
        
        // SearchRepository.setChannel reads SdkConfig.channel, which is only set inside
        // SdkConfig.init, so the order here matters.
        PrefsUtil.init(this);
        // 初始化上下文设置
        SdkConfig.init(this, versionPrefix, sharePrefsName);
        // 设置渠道
        SearchRepository.setChannel(SdkConfig.channel);
    }

    @Override
    public void onTerminate() {
        // 取消广播
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, e.g. when init did not run; it is swallowed so the instance is still
            // cleared.
            unregisterReceiver(connectivityReceiver);
            unregisterReceiver(mediaReceiver);
        } catch (IllegalArgumentException e) {
        }

        instance = null;

        super.onTerminate();
    }

    /**
     * Empty by default; subclasses override it to react to connectivity changes.
     */
    protected void onNetworkChanged(boolean connected, boolean mobile, String network) {

    }

}
