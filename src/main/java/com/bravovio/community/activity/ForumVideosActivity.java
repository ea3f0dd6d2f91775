/*
 * Shows a VideosFragment for a video type taken from the launch extras, titled with the name of an
 * optional Columns extra.
 */
package com.bravovio.community.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bravovio.community.base.BaseActivity;
import com.bravovio.community.fragment.VideosFragment;
import com.bravovio.community.models.HomeBanner;

public class ForumVideosActivity extends BaseActivity {
    private int type;
    private String title;

    @Override
    protected void readExtras(Bundle bundle) {
        // Defaults to -1 when the extra is absent; title stays null when no Columns extra is
        // present.
        type = bundle.getInt("forum_videos_activity_type_key", -1);
        HomeBanner.Columns columns = bundle.getParcelable("homebanner_data_columns_name_key");
        if (columns!=null){
            title = columns.name;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(title);
        addFragment(new VideosFragment(), "forum_videos_activity_type_key", type);
    }
}
