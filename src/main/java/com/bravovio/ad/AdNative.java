/*
 * Loads one native ad of type 5 for a slot without being a view itself. loadAd picks a vendor
 * config, either the preferred vendor or one chosen with the failedVendors list, and has that
 * vendor build a BaseAdView2 wrapper that reports back to this object. Every callback is forwarded
 * to the optional listener, and load outcomes are written to AdStore. A failure from the current
 * vendor queues retryTask on the main thread, and fillLayout binds the loaded ad into a caller's
 * FrameLayout.
 */
package com.bravovio.ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.bravovio.ad.modules.ApiSitesResult;

import java.util.ArrayList;

public class AdNative implements AdListener2
{

    private static final String logTag = AdLogger.tagFor(AdNative.class);

    private Activity activity;
    private String slotId;
    private String position;
    private AdListener2 listener;
    private String currentVendor;
    private BaseAdView2 adViewWrapper;
    /**
     * Counts retryTask runs and is never reset, so the retry limit spans the object's whole life.
     */
    private int retryCount;
    private int nativeUiType;
    private Handler mainHandler;
    private ArrayList<String> failedVendors;
    private String preferredVendor;
    private ApiSitesResult.TCApiSitesResultVendorConfigItem currentConfig;
    /**
     * 当前是否已经上报过当前的请求
     * <p>
     * 用于避免请求上报多次
     */
    private boolean loadReported = false;
    /**
     * 已经上报缺失广告的源
     */
    private int lastReportedVendor = -1;
    /**
     * 当前的请求到成功或者失败的状态
     * <p>
     * -1 - 准备发起请求
     * 0 - 已经发起请求
     * 1 - 请求成功
     * 2 - 请求失败
     */
    private int loadState = -1;

    public AdNative(String slotId, Activity activity, String position, int nativeUiType) {
        this.slotId = slotId;
        this.activity = activity;
        this.position = position;
        this.nativeUiType = nativeUiType;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    private void addFailedVendor(ApiSitesResult.TCApiSitesResultVendorConfigItem config){
        if(config == null){
            return;
        }
        if(failedVendors == null){
            failedVendors = new ArrayList<>();
        }
        failedVendors.add(config.vendor);
    }

    /**
     * loadState only moves from -1 to 0 in reportRequest, then from 0 to 1 or from 0 to 2. Each
     * report method checks its start state, so each AdStore row is written at most once. Because
     * nothing sets the state back to -1, a later loadAd writes no second request row, and a
     * success arriving after failure writes nothing.
     */
    private void reportFailure() {
        if(loadState != 0){
            return;
        }
        loadState = 2;
        AdStore.insertUsed(slotId, 5, false, position, 2);
    }

    private void reportRequest() {
        if(loadState != -1){
            return;
        }
        loadState = 0;
        AdStore.insertUsed(slotId, 5, false, position, 0);
    }

    private void reportSuccess() {
        if(loadState != 0){
            return;
        }
        loadState = 1;
        AdStore.insertUsed(slotId, 5, false, position, 1);
    }

    private void reportReceive(int vendorId) {
        if(!loadReported) {
            loadReported = true;
            AdStore.insertRequest(slotId, AdManager.vendorKeyAt(vendorId), 5, position, true);
        }
    }

    /**
     * Skips only a repeat of the last reported vendor: failures from A, then B, then A again write
     * three rows, while A followed by A writes one.
     */
    private void reportFailedVendor(int vendorId) {
        if(lastReportedVendor != vendorId) {
            lastReportedVendor = vendorId;
            AdStore.insertRequest(slotId, AdManager.vendorKeyAt(vendorId), 5, position, false);
        }
    }

    @Override
    public void onAdClosed(int vendorIndex, boolean rewarded) {
        if(listener != null){
            listener.onAdClosed(vendorIndex, rewarded);
        }
    }

    @Override
    public void onAdMessage(String data) {
        if(listener != null){
            listener.onAdMessage(data);
        }

    }

    @Override
    public void onAdReceived(int vendorId) {
        AdLogger.debug(logTag, "onReceiveAd: vendorName = " + AdManager.vendorKeyAt(vendorId));
        if(listener != null) {
            listener.onAdReceived(vendorId);
        }
        reportReceive(vendorId);
        reportSuccess();
    }

    @Override
    public void onAdClicked(int vendorIndex) {
        if(listener != null) {
            listener.onAdClicked(vendorIndex);
        }
    }

    @Override
    public void onAdDisplayed(int vendorIndex) {
        if(listener != null) {
            listener.onAdDisplayed(vendorIndex);
        }
    }

    @Override
    public void onAdFailed(int vendorIndex, int errorCode) {
        Log.i("qx_ad", "AdNative onReceiveAdFailed " + AdManager.vendorKeyAt(vendorIndex));
        if(listener != null) {
            listener.onAdFailed(vendorIndex, errorCode);
        }
        reportFailedVendor(vendorIndex);
        addFailedVendor(currentConfig);
        // Retries only when there is no usable preferred vendor and the failing index matches the
        // config now in use, so a callback from a vendor that has since been replaced does not
        // start another round.
        if(AdManager.indexOfVendorKey(preferredVendor) < 0 && vendorIndex == AdManager.indexOfItem(currentConfig)){
            mainHandler.post(retryTask);
        }
    }

    public void destroy(){
        AdLogger.debug(logTag, "destroy: mCurrentVendor = " + currentVendor);
        // Cancelling retryTask first stops a queued retry from building a new wrapper after this
        // one is detached.
        mainHandler.removeCallbacks(retryTask);
        if(adViewWrapper != null){
            adViewWrapper.detach();
        } else {
            AdLogger.debug(logTag, "destroy: mAdViewWrapper = null");
        }
    }

    public void fillLayout(FrameLayout parent){
        AdLogger.debug(logTag, "fillNativeUi: mCurrentVendor = " + currentVendor);
        if(adViewWrapper != null){
            adViewWrapper.bindLayout(parent, adViewWrapper.getExtra());
        } else {
            AdLogger.debug(logTag, "fillNativeUi: mAdViewWrapper = null");
        }
    }

    public boolean isReady() {
        return adViewWrapper != null && adViewWrapper.isLoaded();
    }

    public void loadAd(){
        AdLogger.debug(logTag, "loadAd: ");
        if(activity == null){
            return;
        }
        // The old wrapper is detached before a new one is created, so at most one vendor view is
        // live per AdNative.
        releaseAdView();
        reportRequest();
        // A preferred vendor is looked up directly and ignores the failed list; otherwise the
        // failed list is passed to the picker.
        int index = AdManager.indexOfVendorKey(preferredVendor);
        if(index >= 0){
            currentConfig = AdManager.findItemForKeyById(slotId, 5, index);
        } else {
            currentConfig = AdManager.pickItemForKey(slotId, 5, failedVendors);
        }

        if (currentConfig == null) {
            Log.i("qx_ad", "AdNative no available ad vendor");
            reportFailure();
            return;
        }

        currentVendor = currentConfig.vendor;
        Log.i("qx_ad", "AdNative load " + currentConfig.vendor);
        Bundle extra = new Bundle();
        extra.putInt("NATIVE_UI_TYPE_KEY", nativeUiType);
        adViewWrapper = AdManager.getVendorByItem(currentConfig)
                .createView(5, currentConfig.key, extra, activity, null, this);
    }

    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            releaseAdView();
            if(activity == null){
                return;
            }
            // Trace: the first failure makes the count 1 and reloads, the second makes it 2 and
            // reloads, the third makes it 3 and reports failure, so three loads are tried in all.
            retryCount ++;
            if(retryCount < 3){
                loadAd();
            } else {
                reportFailure();
            }
        }
    };

    public void releaseAdView(){
        if(adViewWrapper != null){
            adViewWrapper.detach();
            adViewWrapper = null;
        }
        currentConfig = null;
    }

    public void setListener(AdListener2 listener) {
        this.listener = listener;
    }
}
