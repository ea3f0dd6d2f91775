package com.mobvista.msdk.out;

import com.mobvista.msdk.MobVistaSDK;

/** Stand-in for the Mobvista SDK's entry point (see com.mobvista.msdk.MobVistaSDK). */
public final class MobVistaSDKFactory {
    private static MobVistaSDK sdk;

    private MobVistaSDKFactory() {
    }

    public static synchronized MobVistaSDK getMobVistaSDK() {
        if (sdk == null) {
            sdk = new MobVistaSDK();
        }
        return sdk;
    }
}
