package com.mobvista.msdk;

/** Stand-in for the Mobvista SDK's settings (see com.mobvista.msdk.out.MVRewardVideoHandler). */
public final class MobVistaConstans {
    /** Play a rewarded video only once it is fully downloaded. */
    public static boolean IS_DOWANLOAD_FINSH_PLAY;

    private MobVistaConstans() {
    }
}
