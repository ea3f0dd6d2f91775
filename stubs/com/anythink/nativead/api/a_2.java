package com.anythink.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.b.e;

import java.util.Map;

/**
 * Stand-in for the AnyThink SDK's native ad loader (ATNative; see com.anythink.core.b.c): a(map)
 * requests an ad and is answered "no fill"; a() gives the loaded ad, which there never is.
 */
public class a_2 {
    private final d listener;

    public a_2(Context context, String unitId, d listener) {
        this.listener = listener;
    }

    public void a(Map<String, Object> extra) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(new e(e.NO_FILL, "no fill"));
                }
            }
        });
    }

    public NativeAd a() {
        return null;
    }
}
