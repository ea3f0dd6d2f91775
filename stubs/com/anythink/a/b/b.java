package com.anythink.a.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.anythink.core.b.e;

/**
 * Stand-in for the AnyThink SDK's banner view (ATBannerView; see com.anythink.core.b.c): a() loads,
 * and the answer is always "no fill".
 */
public class b extends FrameLayout {
    private a_2 listener;

    public b(Context context) {
        super(context);
    }

    public void setUnitId(String unitId) {
    }

    public void setBannerAdListener(a_2 listener) {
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
}
