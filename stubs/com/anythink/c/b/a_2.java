package com.anythink.c.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.b.e;

/**
 * Stand-in for the AnyThink SDK's rewarded video (ATRewardVideoAd; see com.anythink.core.b.c):
 * a() loads and is answered "no fill", b() says whether one is ready (never), c() shows, d() and
 * e() follow the activity's resume and pause, f() destroys.
 */
public class a_2 {
    private b listener;

    public a_2(Context context, String unitId) {
    }

    public void a(b listener) {
        this.listener = listener;
    }

    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(new e(e.NO_FILL, "no fill"));
                }
            }
        });
    }

    public boolean b() {
        return false;
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    public void f() {
    }
}
