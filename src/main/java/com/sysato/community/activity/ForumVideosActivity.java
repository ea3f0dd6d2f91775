/*
 * Shows a ForumVideosFragment for one video type, passing the type on as an int argument and
 * titling the screen from the banner column's name.
 */
package com.sysato.community.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.ui.SingleFragmentActivity;
import com.sysato.community.fragment.ForumVideosFragment;
import com.sysato.community.models.HomeBanner;

public class ForumVideosActivity extends SingleFragmentActivity {

    private int type;
    private String title;

    @Override
    protected void onExtrasLoaded(Bundle extras) {
        // A missing type yields -1; with no column passed, title stays null and that null goes
        // straight to showTitle.
        type = extras.getInt("forum_videos_activity_type_key", -1);
        HomeBanner.Columns columns = extras.getParcelable("homebanner_data_columns_name_key");
        if (columns != null) {
            title = columns.name;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle(title);

        showFragmentWithInt(new ForumVideosFragment(),
                "forum_videos_activity_type_key", type);
    }
}
