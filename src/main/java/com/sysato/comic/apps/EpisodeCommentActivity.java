/*
 * Comment screen for one episode, with two tabs of EpisodeCommentFragment pages (hot and new)
 * above an edit box for posting. The cartoon id, type and episode id come from intent extras and
 * default to -1. Sending checks network, login and empty text, then posts through
 * HttpApi.postEpisodeComment and logs an analytics event. On success the callback calls
 * reloadComments, which posts a ShortcutLink on the default EventBus. Returning from request 1000
 * with result 1018 or 1019 triggers the same call.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.google.android.material.tabs.TabLayout;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.apps.fragments.comment.EpisodeCommentFragment;
import com.sysato.comic.apps.shortcut.ShortcutLink;
import com.sysato.comic.layouts.CommentEditView;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import analytics.AnalyticsUtil;
import analytics.LogDispatcher;
import app.config.ErrorCodes;
import app.context.SdkConfig;

import org.greenrobot.eventbus.EventBus;

public class EpisodeCommentActivity extends DarkTitleBarActivity {
    /**
     * The array order sets the tab order. getCount follows its length, and getItem maps position 0
     * to "hot" and any other position to "new".
     */
    private static final int[] tabTitles = new int[] {
            R.string.episode_comment_hottest_text, R.string.episode_comment_newest_text
    };


    private CommentPagerAdapter pagerAdapter;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private CommentEditView commentEditView;

    private int cartoonId;
    private int cartoonType;
    private int episodeId;

    /**
     * Posts on the global default EventBus, not the activity's eventBus field; nothing in this
     * class reloads directly.
     */
    private void reloadComments() {
        EventBus.getDefault().post(new ShortcutLink());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result codes from request 1000 lead to the same reload, and any other code does
        // nothing.
        if (requestCode == 1000) {
            if (resultCode == 1018) {
                reloadComments();
            } else if (resultCode == 1019) {
                reloadComments();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.episode_comment_title_text);
        setContentView(R.layout.activity_episode_comment);

        // -1 marks a missing extra and is passed on unchecked to the fragments, the post request
        // and analytics.
        cartoonId = getIntent().getIntExtra("cartoon_id", -1);
        cartoonType = getIntent().getIntExtra("cartoon_type", -1);
        episodeId = getIntent().getIntExtra("episode_id", -1);

        tabLayout = findViewById(R.id.tab_view);
        viewPager = findViewById(R.id.favorite_view_pager);
        pagerAdapter = new CommentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The adapter is set before setupWithViewPager so the tabs are filled at once from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        commentEditView = findViewById(R.id.comment_edit_view);
        commentEditView.setSendClickListener(sendClickListener);
        commentEditView.setEditTextHint(R.string.read_comment_edit_text_hint_text);
        PageObserver pageObserver = new PageObserver(this,"21");
        this.getLifecycle().addObserver(pageObserver);
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PrefsHelper.hideSoftInput(getApplicationContext(), commentEditView);
            sendComment(commentEditView.getEditTextToString());
        }
    };

    /**
     * Guards run in order: offline shows a toast, a missing access token opens the fast-login
     * dialog, and empty text shows a toast. Only then is the progress dialog shown and the request
     * sent. Text made only of spaces is not empty and is sent.
     */
    private void sendComment(String content) {
        if (!SdkConfig.networkConnected) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG).show();
            return;
        }

        if (!UserSession.hasAccessToken()) {
            showFastLoginDialog();
            return;
        }

        if (TextUtils.isEmpty(content)) {
            showToast(this, R.string.detail_comment_content_null_text);
            return;
        }
        showDialogById(1001);
        HttpApi.postEpisodeComment(cartoonId, episodeId, content, commentCallback);
        // The analytics event is logged when the request is sent, before any reply, so it counts
        // attempts as well as successes.
        LogDispatcher.reportReadCommend(this, cartoonId,episodeId, AnalyticsUtil.getTypeName(cartoonType));
    }

    private ResultListener commentCallback = new ResultListener() {
        @Override
        public void onResult(ResponseData response) {
            dismissProgressDialog();
            // Only COMMENT_POST is inspected. For any other code, the progress dialog just
            // closes with no toast.
            if (ErrorCodes.COMMENT_POST == response.code) {
                if (null != response.data) {
                    // Success means a status of exactly "success". The edit box hint is reset, but
                    // its text is not cleared in this class.
                    if ("success".equals(((PostResult) response.data).status)) {
                        if (commentEditView != null) {
                            commentEditView
                                    .setEditTextHint(R.string.read_comment_edit_text_hint_text);
                        }
                        reloadComments();
                        Toast.makeText(getApplicationContext(),
                                R.string.detail_comment_send_success_text, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.detail_comment_send_fail_text, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private class CommentPagerAdapter extends FragmentStatePagerAdapter {

        CommentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public @Nullable CharSequence getPageTitle(int position) {
            return getString(tabTitles[position]);
        }

        @Override
        public @NonNull Fragment getItem(int position) {
            // Only the sort key and episode id go to the fragment; the cartoon id is not passed.
            if (position == 0) {
                return EpisodeCommentFragment.newInstance("hot", episodeId);
            }
            return EpisodeCommentFragment.newInstance("new", episodeId);
        }
    }
}
