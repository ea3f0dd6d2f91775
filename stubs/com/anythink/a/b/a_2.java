package com.anythink.a.b;

import com.anythink.core.b.e;

/**
 * Stand-in for the AnyThink SDK's banner callback (ATBannerListener; see com.anythink.core.b.c):
 * a() loaded, a(e) failed, a(info) clicked, b(info) shown, c(info) refreshed, b(e) refresh failed.
 */
public interface a_2 {
    void a();

    void a(e error);

    void a(com.anythink.core.b.a_2 info);

    void b(com.anythink.core.b.a_2 info);

    void c(com.anythink.core.b.a_2 info);

    void b(e error);
}
