package com.bravovio.ad.media;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The house ("1kxun") ad view the video player holds a field for (PlayerActivity.qxunAdView); the
 * player calls nothing on it.
 */
public class QxunAdView extends FrameLayout {

    public QxunAdView(Context context) {
        super(context);
    }
}
