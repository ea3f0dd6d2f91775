package com.anythink.nativead.b.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Stand-in for the AnyThink SDK's native banner view (ATNativeBannerView; see
 * com.anythink.core.b.c): a(extra) loads, and the answer is always "no fill".
 */
public class d extends FrameLayout {
    private b listener;

    public d(Context context) {
        super(context);
    }

    public void setBannerConfig(a_2 config) {
    }

    public void setUnitId(String unitId) {
    }

    public void setAdListener(b listener) {
        this.listener = listener;
    }

    public void a(Map<String, String> extra) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a("no fill");
                }
            }
        });
    }
}
