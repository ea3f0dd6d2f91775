package com.bravovio.ad;

public final class LayoutResIds {
    public static final int layoutIdA;
    public static final int layoutIdB;
    public static final int layoutIdC;
    public static final int layoutIdD;

    static {
        layoutIdA = 2131492892;
        layoutIdB = 2131493167;
        layoutIdC = 2131493174;
        layoutIdD = 2131493175;
    }

}
