/*
 * Shows a GameLiveFragment under a title read from an optional Columns extra.
 */
package com.bravovio.community.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bravovio.community.base.BaseActivity;
import com.bravovio.community.fragment.GameLiveFragment;
import com.bravovio.community.models.HomeBanner;

/**
 *   游戏直播
 */

public class GameLiveActivity extends BaseActivity {
    private String title;

    @Override
    protected void readExtras(Bundle bundle) {
        super.readExtras(bundle);
        HomeBanner.Columns columns = bundle.getParcelable("homebanner_data_columns_name_key");
        if (columns!=null){
            // Uses the Columns title field, whereas ForumVideosActivity uses its name; title stays
            // null without the extra.
            title = columns.title;
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(title);
        addFragment(new GameLiveFragment());
    }
}
