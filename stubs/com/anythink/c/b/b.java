package com.anythink.c.b;

import com.anythink.core.b.e;

/**
 * Stand-in for the AnyThink SDK's rewarded video callback (ATRewardVideoListener; see a_2): a()
 * loaded, a(e) failed, a(info) play start, b(info) play end, a(e, info) play failed, c(info)
 * closed, d(info) clicked, e(info) reward.
 */
public interface b {
    void a();

    void a(e error);

    void a(com.anythink.core.b.a_2 info);

    void b(com.anythink.core.b.a_2 info);

    void a(e error, com.anythink.core.b.a_2 info);

    void c(com.anythink.core.b.a_2 info);

    void d(com.anythink.core.b.a_2 info);

    void e(com.anythink.core.b.a_2 info);
}
