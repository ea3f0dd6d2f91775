package com.mobvista.msdk;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Mobvista (now Mintegral) SDK, a vendor AAR that no registry serves
 * (AdMobVista): it takes its settings and has no ad (see com.mobvista.msdk.out.MVRewardVideoHandler).
 */
public class MobVistaSDK {

    public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Application application) {
    }
}
