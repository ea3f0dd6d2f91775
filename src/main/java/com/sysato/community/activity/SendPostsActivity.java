/*
 * Screen for writing and submitting a forum post. onCreate registers a private EventBus, shows a
 * SendPostFragment with the launch extras and turns the toolbar's right text into a submit button.
 * submitListener validates the fragment's content and calls PostApi.sendPost with the provider
 * token while progress dialog 1 is shown. Replies arrive on the main thread as SendPostResult or
 * RequestError; both dismiss the dialog, and only code 1001 is acted on. Back presses and activity
 * results are passed on to the fragment.
 */
package com.sysato.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import app.bootstrap.ModuleBridge;
import app.ui.SingleFragmentActivity;
import app.melsano.MelsaNo;
import com.book.fiction.R;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.sysato.community.fragment.SendPostFragment;
import com.sysato.community.models.SendPostResult;
import com.bravovio.web.RequestError;

import d.g.b.forum.PostApi;
import app.forum.PostCache;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SendPostsActivity extends SingleFragmentActivity {

    /**
     * Read from the extras in onCreate and used only to clear that user's post cache after a
     * successful send.
     */
    private String userId;
    private EventBus eventBus;
    private SendPostFragment postFragment;

    @Override
    protected androidx.fragment.app.DialogFragment createFragment(int id, Bundle args) {
        switch (id) {
            case 1:
                // Id 1 is the loading dialog that showProgressDialog(1) opens during submission.
                return createDialog(id, R.string.community_send_posts_action_loading, false, null);
        }
        return super.createFragment(id, args);
    }

    @Override
    protected void onBackAction(boolean byBackButton) {
        if (postFragment != null) {
            postFragment.confirmQuit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (postFragment != null) {
            postFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (eventBus == null) {
            eventBus = new EventBus();
        }
        // Registering lets the two Subscribe handlers below receive replies posted to this bus;
        // onDestroy unregisters it.
        register(eventBus);

        showTitleResId(R.string.community_send_posts_title);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userId = bundle.getString("user_id");
        }
        postFragment = new SendPostFragment();
        showFragmentWithArgs(postFragment, extras);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(R.string.community_send_posts_action);
        rightTextView.setTextColor(getResources().getColor(R.color.home_item_intro));
        rightTextView.setOnClickListener(submitListener);
        PageObserver pageObserver = new PageObserver(this, "25");
        getLifecycle().addObserver(pageObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (eventBus != null) {
            unregister(eventBus);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        dismissProgressDialog();
        switch (error.code) {
            // Only 1001, the same code onSendPostResult checks, gets a toast; any other error just
            // closes the dialog.
            case 1001:
                showToast(R.string.community_send_posts_failed);
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendPostResult(SendPostResult result) {
        dismissProgressDialog();
        // Results with another code are ignored apart from closing the dialog. On success the
        // user's cache is cleared, result.data is opened via MelsaNo and the screen closes; on
        // failure the server message is shown.
        if (result.code == 1001) {
            if (result.isSuccess()) {
                showToast(R.string.community_send_posts_success);
                PostCache.clearUserCache(this, userId);
                MelsaNo.openString(this, result.data);
                finish();
            } else {
                showToastText(result.message);
            }
        }
    }

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (postFragment != null && postFragment.isAdded()) {
                SendPostFragment.PostContent content = postFragment.buildPostContent();
                // Checks run in order: no content or empty text gives the empty error, and fewer
                // than five characters gives the hint. So "abcd" is refused and "abcde" is sent.
                if (content == null) {
                    showToast(R.string.community_send_posts_error_empty);
                } else if (TextUtils.isEmpty(content.content)) {
                    showToast(R.string.community_send_posts_error_empty);
                } else if (content.content.length() < 5) {
                    showToast(R.string.community_send_posts_hint);
                } else {
                    // Without a provider, nothing is sent and no dialog appears.
                    if (ModuleBridge.getProvider() != null) {
                        showProgressDialog(1);
                        PostApi.sendPost(
                                eventBus,
                                content.title,
                                content.content,
                                content.images,
                                content.tagIds,
                                ModuleBridge.getProvider().getToken()
                        );
                    }
                }
            }
        }
    };
}
