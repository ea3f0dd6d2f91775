/*
 * Shows a forum channel's post list in one fragment and keeps the toolbar title in step with the
 * channel. onExtrasLoaded fixes the channel id, and also a name when a tab is passed. onCreate
 * hands the id to a ForumPostsTabFragment and shows that name or a default title. It then asks
 * SpecialPostsApi for the channel list on a private EventBus, and when the list arrives on the
 * main thread, getChannels overwrites the title with the matching channel's name.
 */
package com.sysato.community.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.ui.SingleFragmentActivity;
import com.book.fiction.R;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.sysato.community.fragment.ForumPostsTabFragment;
import com.sysato.community.models.GetChannelResult;
import com.sysato.community.models.HomeBanner;
import com.bravovio.web.ListResult;

import d.g.b.forum.SpecialPostsApi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForumPostsActivity extends SingleFragmentActivity {

    private int channelId;
    private String title;
    private HomeBanner.Tab tab;
    private EventBus eventBus;

    @Override
    protected void onExtrasLoaded(Bundle extras) {
        // A parcelled tab takes priority over the plain int id; without a tab, title stays null
        // and onCreate falls back to the default string.
        tab = extras.getParcelable("forum_posts_activity_key");
        if(tab != null){
            channelId = tab.id;
            title = tab.name;
        } else {
            channelId = extras.getInt("forum_posts_activity_id_key");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getChannels(ListResult<GetChannelResult.Chanel> event) {
        // Stops at the first channel whose id matches; if none matches, the title set in onCreate
        // stays.
        for (GetChannelResult.Chanel channel : event.items) {
            if (channelId == channel.id) {
                showTitle(channel.name);
                break;
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to whichever fragment sits in the container, so that fragment's own
        // request codes reach it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        register(eventBus);

        // The int id goes to the fragment under the same key name the tab extra used, but as an
        // int argument.
        showFragmentWithInt(new ForumPostsTabFragment(), "forum_posts_activity_key", channelId);

        if (title == null) {
            showTitle(getResources().getString(R.string.community_forum_posts_default_title));
        } else {
            showTitle(title);
        }
        SpecialPostsApi.getChannels(eventBus);
        PageObserver pageObserver = new PageObserver(this, "26");
        this.getLifecycle().addObserver(pageObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in onCreate so the subscriber stops receiving channel
        // lists.
        unregister(eventBus);
    }
}
