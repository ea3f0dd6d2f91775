package com.anythink.nativead.api;

import com.anythink.core.b.e;

/** Stand-in for the AnyThink SDK's native load callback (ATNativeNetworkListener): a() loaded, a(e) failed. */
public interface d {
    void a();

    void a(e error);
}
