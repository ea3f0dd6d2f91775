package com.anythink.core.b;

import android.content.Context;

/**
 * Stand-in for the AnyThink (TopOn, formerly UpArpu) ad SDK, which no registry serves; the
 * wrappers (AdUpArpu, AdUparpuNativeBanner) call it by the minified names of the build they were
 * written against, and the stand-in keeps them. This is the SDK's start (ATSDK.init): it has no
 * ads to offer, so every banner and native request answers "no fill" (see e).
 */
public final class c {
    private c() {
    }

    public static void a(Context context, String appId, String appKey) {
    }
}
