/*
 * Shows a KoreaLiveListFragment under a fixed title.
 */
package com.bravovio.community.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bravovio.community.R;
import com.bravovio.community.base.BaseActivity;
import com.bravovio.community.fragment.KoreaLiveListFragment;

public class LiveKoreaListActivity extends BaseActivity {
    private KoreaLiveListFragment listFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleRes(R.string.community_living_title);
        // Added only when there is no saved state, so recreation does not add a second fragment;
        // listFragment then stays null.
        if (savedInstanceState == null) {
            listFragment = new KoreaLiveListFragment();
            addFragment(listFragment);
        }
    }
}
