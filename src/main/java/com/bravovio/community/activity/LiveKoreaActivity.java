/*
 * Shows a KoreaLiveFragment under a fixed title.
 */
package com.bravovio.community.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bravovio.community.R;
import com.bravovio.community.base.BaseActivity;
import com.bravovio.community.fragment.KoreaLiveFragment;

/**
 * 韩国直播
 */

public class LiveKoreaActivity extends BaseActivity {
    private KoreaLiveFragment koreaFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleRes(R.string.community_korea_live);
        // The fragment is added only on a fresh start; after recreation the restored one is kept
        // and koreaFragment stays null.
        if (savedInstanceState == null) {
            koreaFragment = new KoreaLiveFragment();
            addFragment(koreaFragment);
        }
    }
}
