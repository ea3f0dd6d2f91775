/*
 * Shows the posts of one forum channel: the channel id, and sometimes a title, come from the
 * launch extras, a PostsFragment is added with that id, and the title is set from the extras or a
 * default string. A private EventBus is registered in onCreate and unregistered in onDestroy. The
 * channel list requested over it is delivered to getChannels, which may replace the title with the
 * matching channel's name.
 */
package com.bravovio.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.bravovio.community.R;
import com.bravovio.community.base.BaseActivity;
import com.bravovio.community.fragment.PostsFragment;
import com.bravovio.community.helper.EventBusHelper;
import com.bravovio.community.models.GetChannelResult;
import com.bravovio.community.models.HomeBanner;
import com.bravovio.web.ResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForumPostsActivity extends BaseActivity {
    private int channelId;
    private String title;
    private HomeBanner.Tab tab;

    @Override
    protected void readExtras(Bundle bundle) {
        // A Tab extra supplies both id and title; with only the int extra, title stays null and
        // onCreate falls back to the default title.
        tab = bundle.getParcelable("forum_posts_activity_key");
        if (tab != null) {
            channelId = tab.id;
            title = tab.title;
        } else {
            channelId = bundle.getInt("forum_posts_activity_id_key");
        }
    }

    /**
     * 用频道名作为标题
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getChannels(ResultEvent<GetChannelResult.Chanel> event) {
        // Takes the first channel whose id equals channelId, e.g. channelId 7 against ids 3 and 7
        // sets the name of channel 7; with no match the title is left as it was.
        for (GetChannelResult.Chanel chanel : event.items) {
            if (channelId == chanel.id) {
                setTitleText(chanel.name);
                break;
            }
        }
    }

    private EventBus subscriber;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (subscriber == null) {
            subscriber = new EventBus();
        }
        registerEventBus(subscriber);
        PostsFragment postsFragment = new PostsFragment();
        addFragment(postsFragment, "forum_posts_activity_key", channelId);
        if (title == null) {
            setTitleText(getResources().getString(R.string.community_forum_posts_default_title));
        } else {
            setTitleText(title);
        }

        // Sent after the bus is registered so the reply on this bus can reach getChannels.
        EventBusHelper.requestChannels(subscriber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus(subscriber);
    }


}
