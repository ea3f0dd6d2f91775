package com.sysato.comic.apps.player;

import android.app.KeyguardManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.viewpager.widget.ViewPager;
import com.book.fiction.R;
import com.flyco.tablayout.SlidingTabLayout;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.apps.detail.CommentFragment;
import com.sysato.comic.layouts.CommentEditView;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.player.PlayRecord;
import com.sysato.comic.models.player.VideoSite;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdMiniInterstitial;
import com.bravovio.ad.BannerAd;
import com.bravovio.ad.InterstitialAdView;
import com.bravovio.ad.media.AdIpEntranceView;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import app.log.core.Logger;
import app.context.SdkConfig;
import app.media.player.VideoPlayerController;
import app.buy.ui.BuyButtonsHolder;
import app.selection.MemberChecker;
import app.player.callback.EpisodeListListener;
import app.player.callback.ToggleListener;
import app.player.util.NetDiagnostic;
import app.player.util.PlayerPrefs;

public class PlayerActivity extends EpisodeBuyActivity implements
        VideoPlayerController.PlaybackListener,
        VideoPlayerController.TitledPlaybackListener,
        EpisodeListListener,
        ToggleListener {

    private int pageIndex = 0;
    public boolean autoPlay2 = true;
    private int playState;

    /**
     * 当前观看的视频 ID
     */
    private int videoId;
    private int comicId;
    private String[] episodeUrls;
    private int[] qualityIds;
    private ScriptResult currentScript;
    private VideoSite videoSite;

    private int openCount;
    private int siteIndex;
    /**
     * 当前播放源的索引
     */
    private int siteIndex2 = -1;
    private int backupIndex;
    private String pendingUrl;

    /**
     * 当前视频段在之前总的视频段之前的索引
     */
    private int segmentIndex;
    /**
     * 当前视频段在视频段中的时间位置
     */
    private int episodeOffset;
    /**
     * 当前播放的视频 Episode
     */
    private int episodeIndex;
    /**
     * 将要播放的视频 Episode
     */
    private int tempEpisodeIndex;
    private int pendingEpisodeOffset;
    private boolean isCheckPurchase = false;
    private long detailTimestamp;

    private Animation commentHideAnim;
    private Animation moveUpAnim;
    private Animation fadeAnimation;
    private boolean nextButtonEnabled;

    private BottomPanel bottomPanel;

    private boolean hasScript;
    private CommentFragment commentAdapter;

    private int lockMargin;

    private EditText commentInput;
    private TextView commentCountText;
    private CommentEditView commentEditView;
    private View bottomControls;
    private View bottomBar;
    private ImageView controlLockButton;
    private RelativeLayout commentLayout;
    private AdIpEntranceView adEntrance;
    private int bufferingMessageRes;
    private int videoWidth;
    private int videoHeight;
    /**
     * 当前播放的视频ID
     */
    private int currentEpisodeId2 = -1;
    private Drawable fullscreenIcon;
    private Drawable activeIcon;

    private BuyButtonsHolder adController2;
    private AdMiniInterstitial adManager;
    private boolean adShown;

    /**
     * Eases from 0 towards 1 while oscillating: f(t) = 1 - e^(-t/decay) * cos(frequency * t). With
     * decay 0.3 and frequency 8, f(1) is about 1.005, so the motion overshoots slightly and
     * settles near the end.
     */
    private static class DampedOscillationInterpolator implements Interpolator {
        double decay = 1;
        double frequency = 10;

        DampedOscillationInterpolator(double decay, double freq) {
            this.decay = decay;
            this.frequency = freq;
        }

        @Override
        public float getInterpolation(float input) {
            return (float) (1 + -1 * Math.pow(Math.E, -input / decay) * Math
                    .cos(frequency * input));
        }
    }

    private boolean adPlaying;
    private boolean adConfigLoaded;
    public boolean adSkippable;
    public boolean adEnabled;
    private boolean adDisabled;
    private boolean adLoaded = false;

    private FrameLayout adContainer;
    private PlayerHandler playerHandler;
    private ShowChangeLayout showChangeLayout;

    private ConstraintLayout rootLayout;
    private BannerAd adBanner;
    private boolean interstitialPending;

    private int bubblePadding;

    private TextView episodeText;
    private InterstitialAdView adView3;
    private TextView durationText2;
    private boolean isAdLoading;
    private LinearLayout adContainer2;
    private int bubbleY;

    private ViewPager viewPager;

    private SlidingTabLayout tabLayout;

    public int screenWidth;

    private AudioManager audioManager2;
    private int maxVolume2;
    private float currentVolume;
    private float initialVolume;

    private FrameLayout playerContainer;

    private Runnable bufferingRunnable = new Runnable() {
        @Override
        public void run() {
            PlayerActivity.this.bufferingView.setVisibility(View.VISIBLE);
            PlayerActivity.this.loadingBackground.setVisibility(View.GONE);
            PlayerActivity.this.bufferingText.setText(R.string.video_buffering);
        }
    };

    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            PlayerActivity.this.hideControls();
        }
    };

    private Runnable resetPlayButtonRunnable = new Runnable() {
        @Override
        public void run() {
            PlayerActivity.this.playButton.setImageResource(R.drawable.play_btn_select_new);
        }
    };

    private Runnable enableDownloadTask = new Runnable() {
        @Override
        public void run() {
            PlayerActivity.this.nextButton.setEnabled(PlayerActivity.this.nextButtonEnabled);
        }
    };

    private Runnable errorDialogRunnable = new Runnable() {
        @Override
        public void run() {
            PlayerActivity.this.showDialogByTag("video_url_error_dialog_tag");
        }
    };

    private Runnable resumeAdRunnable = new Runnable() {
        @Override
        public void run() {
            // The banner exists only when initAds created it.
            if (PlayerActivity.this.adBanner != null) {
                PlayerActivity.this.adBanner.resume();
            }
        }
    };

    private void dismissKeyguard() {
        final KeyguardManager.KeyguardLock keyguardLock = getKeyguardLock();
        if (keyguardLock != null) {
            keyguardLock.disableKeyguard();
        }
    }

    private void loadMoveAnimations() {
        commentHideAnim = AnimationUtils.loadAnimation(this, R.anim.move_down);
        moveUpAnim = AnimationUtils.loadAnimation(this, R.anim.move_up);
    }

    /**
     * Picks the player size for the mode: 0 fills the whole view, 2 uses the video's own pixel
     * size, and any other mode fits the video inside the view. The longer view side is always used
     * as the width, whatever the orientation.
     */
    private void fitVideoSize(int screenMode) {
        // A zero video size would divide by zero in the fit branch below, so nothing is resized
        // until both sizes are known.
        if (this.videoWidth == 0 || this.videoHeight == 0) {
            return;
        }
        final int viewWidth = this.rootLayout.getWidth();
        final int viewHeight = this.rootLayout.getHeight();
        final int max = Math.max(viewWidth, viewHeight);
        final int min = Math.min(viewWidth, viewHeight);
        if (max <= 0 || min <= 0) {
            return;
        }
        final int videoWidth = this.videoWidth;
        final int videoHeight = this.videoHeight;
        switch (screenMode) {
            case 0:
                handlePlayerEvent(max, min);
                return;
            default:
                // Fit the video inside the view, keeping its aspect ratio
                final int n = max * videoHeight;
                final int n2 = videoWidth * min;
                if (n > n2) {
                    handlePlayerEvent(n2 / videoHeight, min);
                    return;
                }
                handlePlayerEvent(max, n / videoWidth);
                return;
            case 2:
                handlePlayerEvent(videoWidth, videoHeight);
        }
    }

    /**
     * View state is changed through uiHandler, so these calls can come from a thread other than
     * the UI thread.
     */
    private void disableControls() {
        this.nextButtonEnabled = false;
        this.uiHandler.post(this.enableDownloadTask);
    }

    private void saveComicHistory() {
        // Needs both a signed-in user and loaded comic details.
        if (UserSession.hasAccessToken() && this.comicDetail != null) {
            HttpApi.fetchReadCouponsAsync(this.comicDetail.comicId, this.couponListener);
        }
    }

    /**
     * The next-button state is computed here and applied on the UI thread by enableDownloadTask.
     */
    private void refreshControlState() {
        this.hasPreviousEpisode();
        this.nextButtonEnabled = this.hasNextEpisode();
        this.uiHandler.post(this.enableDownloadTask);
        this.uiHandler.post(this.updateSectionRunnable);
    }

    private void hideCommentInput() {
        this.commentInput.clearFocus();
        PrefsHelper.hideSoftInput(this.getApplicationContext(), this.commentEditView);
        // The listener is attached before the animation starts so its end callback is not missed.
        this.commentHideAnim.setAnimationListener(this.hideCommentListener);
        this.commentEditView.startAnimation(this.commentHideAnim);
    }

    /**
     * Measured unbounded so the input view has a size before the first layout pass.
     */
    private void initCommentView() {
        (this.commentEditView = (CommentEditView) findViewById(R.id.detail_comment_input_view)).measure(
                View.MeasureSpec.makeMeasureSpec(0, 0),
                View.MeasureSpec.makeMeasureSpec(0, 0));
        this.commentInput = this.commentEditView.getEditView();
        this.commentEditView.setSendClickListener(this.sendCommentListener);
        this.commentEditView.setVisibility(View.GONE);
        this.commentInput.setVisibility(View.GONE);
        this.commentInput.setEnabled(true);
        // The input is clickable but not focusable, so a tap reaches the listener, which opens the
        // edit dialog or the login page, and never the keyboard.
        this.commentInput.setFocusable(false);
        this.commentInput.setClickable(true);
        this.commentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserSession.hasAccessToken()) {
                    PlayerActivity.this.showDialogByTag("edit_dialog_tag");
                } else {
                    PlayerActivity.this.openLoginPage();
                }
            }
        });
    }

    /**
     * Any level above 0 shows the same icon; only 0 shows the muted icon.
     */
    private void updateVolumeIcon(final int progress) {
        if (progress >= 50) {
            this.showChangeLayout.setImageResource(R.drawable.ic_volume_up_black_48dp);
        } else if (progress > 0) {
            this.showChangeLayout.setImageResource(R.drawable.ic_volume_up_black_48dp);
        } else {
            this.showChangeLayout.setImageResource(R.drawable.ic_volume_off_black_48dp);
        }
        this.showChangeLayout.setProgress(progress);
        this.showChangeLayout.show();
    }

    /**
     * An existing pause ad is destroyed when one was already marked shown or when hiding is
     * requested. A new ad is shown only when one is requested and none is left.
     */
    private void toggleAdView(boolean adShown) {
        if (this.adShown || !adShown) {
            if (this.adManager != null) {
                this.adManager.destroyAd();
                this.rootLayout.removeView(this.adManager);
                this.adManager = null;
            }
        }
        this.adShown = false;
        if (adShown && this.adManager == null) {
            this.showPauseAd();
        }
    }

    private void showNoticeText() {
        if (this.comicDetail == null) {
            return;
        }
        if (!TextUtils.isEmpty(this.comicDetail.freePrompt)) {
            this.commentCountText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The purchase check is cleared and the controls restored before playback resumes. Without a
     * script the error task runs instead.
     */
    private void dismissPayInfoView() {
        this.isCheckPurchase = false;
        Logger.d("player").d("dismissPayInfoView mIsCheckPurchase = " + this.isCheckPurchase);
        this.adController2.hide();
        this.controlLockButton.setVisibility(View.VISIBLE);
        this.bottomBar.setVisibility(View.VISIBLE);
        this.bottomControls.setVisibility(View.VISIBLE);
        showControls();
        cancelAutoHide();
        if (this.currentScript != null) {
            sendPlayMessage();
        } else {
            this.uiHandler.post(this.showErrorTask);
        }
    }

    private void loadOrderIcons() {
        this.fullscreenIcon = this.getResources().getDrawable(R.drawable.inverted_order);
        this.activeIcon = this.getResources().getDrawable(R.drawable.correct_order);
    }

    /**
     * Pending progress messages are removed first, so at most one is queued.
     */
    private void resendProgressMessage() {
        if (this.playerHandler == null) {
            return;
        }
        this.playerHandler.removeMessages(25);
        this.playerHandler.sendEmptyMessage(25);
    }

    private void reloadPlayer() {
        this.moveToNextEpisode();
    }

    private void addFloatingWidget() {
        this.bottomPanel = new BottomPanel(this);
        // -2 is wrap-content; rules 11 and 12 pin the panel to the parent's right and bottom
        // edges.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(11);
        layoutParams.addRule(12);
        layoutParams.bottomMargin = (int) this.getResources().getDimension(R.dimen.size_60);
        this.bottomPanel.setVisibility(View.GONE);
        this.commentLayout.addView(this.bottomPanel, layoutParams);
        this.bottomPanel.setHistoryButtonVisible(this.autoPlay2);
    }

    private void setVolume(float n) {
        applyVolume(n, true);
    }

    /**
     * Retries in a fixed order: reopen the current URLs while openCount is below 2, then move to
     * the next backup URL list of the script, then the next video site, and only when all of these
     * are used up run a diagnosis and show the error dialog.
     */
    private void playNextSource() {
        if (this.episodeUrls != null && this.episodeUrls.length > 0) {
            // The log tag depends only on whether backupIndex is non-negative, not on whether the
            // open succeeds.
            this.recordSegmentLog(this.backupIndex >= 0 ? "open_backup" : "open_url", 0);
        }
        if (this.episodeUrls != null && this.episodeUrls.length > 0 &&
                this.openCount < 2) {
            this.openPlayUrl();
        } else if (this.currentScript != null && this.currentScript.backupUrls != null &&
                ++this.backupIndex < this.currentScript.backupUrls.length &&
                (
                        this.episodeUrls = this.currentScript.backupUrls[this.backupIndex]
                ) != null) {
            // qualityIds only grows, so it always has at least one slot per URL of the list now in
            // use.
            if (this.qualityIds == null || this.qualityIds.length < this.episodeUrls.length) {
                this.qualityIds = new int[this.episodeUrls.length];
            }
            // Each backup list starts with a fresh retry count.
            this.openCount = 0;
            this.startPlayback(isSourceUsable(this.currentScript));
        } else if (siteIndex >= 0 && videoSite != null && (siteIndex2 +
                1) % videoSite.sites.length != siteIndex) {
            this.loadVideoSite((siteIndex2 + 1) % videoSite.sites.length, null);
        } else {
            // The diagnosis only runs when segmentIndex points inside the current URL list.
            if (this.episodeUrls != null && this.segmentIndex >= 0 && this.segmentIndex < this.episodeUrls.length) {
                NetDiagnostic.startDiagnose(this.episodeUrls[this.segmentIndex], this.videoId, this.episodeIndex);
            }
            this.uiHandler.post(this.errorDialogRunnable);
        }
    }

    private void createDetailFragment() {
        final Bundle arguments = new Bundle();
        arguments.putSerializable("detail_info", this.comicDetail);
        arguments.putLong("detail_new_episode_time", this.detailTimestamp);
        this.commentAdapter = this.createToolsFragment(arguments);
    }

    /**
     * Stream 3 is the music stream. The system volume is read only once, on the first call, so
     * initialVolume keeps the level from before any change made here.
     */
    private void applyVolume(float currentVolume, final boolean b) {
        if (this.audioManager2 == null) {
            this.audioManager2 = (AudioManager) this.getSystemService(AUDIO_SERVICE);
            this.maxVolume2 = this.audioManager2.getStreamMaxVolume(3);
            this.initialVolume = this.audioManager2.getStreamVolume(3);
        }
        this.currentVolume = currentVolume;
        // The value is clamped to 0..max and then truncated, e.g. 7.8 becomes 7. Only calls with b
        // set store the level.
        if (this.currentVolume > this.maxVolume2) {
            this.currentVolume = this.maxVolume2;
        } else if (this.currentVolume < 0.0f) {
            this.currentVolume = 0.0f;
        }
        this.audioManager2.setStreamVolume(3, (int) this.currentVolume, 0);
        if (b) {
            PlayerPrefs.saveLastVolume(this, this.currentVolume);
        }
    }

    /**
     * Quits the looper of the calling thread, so this has to run on the player thread; Android
     * refuses to quit the main looper and throws. playerHandler is cleared afterwards so later
     * calls such as resendProgressMessage do nothing.
     */
    private void releasePlayer() {
        this.interstitialPending = false;
        this.uiHandler.post(this.resumeAdRunnable);
        this.stopPlayback();
        // The script result is released before the reference is dropped, and hasScript is reset
        // along with it.
        ScriptUtils.releaseResult(this.currentScript);
        this.hasScript = false;
        this.currentScript = null;
        final Looper myLooper = Looper.myLooper();
        if (myLooper != null) {
            myLooper.quit();
        }
        this.playerHandler = null;
    }

    private void initAds() {
        if (MemberChecker.isMember()) {
            return;
        }
        // Banners load only for non-members whose month card has expired, on Wi-Fi, with the ad
        // config loaded and no ad playing.
        if (!PrefsHelper.isMonthCardExpired(this.getApplicationContext()) || !SdkConfig.wifiConnected ||
                this.adPlaying ||
                !this.adConfigLoaded) {
            return;
        }
        (this.adBanner = new BannerAd(this)).setVideoId(this.videoId);
        if (this.adEnabled) {
            this.adBanner.setVendorId("1kxun");
        }
        this.adBanner.setListener(this.adCallback);
        this.adBanner.setPosition("player");
        this.adBanner.setDisabled(this.adDisabled);
        this.adContainer.addView(this.adBanner);
        // The interstitial is created at most once, and not while another ad load is in progress.
        if (!this.isAdLoading && this.adView3 == null) {
            (this.adView3 = new InterstitialAdView(this)).setVideoId(this.videoId);
            this.adView3.setPosition("player");
            if (this.adSkippable) {
                this.adView3.setVendorKey(AdManager.vendorKeyAt(0));
            }
            this.rootLayout.addView(this.adView3);
            this.adView3.setListener(new AdListener2() {
                @Override
                public void onAdFailed(final int n, final int n2) {
                }

                @Override
                public void onAdReceived(final int n) {
                }

                @Override
                public void onAdStateChanged(final int index, final boolean b) {
                    PlayerActivity.this.flushLogsAndNotify();
                    PlayerActivity.this.finish();
                }

                @Override
                public void onAdClicked(final int n) {
                }

                @Override
                public void onAdClosed(final int n) {
                }

                @Override
                public void onAdMessage(final String s) {
                    PlayerActivity.this.handleAdMessage(s);
                }
            });
            this.adView3.load();
        }
    }

    /**
     * The pending URL and buffering message are cleared even while an ad plays; only the buffering
     * view is skipped then.
     */
    private void showBuffering() {
        this.bufferingMessageRes = -1;
        this.pendingUrl = null;
        if (this.adPlaying) {
            return;
        }
        this.uiHandler.post(this.bufferingRunnable);
    }

    /**
     * episodeIndex is always one less than tempEpisodeIndex. The episode is written to history
     * before its saved position is read.
     */
    private void loadEpisodeData() {
        this.playState = -1;
        this.episodeIndex = this.tempEpisodeIndex - 1;
        Logger.d("player").d("mState = " + this.playState + " | mEpisode = " + this.episodeIndex + " | mTempEpisodeIndex = " + this.tempEpisodeIndex
                + " | mVideoId = " + this.videoId);
        HistoryDao.addVideoEpisodeHistory(this.videoId, this.currentEpisodeId2);
        final PlayRecord videoDetail = HistoryDao.getVideoDetail(this.comicId, this.episodeIndex);
        if (videoDetail != null) {
            Logger.d("player").d(videoDetail);
            // A negative saved total means there is no usable progress, so the whole position is
            // reset to the start of the first segment.
            if (videoDetail.totalPosition < 0) {
                videoDetail.totalPosition = 0;
                videoDetail.urlPosition = 0;
                videoDetail.urlIndex = 0;
            }
            // The total position is split into the time before the current segment and the offset
            // inside it. A total of 95 with urlPosition 35 gives 60 from earlier segments,
            // resuming 35 into segment urlIndex.
            this.pendingEpisodeOffset = videoDetail.totalPosition - videoDetail.urlPosition;
            this.episodeOffset = videoDetail.urlPosition;
            this.segmentIndex = videoDetail.urlIndex;
        } else {
            this.episodeOffset = 0;
            this.pendingEpisodeOffset = 0;
            this.segmentIndex = 0;
        }
        this.showLoading(R.string.loading_video_data);
        HttpApi.fetchVideoInfo(this.videoId, this.videoCallback);
    }

    /**
     * The bubble appears only for a comic that passes isComicStatusThree and whose stored value
     * for its title is below episodesCount - 1.
     */
    private void showUpdateBubble() {
        if (!PrefsHelper.isComicStatusThree(this.comicDetail)) {
            return;
        }
        if (PrefsHelper.getIntValue(this.getApplicationContext(), this.comicDetail.title) < this.comicDetail.episodesCount - 1) {
            (this.adContainer2 = new LinearLayout(this)).setOrientation(LinearLayout.VERTICAL);
            this.adContainer2.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
            (this.durationText2 = new TextView(this)).setTextColor(-1);
            this.durationText2.setTextSize(0, this.getResources().getDimension(R.dimen.text_extra_smaller_size));
            this.durationText2.setText(this.getResources().getString(R.string.detail_update_to, new Object[]{
                    this.comicDetail.episodesCount
            }));
            this.durationText2.setTextColor(this.getResources().getColor(R.color.white));
            this.durationText2.setBackgroundResource(R.drawable.episode_pop_upside_bg);
            // 17 is centre gravity. The second label has the same text but stays invisible and
            // only keeps its space.
            this.durationText2.setGravity(17);
            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-2, -2);
            this.adContainer2.addView(this.durationText2, layoutParams);
            (this.episodeText = new TextView(this)).setTextColor(-1);
            this.episodeText.setTextSize(0, this.getResources().getDimension(R.dimen.text_extra_smaller_size));
            this.episodeText.setText(this.getResources().getString(R.string.detail_update_to, new Object[]{
                    this.comicDetail.episodesCount
            }));
            this.episodeText.setBackgroundResource(R.drawable.episode_pop_downside_bg);
            this.episodeText.setTextColor(this.getResources().getColor(R.color.white));
            this.episodeText.setVisibility(View.INVISIBLE);
            this.episodeText.setGravity(17);
            this.adContainer2.addView(this.episodeText, layoutParams);
            // Measured unbounded so its height is known before layout and can be used to place it.
            this.adContainer2.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            final int measuredHeight = this.adContainer2.getMeasuredHeight();
            final int[] array = new int[2];
            this.tabLayout.getLocationOnScreen(array);
            final int[] array2 = new int[2];
            this.commentLayout.getLocationOnScreen(array2);
            // Centres the bubble vertically on the tab bar, relative to commentLayout. Tab top
            // 400, layout top 100, bubble 60 high, tabs 48 high: 400 - 100 - 30 + 24 = 294.
            this.bubbleY = array[1] - array2[1] - measuredHeight / 2 + this.tabLayout.getMeasuredHeight() / 2;
            // The left padding puts the bubble 5/9 of the way across, e.g. 600 px on a 1080 px
            // screen.
            this.bubblePadding = this.screenWidth * 5 / 9;
            this.adContainer2.setPadding(this.bubblePadding, this.bubbleY, 0, 0);
            this.commentLayout.addView(this.adContainer2, new ViewGroup.LayoutParams(-2, -2));
            // Both labels switch the pager to page 1.
            this.durationText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    PlayerActivity.this.viewPager.setCurrentItem(1);
                }
            });
            this.episodeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    PlayerActivity.this.viewPager.setCurrentItem(1);
                }
            });
        }
    }

    private void showCommentInput() {
        PrefsHelper.showSoftInput2(this.getApplicationContext(), this.commentEditView);
        this.commentInput.setVisibility(View.VISIBLE);
        this.commentEditView.setVisibility(View.VISIBLE);
        this.commentHideAnim.setAnimationListener(this.showCommentListener);
        this.commentEditView.startAnimation(this.moveUpAnim);
    }

    /**
     * Two paths: API 16 and up plays a 300 ms entry followed by a spring, while older versions
     * play a 500 ms entry with the oscillating interpolator. In both, the title slides in only
     * when pageIndex is not 1.
     */
    private void animateEpisodePopup() {
        this.adEntrance.setVisibility(View.VISIBLE);
        this.adEntrance.title.setVisibility(View.INVISIBLE);
        this.adEntrance.avatar.setVisibility(View.VISIBLE);
        this.adEntrance.ripple.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 16) {
            final SpringForce springForce = new SpringForce(0.0f);
            springForce.d(0.4f);
            springForce.f(200.0f);
            final SpringAnimation springAnimation = new SpringAnimation(this.adEntrance, DynamicAnimation.m);
            springAnimation.setSpring(springForce);
            springAnimation.b(new DynamicAnimation.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd(final DynamicAnimation dynamicAnimation, final boolean canceled, final float value, final float velocity) {
                    if (PlayerActivity.this.pageIndex != 1) {
                        PlayerActivity.this.adEntrance.title.setVisibility(View.VISIBLE);
                        final Animation animation = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 1.0f, 1, 0.0f);
                        final Animation animation2 = new AlphaAnimation(0.3f, 1.0f);
                        animation.setDuration(300L);
                        animation2.setDuration(300L);
                        final AnimationSet animationSet = new AnimationSet(true);
                        animationSet.addAnimation(animation);
                        animationSet.addAnimation(animation2);
                        PlayerActivity.this.adEntrance.title.startAnimation(animationSet);
                        PlayerActivity.this.adLoaded = false;
                    }
                }
            });
            // Relative-to-self values, so the entrance slides in from one view width to the right
            // while growing from 20% scale about its centre.
            final Animation animation = new TranslateAnimation(1, 1.0f, 1, 0.0f, 1, 0.0f, 1, 0.0f);
            final Animation animation2 = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, 1, 0.5f, 1, 0.5f);
            final Animation animation3 = new AlphaAnimation(0.3f, 1.0f);
            animation3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    // The spring is started only after the fade-in ends, so the two motions do not
                    // overlap.
                    PlayerActivity.this.startTipLoop();
                    springAnimation.c();
                    springAnimation.i(-70.0f);
                    springAnimation.j();
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationStart(final Animation animation) {
                }
            });
            animation.setDuration(300L);
            animation2.setDuration(300L);
            animation3.setDuration(300L);
            final AnimationSet set = new AnimationSet(true);
            set.addAnimation(animation);
            set.addAnimation(animation2);
            set.addAnimation(animation3);
            // Fill-after keeps the entrance at its final state once the set ends.
            set.setFillAfter(true);
            set.setFillEnabled(true);
            this.adEntrance.startAnimation(set);
            return;
        }
        final TranslateAnimation translateAnimation = new TranslateAnimation(1, 1.0f, 1, 0.0f, 1, 0.0f, 1, 0.0f);
        final ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f, 1, 0.5f, 1, 0.5f);
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                if (PlayerActivity.this.pageIndex != 1) {
                    PlayerActivity.this.startTipLoop();
                    PlayerActivity.this.adEntrance.title.setVisibility(View.VISIBLE);
                    final Animation animation2 = new TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 1.0f, 1, 0.0f);
                    final Animation animation3 = new AlphaAnimation(0.3f, 1.0f);
                    animation2.setDuration(300L);
                    animation3.setDuration(300L);
                    final AnimationSet set = new AnimationSet(true);
                    set.addAnimation(animation2);
                    set.addAnimation(animation3);
                    PlayerActivity.this.adEntrance.title.startAnimation(set);
                    PlayerActivity.this.adLoaded = false;
                }
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
            }
        });
        translateAnimation.setDuration(500L);
        scaleAnimation.setDuration(500L);
        alphaAnimation.setDuration(500L);
        final AnimationSet set2 = new AnimationSet(true);
        set2.addAnimation(translateAnimation);
        set2.addAnimation(scaleAnimation);
        set2.addAnimation(alphaAnimation);
        set2.setInterpolator(new DampedOscillationInterpolator(0.3, 8.0));
        this.adEntrance.startAnimation(set2);
    }
}
