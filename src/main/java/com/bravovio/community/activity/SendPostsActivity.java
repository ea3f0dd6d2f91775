/*
 * Hosts a SendPostFragment for writing a post and turns the title bar's right text into a send
 * button. A click validates the fragment's content, opens loading dialog 1 and hands the post and
 * the account's access token to PostSender on a private EventBus. Replies come back on that bus as
 * SendPostResult or RequestError, and only those with request code 1001 are acted on. A success
 * toasts, records the post for userId, opens the returned data with UrlOpener and closes the
 * activity.
 */
package com.bravovio.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

import com.bravovio.action.UrlOpener;
import com.bravovio.community.AccountManager;
import com.bravovio.community.R;
import com.bravovio.community.base.BaseActivity;
import com.bravovio.community.fragment.SendPostFragment;
import com.bravovio.community.helper.PostSender;
import com.bravovio.community.helper.PostTracker;
import com.bravovio.community.models.SendPostResult;
import com.bravovio.web.RequestError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *   发送贴子
 */

public class SendPostsActivity extends BaseActivity {
    private SendPostFragment postFragment;
    private EventBus eventBusSubscriber;
    private String userId;

    @Override
    protected DialogFragment createDialogFragment(int id, Bundle args) {
        DialogFragment fragment = null;
        switch (id) {
            // Id 1 is the loading dialog opened just before sending and closed by hideDialog in
            // both reply handlers.
            case 1:
                fragment = createLoadingDialog(id, R.string.community_send_posts_action_loading, false, null);
                break;
            default:
                fragment = super.createDialogFragment(id, args);
                break;
        }
        return fragment;
    }

    @Override
    protected void onBackAction() {
        if (postFragment != null) {
            postFragment.handleBackAction();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment receives every result the activity gets.
        if (postFragment != null) {
            postFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The private bus is registered before any send, so replies posted on it reach the two
        // subscriber methods.
        if (eventBusSubscriber == null) {
            eventBusSubscriber = new EventBus();
        }
        registerEventBus(eventBusSubscriber);

        setTitleRes(R.string.community_send_posts_title);


        Bundle bundle=getIntent().getExtras();
        if (bundle!=null){
            // userId is only used to record a successful post through PostTracker.
            userId = bundle.getString("user_id");
        }


        postFragment = new SendPostFragment();
        addFragment(postFragment, intentExtras);
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(R.string.community_send_posts_action);
        titleRightText.setTextColor(getResources().getColor(R.color.home_item_intro));
        titleRightText.setOnClickListener(sendClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (eventBusSubscriber != null) {
            unregisterEventBus(eventBusSubscriber);
        }
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in order: missing or empty content shows the empty error, and under five
            // characters shows the hint (four letters fail, five pass). Only with a signed-in
            // account is the dialog opened and the post sent; without an account the click does
            // nothing.
            if (postFragment != null && postFragment.isAdded()) {
                SendPostFragment.PostContent content = postFragment.getPostContent();
                if (content == null) {
                    showToastRes(R.string.community_send_posts_error_empty);
                } else if (TextUtils.isEmpty(content.content)) {
                    showToastRes(R.string.community_send_posts_error_empty);
                } else if (content.content.length() < 5) {
                    showToastRes(R.string.community_send_posts_hint);
                } else if (AccountManager.getAccount() != null) {
                    openDialog(1);
                    PostSender.sendPost(eventBusSubscriber, content.forumId, content.content, content.pictures, content.video, AccountManager.getAccount().getAccessToken());
                }
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendPostResult(SendPostResult result) {
        // The dialog is hidden for every result, even those with another request code.
        hideDialog();
        if (result.requestCode == 1001) {
            if (result.isSuccess()) {
                showToastRes(R.string.community_send_posts_success);
                PostTracker.onPostSent(this, userId);
                // result.data is handed to UrlOpener before the activity finishes.
                UrlOpener.open(this, result.data);
                finish();
            } else {
                // The result's own message is shown as is.
                showToastText(result.message);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        hideDialog();
        // A request error tagged 1001 shows a generic failure toast.
        if (error.requestCode == 1001) {
            showToastRes(R.string.community_send_posts_failed);
        }
    }



}
