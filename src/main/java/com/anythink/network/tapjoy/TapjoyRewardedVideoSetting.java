/*
 * Holds a settable sender string and reports the fixed network type 10 through the overridden
 * interface method.
 */
package com.anythink.network.tapjoy;

import com.anythink.core.b.b;

public class TapjoyRewardedVideoSetting implements b {

    private String gcmSender;

    public String getGcmSender() {
        return gcmSender;
    }

    public void setGcmSender(String gcmSender) {
        this.gcmSender = gcmSender;
    }

    @Override
    public int getNetworkType() {
        return 10;
    }
}
