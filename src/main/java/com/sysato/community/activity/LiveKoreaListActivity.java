/*
 * Hosts a KoreaVideosFragment under the living-list title string.
 */
package com.sysato.community.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.ui.SingleFragmentActivity;
import com.book.fiction.R;
import com.sysato.community.fragment.KoreaVideosFragment;

/**
 * 直播列表页
 */

public class LiveKoreaListActivity extends SingleFragmentActivity {

    private KoreaVideosFragment listFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showTitleResId(R.string.community_living_title);

        // Built only when there is no saved state, so after recreation no new fragment is made and
        // listFragment remains null.
        if (savedInstanceState == null) {
            listFragment = new KoreaVideosFragment();
            showFragment(listFragment);
        }

    }
}
