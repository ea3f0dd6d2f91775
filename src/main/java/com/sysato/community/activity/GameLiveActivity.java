/*
 * Opens a ChannelsFragment without arguments under a title taken from the banner column's page
 * name.
 */
package com.sysato.community.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.ui.SingleFragmentActivity;
import com.sysato.community.fragment.ChannelsFragment;
import com.sysato.community.models.HomeBanner;

public class GameLiveActivity extends SingleFragmentActivity {

    private String title;

    @Override
    protected void onExtrasLoaded(Bundle extras) {
        super.onExtrasLoaded(extras);
        // Reads pageName rather than name; with no column the title remains null.
        HomeBanner.Columns columns = extras.getParcelable("homebanner_data_columns_name_key");
        if (columns != null) {
            title = columns.pageName;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle(title);
        showFragment(new ChannelsFragment());
    }
}
