package com.anythink.nativead.b.b;

/** Stand-in for the AnyThink SDK's native banner settings (ATNativeBannerConfig; see d): h is the size. */
public class a_2 {
    public c h;
}
