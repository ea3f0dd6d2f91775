package com.bravovio.ad;

public final class StringResIds {
    public static final int stringIdA;
    public static final int stringIdB;
    public static final int stringIdC;
    public static final int stringIdD;

    static {
        stringIdA = 2131755042;
        stringIdB = 2131755043;
        stringIdC = 2131755049;
        stringIdD = 2131755050;
    }
}
