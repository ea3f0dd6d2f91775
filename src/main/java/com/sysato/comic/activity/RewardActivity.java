/*
 * Shows the reward ranking for one work, chosen by the detail_id extra, in two pager tabs, and
 * lets the user send rewards. Each tab is a RewardFragment cached in fragments, and its listener
 * writes the update time and a colored count into the header. The bottom bar opens a sheet with
 * three fixed amounts and a custom-amount dialog, and custom amounts above 1000 need a
 * confirmation first. sendReward posts the request through HttpApi. The result returns over the
 * event bus as a PostResult or a RequestError, and on success the returned REWARD_COUNT is added
 * to every created tab.
 */
package com.sysato.comic.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flyco.tablayout.SlidingTabLayout;
import com.sysato.comic.apps.fragments.rewards.RewardFragment;
import com.sysato.comic.layouts.dialog.BottomDialogFragment;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.dialog.ViewDialogFragment;
import com.sysato.comic.layouts.reward.RewardBottomView;
import com.sysato.comic.layouts.reward.RewardSelfView;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.RequestError;

import app.config.ErrorCodes;
import analytics.LogDispatcher;
import app.selection.AppUtils;
import app.selection.ImageHierarchyHelper;
import com.gyf.immersionbar.ImmersionBar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RewardActivity extends DarkTitleBarActivity {

    /**
     * Each row is one tab, in pager order. The first column is the title string, and the second is
     * the value passed to RewardFragment.newInstance as its first argument.
     */
    private static final int[][] RANK_TABS = {
            {R.string.reward_rank_month, 1},
            {R.string.reward_rank_all, 2}};

    /**
     * Indexed by the pager's current item, so it must keep the same order and length as RANK_TABS.
     */
    private static final int[] COUNT_LABELS = {
            R.string.user_month_reward_count,
            R.string.user_all_reward_count
    };

    /**
     * Shared by the amount sheet and the custom-amount confirm button, so one throttle covers
     * both.
     */
    private long lastClickTime;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private RewardPagerAdapter pagerAdapter;
    private SimpleDraweeView userHeadView;
    private TextView rewardCountView;
    private TextView updateTimeView;
    private LinearLayout rewardButtonLayout;
    /**
     * Keyed by tab position and filled lazily by getItem. Only fragments created there receive
     * count updates and login refreshes.
     */
    private SparseArray<RewardFragment> fragments = new SparseArray<>();
    /**
     * Guests get the fast login dialog instead of the amount sheet.
     */
    private OnClickListener bottomClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UserSession.isLoggedIn()) {
                showDialog("REWARD_BOTTOM_DIALOG_TAG");
            } else {
                showFastLoginDialog();
            }
        }
    };
    private RewardFragment.RewardListener rankListener = new RewardFragment.RewardListener() {
        @Override
        public void onRewardSelected(String time) {
            updateTimeView.setText(getResources().getString(R.string.reward_rank_update_time, time));
        }

        @Override
        public void onCountChanged(int all) {
            // The text is rebuilt from the total that the fragment reports, with the label of
            // whichever tab is showing now.
            rewardCountView.setText(buildRewardCountText(all));
        }
    };
    private OnClickListener rewardItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The sheet closes before the throttle check, so a rejected tap still dismisses it.
            dismissDialog("REWARD_BOTTOM_DIALOG_TAG");
            if (!checkClickInterval()) {
                return;
            }
            // The tapped item's tag must be an Integer from 0 to 3. Other values fall through the
            // switch and do nothing.
            int which = (Integer) v.getTag();
            switch (which) {
                case 0:
                    sendReward(10);
                    break;
                case 1:
                    sendReward(100);
                    break;
                case 2:
                    sendReward(1000);
                    break;
                case 3:
                    // Choosing the custom amount also sets lastClickTime, so confirming the custom
                    // dialog within one second of this tap is ignored.
                    showSelfRewardDialog();
                    break;
            }
        }
    };

    private OnClickListener selfRewardConfirmListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!checkClickInterval()) {
                return;
            }
            FragmentManager fm = getSupportFragmentManager();
            // Looks up the custom dialog by the tag that showSelfRewardDialog used. If it is gone,
            // or holds a different view, the tap does nothing.
            Fragment df = fm.findFragmentByTag("self_reward_dialog_tag");
            if (df != null) {
                ViewDialogFragment dialog = (ViewDialogFragment) df;
                View cv = dialog.getContentView();
                if (cv instanceof RewardSelfView) {
                    RewardSelfView selfRewardView = (RewardSelfView) cv;
                    String reawrdCount = selfRewardView.getSelfRewardStr();
                    int rewardC;
                    // Empty text, or a value of zero or less, keeps the dialog open and shows a
                    // toast. Text that is not a valid int makes Integer.parseInt throw
                    // NumberFormatException.
                    if (TextUtils.isEmpty(reawrdCount) || (rewardC = Integer.parseInt(reawrdCount)) <= 0) {
                        showToast(getApplicationContext(), R.string.reward_amount_null);
                    } else {
                        dismissDialog("self_reward_dialog_tag");
                        // Large amounts ask for confirmation first.
                        if (rewardC > 1000) {
                            // Example: 1500 opens the confirmation dialog with REWARD_COUNT 1500
                            // in its bundle, while 1000 or 500 is sent at once.
                            Bundle dialogBundle = new Bundle(1);
                            dialogBundle.putInt("REWARD_COUNT", rewardC);
                            showDialogWithBundle("CONFIRM_REWARD_DIALOG_TAG", dialogBundle);
                        } else {
                            sendReward(rewardC);
                        }
                    }
                }
            }
        }
    };

    // Allows at most one reward action per second.
    private boolean checkClickInterval() {
        // Example: a tap at 5000 ms passes and stores 5000, one at 5800 fails and leaves 5000
        // stored, and one at 6001 passes. While lastClickTime is still 0, the first tap passes.
        long timeMillis = System.currentTimeMillis();
        boolean canClick = timeMillis - lastClickTime > 1000;
        if (canClick) {
            lastClickTime = timeMillis;
        }
        return canClick;
    }

    /**
     * For a positive count, colors the formatted number inside the label of the visible tab. For
     * zero or less, it returns the plain hint text.
     */
    private SpannableString buildRewardCountText(int count) {
        if (count > 0) {
            String rewardCount = AppUtils.formatPopularity(this, count);
            int currentItem = viewPager.getCurrentItem();
            String fullText = getResources().getString(COUNT_LABELS[currentItem], rewardCount);
            // Assumes the label ends with exactly two characters after the number. Example: a
            // 20-character label holding a 4-character count gives end 18 and start 14, coloring
            // characters 14 to 17.
            int end = fullText.length() - 2;
            int start = end - rewardCount.length();
            SpannableString result = new SpannableString(fullText);
            result.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.manka_green)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return result;
        }
        return new SpannableString(getResources().getString(R.string.reward_hint_text));
    }

    private void bindViews() {
        tabLayout = findViewById(R.id.reward_tab);
        viewPager = findViewById(R.id.reward_page);
        userHeadView = (SimpleDraweeView) findViewById(R.id.user_head_img);
        rewardCountView = (TextView) findViewById(R.id.user_reward_count);
        rewardButtonLayout = (LinearLayout) findViewById(R.id.reward_button_layout);
        updateTimeView = findViewById(R.id.reward_update_time);
        // The adapter is set before setViewPager so the tab layout can take its titles from
        // getPageTitle.
        pagerAdapter = new RewardPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        rewardButtonLayout.setOnClickListener(bottomClickListener);
        ImageHierarchyHelper.applyImageStyle(userHeadView);
        // A null or empty avatar URL shows the built-in placeholder image.
        if (TextUtils.isEmpty(UserSession.getUser().imageUrl)) {
            userHeadView.setImageResource(R.drawable.person_head_image_none);
        } else {
            userHeadView.setImageURI(UserSession.getUser().imageUrl);
        }
    }

    /**
     * Adds the amount to each tab whose fragment exists. Positions that were never created are
     * skipped.
     */
    private void updateFragmentsRewardCount(int rewardCount) {
        for (int i = 0; i < RANK_TABS.length; i++) {
            RewardFragment fragment = fragments.get(i);
            if (null != fragment) {
                fragment.addRewardCount(rewardCount);
            }
        }
    }

    /**
     * Opens dialog 1000 before the request, and the bus handlers close it with
     * dismissProgressDialog. The outcome is posted to eventBus rather than returned.
     */
    private void sendReward(final int rewardCount) {
        showDialogById(1000);
        HttpApi.requestReward(getApplicationContext(), pendingDetailId, rewardCount, eventBus);
    }

    /**
     * Holds two pages, one per RANK_TABS row.
     */
    private class RewardPagerAdapter extends FragmentPagerAdapter {

        @Override
        public int getCount() {
            return RANK_TABS.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(RANK_TABS[position][0]);
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses the cached fragment for a position. The listener is set again on each call,
            // so a cached instance reports to rankListener.
            RewardFragment fragment = fragments.get(position);
            if (null == fragment) {
                fragment = RewardFragment.newInstance(RANK_TABS[position][1], pendingDetailId);
                fragments.append(position, fragment);
            }
            fragment.setRewardListener(rankListener);
            return fragment;
        }

        private RewardPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }

    private void showSelfRewardDialog() {
        // Skipped while the activity is finishing.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment displayDialog = fm.findFragmentByTag("self_reward_dialog_tag");
            // Removing an earlier dialog with the same tag in the same transaction keeps a single
            // custom dialog. That way the lookup in selfRewardConfirmListener finds this one.
            if (displayDialog != null) {
                ft.remove(displayDialog);
            }
            ViewDialogFragment dialog = ViewDialogFragment.newInstance();
            Bundle bundle = new Bundle(2);
            bundle.putInt("self_dialog_tag", 100);
            bundle.putInt("self_dialog_show_y", (int) getResources().getDimension(R.dimen.size_100));
            dialog.setArguments(bundle);
            RewardSelfView selfView = new RewardSelfView(RewardActivity.this);
            selfView.initHandler();
            selfView.setConfirmClickListener(selfRewardConfirmListener);
            dialog.setContentView(selfView);
            ft.add(dialog, "self_reward_dialog_tag");
            // commitAllowingStateLoss lets the commit run even after the state has been saved; the
            // dialog is then not kept across a restore.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.detail_reward_text);
        setContentView(R.layout.activity_reward_view);
        // Colors the status bar and the toolbar the same red with light status icons, and removes
        // the toolbar and action bar elevation. setElevation exists only from API 21.
        ImmersionBar immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarColor(R.color.reward_red_color);
        immersionBar.statusBarDarkFont(false);
        immersionBar.init();
        titleActivityLayout.setFitsSystemWindows(true);
        toolbar.setBackgroundResource(R.color.reward_red_color);
        setBackIcon();
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(0.f);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.f);
        }
        Intent intent = getIntent();
        if (null != intent) {
            // A missing or negative detail_id closes the page before the bus registration and the
            // views are set up.
            pendingDetailId = intent.getIntExtra("detail_id", -1);
            if (pendingDetailId < 0) {
                finish();
                return;
            }
        }
        // Registered before any sendReward call, so the PostResult and RequestError events reach
        // the handlers below.
        registerEventBus();
        bindViews();

        LogDispatcher.reportRewardShow(this, pendingDetailId);

        PageObserver pageObserver = new PageObserver(this, "20");
        getLifecycle().addObserver(pageObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError event) {
        // Only failures of the reward post are handled. Errors from other requests on the same bus
        // are ignored.
        if (ErrorCodes.REWARD_POST == event.code) {
            dismissProgressDialog();
            showToast(getApplicationContext(), R.string.reward_rice_fail);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardPostEvent(PostResult event) {
        // The dialog is dismissed before the code check, so any PostResult closes it, not only
        // reward results.
        dismissProgressDialog();
        if (null == event || ErrorCodes.REWARD_POST != event.code) {
            return;
        }
        if (event.isSuccess()) {
            showToast(getApplicationContext(), R.string.detail_dialog_reward_success_text);
            Bundle bundle = event.extras;
            if (null != bundle) {
                // getInt returns 0 when REWARD_COUNT is absent, which adds nothing to the tabs.
                int rewardCount = bundle.getInt("REWARD_COUNT");
                updateFragmentsRewardCount(rewardCount);
            }
        } else {
            // On failure, the message carried by the event is shown as it is.
            showToastText(getApplicationContext(), event.message);
        }
    }

    @Override
    protected Fragment createDialogFragmentByTag(String tag) {
        // The amount sheet is the view from createDialogViewByTag wrapped in a bottom-sheet
        // fragment. Other tags use the base fragment.
        if ("REWARD_BOTTOM_DIALOG_TAG".equals(tag)) {
            View dialogView = createDialogViewByTag(tag);
            BottomDialogFragment fragment = BottomDialogFragment.newInstance();
            fragment.setContentView(dialogView);
            return fragment;
        }
        return super.createDialogFragmentByTag(tag);
    }

    @Override
    protected View createDialogViewByTag(String tag) {
        if ("REWARD_BOTTOM_DIALOG_TAG".equals(tag)) {
            RewardBottomView rewardView = new RewardBottomView(this);
            rewardView.setItemClickListener(rewardItemClickListener);
            return rewardView;
        }
        return super.createDialogViewByTag(tag);
    }

    @Override
    protected View createDialogView(String tag, final Bundle data) {
        if ("CONFIRM_REWARD_DIALOG_TAG".equals(tag)) {
            // Defaults to 0 if the bundle lacks REWARD_COUNT. The confirm button closes the dialog
            // and then sends this value.
            final int rewardCount = data.getInt("REWARD_COUNT", 0);
            ConfirmMessageView rewardView = new ConfirmMessageView(this);
            rewardView.setMessage(getString(R.string.confirm_reward_text, rewardCount));
            rewardView.setCancelClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("CONFIRM_REWARD_DIALOG_TAG");
                }
            });
            rewardView.setConfirmClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("CONFIRM_REWARD_DIALOG_TAG");
                    sendReward(rewardCount);
                }
            });
            return rewardView;
        }
        return super.createDialogView(tag, data);
    }

    @Override
    protected void onLoginSucceeded(int type) {
        super.onLoginSucceeded(type);
        // After login, each created tab is refreshed. Tabs not created yet are built fresh when
        // first shown.
        for (int i = 0; i < RANK_TABS.length; i++) {
            RewardFragment fragment = fragments.get(i);
            if (null != fragment) {
                fragment.refresh();
            }
        }
    }
}
