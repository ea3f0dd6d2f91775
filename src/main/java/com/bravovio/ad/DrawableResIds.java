package com.bravovio.ad;

public final class DrawableResIds {
    public static final int drawableIdA;
    public static final int drawableIdB;
    public static final int drawableIdC;
    
    static {
        drawableIdA = 2131165265;
        drawableIdB = 2131165266;
        drawableIdC = 2131165821;
    }
    
}
