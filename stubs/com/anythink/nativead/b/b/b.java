package com.anythink.nativead.b.b;

/**
 * Stand-in for the AnyThink SDK's native banner callback (ATNativeBannerListener; see d): a()
 * loaded, a(msg) failed, a(info) clicked, b() closed, b(info) shown, c(info) refreshed, b(msg)
 * refresh failed.
 */
public interface b {
    void a();

    void a(String error);

    void a(com.anythink.core.b.a_2 info);

    void b();

    void b(com.anythink.core.b.a_2 info);

    void c(com.anythink.core.b.a_2 info);

    void b(String error);
}
