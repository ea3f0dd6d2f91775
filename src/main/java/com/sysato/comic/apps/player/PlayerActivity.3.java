package com.sysato.comic.apps.player;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.book.fiction.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.flyco.tablayout.SlidingTabLayout;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.apps.detail.CommentFragment;
import com.sysato.comic.layouts.CommentEditView;
import com.sysato.comic.logics.CloudHistorySync;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiCommentsList;
import com.sysato.comic.models.ApiConfiguration;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.player.VideoInfoResult;
import com.sysato.comic.models.player.VideoSite;
import com.bravovio.ad.AdFrameLayout;
import com.bravovio.ad.AdLoadListener;
import com.bravovio.ad.AdStore;
import com.bravovio.ad.BannerAd;
import com.bravovio.ad.media.AdIpEntranceView;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.web.RequestListener;
import com.bravovio.web.ResponseData;

import app.cache.EpisodeCache;
import app.config.ErrorCodes;
import app.player.callback.EpisodeListListener;
import app.player.callback.PlayerCallback;
import app.player.callback.ToggleListener;
import app.comic.base.player.tools.listener.ResultListener;
import app.player.util.PlayerPrefs;
import app.logging.core.Logger;
import app.media.image.CoverImage;
import app.media.player.PlayerSettings;
import app.media.player.VideoPlayerController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlayerActivity extends EpisodeBuyActivity implements VideoPlayerController.PlaybackListener,
        VideoPlayerController.TitledPlaybackListener, EpisodeListListener, ToggleListener {
    private static ApiConfiguration apiConfig;
    private static String[] blockedSiteKeys;
    private static ExecutorService requestExecutor;
    private static final int[] pagerTitles;
    private float brightness;
    private long lastCommentClickTime;
    private float initialBrightness;
    private VideoInfoResult.VideoInfo videoInfo;
    private int videoId;
    private int episodeIndex;
    private PlayerHandler playerHandler;
    private ConstraintLayout rootLayout;
    private int episodeId;
    private ShowChangeLayout showChangeLayout;
    private int comicId;
    private View controlView;
    private VideoSite videoSite;
    private View bottomBar;
    private boolean hasScript;
    private ScriptResult currentScript;
    private AudioManager audioManager;
    private LogBatch logBatch;
    private ImageView controlLockButton;
    private CoverImage imageCache;
    private String[] episodeUrls;
    private int bufferingMessageRes;
    private PlayerCallback adController;
    private int[] segmentEnds;
    private String pendingUrl;
    private View bottomControls;
    private HashMap<String, String> requestParams;
    private SlidingTabLayout tabLayout;
    private int[] qualityIds;
    private int segmentIndex;
    private int adState;
    private int pendingEpisodeOffset;
    private BannerAd adBanner;
    private int screenOrientation;
    private AdFrameLayout adLayout;
    private ScreenOrientationListener orientationListener;
    private AdIpEntranceView adEntrance;
    private BottomPanel bottomPanel;
    private RelativeLayout commentLayout;
    private int episodeOffset;
    private CommentEditView commentEditView;
    private boolean adPlaying;
    private int currentUrlDuration;
    private EditText commentInput;
    private int bufferPercent;
    private LinearLayout adContainer2;
    private boolean adConfigLoaded;
    private boolean adDisabled;
    private VideoPlayerController episodeLoader;
    private boolean controlsLocked;
    private Animation commentHideAnim;
    private int savedPosition;
    private Animation bottomInAnim;
    private Animation bottomOutAnim;
    protected boolean autoPlay;
    protected boolean preFlag;
    private Animation fadeOutBottomAnim;
    protected boolean initFlag;
    private WindowManager.LayoutParams windowParams;
    private boolean isCheckPurchase = false;
    private int currentEpisodeId2 = -1;
    private int siteIndex2 = -1;
    private boolean controlsVisible = true;

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private Runnable hideBufferingTask = new Runnable() {
        @Override
        public void run() {
            bufferingView.setVisibility(View.GONE);
            loadingBackground.setVisibility(View.GONE);
            if (adBanner != null) {
                adBanner.hide();
            }
        }
    };
    private boolean controlsDisabled = false;
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeGuide();
        }
    };
    private Runnable showPlayIconRunnable = new Runnable() {
        @Override
        public void run() {
            playButton.setImageResource(R.drawable.play_btn_select_new);
        }
    };
    private Runnable enableDownloadTask = new Runnable() {
        @Override
        public void run() {
            nextButton.setEnabled(hasNextEpisode);
        }
    };
    private Runnable pauseAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (adController2 != null) {
                adController2.hide();
            }
        }
    };
    private boolean needsHandlerInit = false;
    private int pageIndex = 0;
    private boolean adLoaded = false;

    public static class LogBatch {

        public ArrayList<LogEntry> entries;
        public int startIndex;
        public int endIndex;

        private LogBatch(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        /**
         * A null entry list counts as empty.
         */
        private boolean isEmpty() {
            return entries == null || entries.isEmpty();
        }
    }

    // Creates the player handler on its own looper and starts playback that was requested before it existed.
    private class PlayerLooperThread extends Thread {
        @Override
        public void run() {
            // Looper.prepare must run before the PlayerHandler is built so that the handler binds
            // to this thread's looper and not to another thread's.
            Looper.prepare();
            playerHandler = new PlayerHandler();
            // startPlayback sets this flag when it is called before playerHandler exists; the
            // first start is run here, once the handler is ready.
            if (needsHandlerInit) {
                needsHandlerInit = false;
                Logger.tag("player").debug("run");
                startPlayback();
            }
            // Blocks and processes player messages on this thread until the looper quits.
            Looper.loop();
        }
    }

    private RequestListener resultListener = new RequestListener() {
        @Override
        public void onRequestFinished(ResponseData result) {
            int resultCode = result.requestCode;
            if (ErrorCodes.COMMENT_POSTED == resultCode) {
                onCommentPosted(result);
            } else if (ErrorCodes.COMMENT_COUNT == resultCode) {
                Object object = result.data;
                if (object != null) {
                    ApiCommentsList commentsList = (ApiCommentsList) object;
                    if (null != tabLayout) {
                        // Title index 2 is the comment tab, the third entry of pagerTitles.
                        TextView textView = tabLayout.getTitleView(2);
                        if (null != textView) {
                            textView.setText(getResources()
                                    .getString(R.string.detail_pager_title_comment_number,
                                            Integer.valueOf(commentsList.total)));
                        }
                    }
                }
            } else if (ErrorCodes.SHARE_RESULT == resultCode) {
                // Non-null data counts as a successful share.
                if (result.data != null) {
                    Toast.makeText(getApplicationContext(), R.string.detail_share_success_text, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.detail_share_fail_text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private View.OnClickListener sendCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long time = System.currentTimeMillis();
            // Clicks within 1000 ms of the last accepted click are ignored. Ignored clicks do not
            // move the window.
            if (time - lastCommentClickTime > 1000L) {
                lastCommentClickTime = time;

                // Without a stored user token the login dialog opens and nothing is sent.
                if (!TextUtils.isEmpty(PrefsHelper.getUserToken(getApplicationContext()))) {
                    String content = commentInput.getText().toString();
                    sendComment(content);
                } else {
                    showFastLoginDialog();
                }
            }
        }
    };

    private Animation.AnimationListener hideCommentListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == commentHideAnim) {
                commentEditView.setVisibility(View.GONE);
                commentInput.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener showCommentListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            commentEditView.setVisibility(View.VISIBLE);
            commentInput.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private DetailActivity.CommentDeleteListener detailListener = new DetailActivity.CommentDeleteListener() {
        @Override
        public void onCommentDeleted() {
            recordPlayback();
        }
    };

    private ResultListener commentSendCallback = new ResultListener() {
        @Override
        public void onResult(String key, boolean success, String object) {
            // The returned text is put back in the input either way, so a failed attempt keeps
            // what was typed.
            commentInput.setText(object);
            if (success) {
                sendComment(object);
            }
            PrefsHelper.hideSoftInput(getApplicationContext(), commentEditView);
        }
    };

    static {
        ViewConfiguration.getDoubleTapTimeout();
        // No tasks are queued: with zero core threads and a SynchronousQueue, each submitted
        // request goes to an idle worker or starts a new thread, and idle workers exit after 3
        // seconds.
        requestExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 3L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
        // The order must match the pager pages; the comment count is written into entry 2.
        pagerTitles = new int[]{R.string.detail_pager_title_details,
                R.string.detail_pager_title_catalogs, R.string.detail_pager_title_comment};
    }

    /**
     * The flags are stored before the request and cleared only after one load path runs. initFlag
     * takes priority, then a non-autoPlay load, then selecting the episode. When comicDetail or
     * the cached episode is missing, the flags stay set.
     */
    private void startEpisode(int episodeId, int episodeIndex, boolean initFlag, boolean preFlag, boolean autoPlay) {
        isCheckPurchase = true;
        Logger.tag("player").debug("episodeId = " + episodeId + " | episodeIndex = " + episodeIndex + " | init = " + initFlag +
                " | pre = " + preFlag + " | select = " + autoPlay + " | mIsCheckPurchase = " + isCheckPurchase);
        this.initFlag = initFlag;
        this.preFlag = preFlag;
        this.autoPlay = autoPlay;
        requestEpisodeInfo(episodeId, episodeIndex);
        handler.post(pauseAdRunnable);
        ComicDetailEpisodesResult.ComicEpisode episode =
                EpisodeCache.findEpisodeByIndex(comicDetail.id, this.episodeId);
        if (comicDetail != null && episode != null) {
            if (this.initFlag) {
                loadInitialEpisode(episode.position);
            } else if (!this.autoPlay) {
                loadCurrentEpisode();
            } else {
                selectEpisode(episode.position);
            }
            clearLoadFlags();
        }
    }

    private void pauseAdController() {
        if (adController != null) {
            adController.onFinish();
        }
    }

    private void removeResumeTip() {
        if (null != adContainer2) {
            commentLayout.removeView(adContainer2);
            adContainer2 = null;
            // Runs at most once, because adContainer2 is nulled. It stores episodeCount - 1 under
            // the resource id, e.g. 9 for 10 episodes.
            PrefsHelper.setIntPrefByKey(getApplicationContext(), comicDetail.resourceId, comicDetail.episodeCount - 1);
        }
    }

    private void refreshIfPending() {
        if (adLoaded) {
            animateEpisodePopup();
        }
    }

    /**
     * While the loader reports another part, moving on also requires a known duration above 0.
     * Otherwise the episode bounds decide: with 10 episodes, indices 0 to 8 have a next one.
     */
    private boolean canPlayNext() {
        if (episodeLoader.hasNext()) {
            return currentUrlDuration > 0;
        }
        return null != videoInfo && episodeIndex < videoInfo.episodeCount - 1;
    }

    /**
     * Clears only the given bits: adState 0b0110 with flag 0b0010 becomes 0b0100.
     */
    private void clearUiFlag(int flag) {
        adState &= ~flag;
    }

    private boolean isToolsShowing() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_tools_container);
        return fragment != null;
    }

    /**
     * Mirrors canPlayNext: without a loader part, any index above 0 has a previous episode.
     */
    private boolean canPlayPrevious() {
        if (episodeLoader.hasPrevious()) {
            return currentUrlDuration > 0;
        }
        return (null != videoInfo && episodeIndex > 0);
    }

    private void hideToolsFragment() {
        Fragment toolsFragment = getSupportFragmentManager().findFragmentById(R.id.fl_tools_container);
        if (toolsFragment != null) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            // The same slide-out animation is used for enter and exit.
            tx.setCustomAnimations(R.anim.right_out, R.anim.right_out);
            tx.o(toolsFragment);
            tx.h();
        }
    }

    /**
     * Decides whether the current source suits the selected decoder. Decoders 0 and 1: in gapless
     * mode it needs more than one URL; otherwise it needs quality ids, or a non-empty video type
     * other than "mp4".
     */
    private boolean isSourceUsable(ScriptResult script) {
        int decoder = PlayerSettings.getDecoder();
        switch (decoder) {
            case 0:
            case 1: {
                boolean hasVip = null != qualityIds && qualityIds.length > 0;
                boolean isGapless = PlayerSettings.isGapless();
                String videoType = null == script ? null : script.videoType;
                if (isGapless) {
                    if (episodeUrls != null && episodeUrls.length > 1) {
                        return true;
                    }
                    return false;
                }
                return hasVip || (!"mp4".equals(videoType) && !TextUtils.isEmpty(videoType));
            }
            // Decoders 2 and 3 reject only a single URL whose type is "mp4" or empty; every other
            // case falls through to default and counts as usable.
            case 2:
            case 3: {
                String videoType = null == script ? null : script.videoType;
                if (episodeUrls != null && episodeUrls.length == 1 &&
                        ("mp4".equals(videoType) || TextUtils.isEmpty(videoType))) {
                    return false;
                }
            }
            // Any other decoder value is treated as usable.
            default:
                return true;
        }
    }

    /**
     * -1 means no buffering message is pending.
     */
    private void resetPendingState() {
        bufferingMessageRes = -1;
        pendingUrl = null;
        handler.post(hideBufferingTask);
    }

    private void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * adPlaying is set before the asynchronous check. Both outcomes go on to the pre-roll, and a
     * failed check passes null.
     */
    private void checkAdPermission() {
        adPlaying = true;
        AdStore.syncAds(this, this.videoId, new AdLoadListener() {
            @Override
            public void onCheckFailed() {
                Logger.tag("player").debug("onCheckFailed");
                showPreCinemaAd(null);
            }

            @Override
            public void onCheckSucceeded(String responseText) {
                Logger.tag("player").debug(responseText);
                showPreCinemaAd(responseText);
            }
        });
    }

    /**
     * When disabled nothing changes. When locked, the lock button hides but the bars stay.
     */
    private void hideControls() {
        if (controlsDisabled)
            return;
        controlLockButton.setVisibility(View.GONE);
        if (controlsLocked)
            return;

        bottomBar.startAnimation(bottomOutAnim);
        bottomControls.startAnimation(fadeOutBottomAnim);

        // Cancels any pending auto-hide, since the controls are already going away.
        handler.removeCallbacks(hideControlsTask);
    }

    private void clearLoadFlags() {
        initFlag = false;
        preFlag = false;
        autoPlay = false;
    }

    /**
     * A null or empty list never matches and null entries are skipped. An "all" entry matches any
     * value, null included. Otherwise the match must be exact: for ["x","all"] every value
     * matches, for ["x"] only "x" does.
     */
    private static boolean containsOrAll(String value, String[] values) {
        if (null == values || values.length <= 0) {
            return false;
        }
        for (String item : values) {
            if (null == item) {
                continue;
            }
            if (item.equals("all") || item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private void showAdEntrance() {
        if (adEntrance != null) {
            adEntrance.avatar.setVisibility(View.VISIBLE);
            adEntrance.title.setVisibility(View.VISIBLE);
            adEntrance.ripple.setVisibility(View.VISIBLE);
            adEntrance.setVisibility(View.VISIBLE);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
    }

    private void resetPlayState() {
        hasScript = false;
        currentScript = null;
        videoSite = null;
        episodeUrls = null;
        qualityIds = null;
        requestParams = null;
        segmentEnds = null;
        segmentIndex = 0;
        episodeOffset = 0;
        currentUrlDuration = 0;
        bufferPercent = 0;
    }

    /**
     * index must be within currentScript.urls. A "{{PENDING}}" entry is resolved through
     * ScriptUtils at call time. A missing script or URL list yields "".
     */
    private String getSourceUrl(int index) {
        if (currentScript == null || null == currentScript.urls) {
            return "";
        }
        String result = currentScript.urls[index];
        if ("{{PENDING}}".equals(result)) {
            return ScriptUtils.getSegmentUrl(currentScript, index);
        }
        return result;
    }

    private void hideAdEntrance() {
        if (adEntrance != null) {
            adEntrance.setVisibility(View.GONE);
            adEntrance.avatar.setVisibility(View.GONE);
            adEntrance.ripple.setVisibility(View.GONE);
            adEntrance.title.setVisibility(View.GONE);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
    }

    private CommentFragment createToolsFragment(Bundle bundle) {
        CommentFragment toolsFragment = new CommentFragment();
        toolsFragment.setDeleteListener(detailListener);
        toolsFragment.setArguments(bundle);
        return toolsFragment;
    }

    private void clearSelectionAndRefresh() {
        bufferingMessageRes = -1;
        pendingUrl = null;
        handler.post(hideBufferingTask);
    }

    private void reportPlayStat() {
        VideoSite site = videoSite;
        int siteIndex = siteIndex2;
        // Nothing is recorded unless video info, a site list and a site index within that list are
        // all present.
        if (null == videoInfo || site == null || siteIndex < 0) {
            return;
        }
        VideoSite.Site[] sites = site.sites;
        if (sites == null || siteIndex >= sites.length) {
            return;
        }

        // The record uses the reversed index. With 10 episodes, index 0 is stored as 9.
        HistoryDao.addVideoEpisodeRecord(videoId, comicDetail.episodeCount - episodeIndex - 1);

        ComicDetailEpisodesResult.ComicEpisode comicEpisode =
                EpisodeCache.findEpisodeByIndex(this.comicId, this.currentEpisodeId2 + 1);
        int episodeVideoId = comicEpisode == null ? 0 : comicEpisode.id;

        HistoryDao.saveVideoRecord(this.comicDetail.type, this.comicDetail.state, this.comicDetail.name,
                episodeIndex, this.videoInfo.cover, this.videoInfo.title,
                PlayerPrefs.getEpisodeTitle(this, videoInfo, episodeIndex), null, sites[siteIndex].name,
                pendingEpisodeOffset + episodeOffset, segmentIndex, episodeOffset, this.comicDetail.id,
                currentEpisodeId2, this.comicDetail.episodeCount, episodeVideoId);

        // The cloud history sync runs only for a signed-in session.
        if (UserSession.hasAccessToken()) {
            CloudHistorySync.requestSync();
        }

        FavoriteManager.touchFavorite(getApplication(), this.comicDetail);
    }

    /**
     * The configuration and blocked site keys are static, so they load once per process. If no
     * cached configuration exists yet, the next call tries again. "a,b" splits into ["a","b"].
     */
    private void initPlayer(int requiredWidth, int compatWidth) {
        if (null == apiConfig) {
            apiConfig = HttpApi.getCachedConfiguration();
            if (null != apiConfig && null != apiConfig.playStat) {
                ApiConfiguration.PlayStat statItem = apiConfig.playStat;
                if (null != statItem.blockedSites) {
                    blockedSiteKeys = statItem.blockedSites.split(",");
                }
            }
        }

        // The pending batch is flushed before it is replaced, so its entries are not dropped. The
        // two arguments become the new batch's start and end indices.
        flushPendingLog();
        logBatch = new LogBatch(requiredWidth, compatWidth);
    }

    /**
     * adLayout is cleared before the view is removed, so a repeated call skips the removal.
     * Playback then resumes with the current script, or the error view is shown when there is
     * none.
     */
    private void restoreAfterAd() {
        adPlaying = false;
        if (adLayout != null) {
            if (adBanner != null) {
                adDisabled = false;
                adBanner.setDisabled(false);
            }
            FrameLayout tmp = adLayout;
            // Cleared first so the field never points at a view that has been detached.
            adLayout = null;
            tmp.setVisibility(View.GONE);
            rootLayout.removeView(tmp);
        }
        controlLockButton.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        bottomControls.setVisibility(View.VISIBLE);
        showControls();
        cancelAutoHide();
        if (null != currentScript) {
            sendPlayMessage(siteIndex2, currentScript);
        } else {
            handler.post(showErrorTask);
        }
    }

    /**
     * The newest request wins: pending 34 and 35 messages are dropped first. arg1 carries the
     * source index. Unlike startPlayback, the call is simply dropped when playerHandler is still
     * null.
     */
    private void sendSeekMessage(int sourceIndex) {
        if (playerHandler == null)
            return;
        playerHandler.removeMessages(34);
        playerHandler.removeMessages(35);
        Message message = playerHandler.obtainMessage(34);
        message.arg1 = sourceIndex;
        playerHandler.sendMessage(message);
    }

    /**
     * The manager is dropped so that the next focus request fetches it again.
     */
    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager = null;
        }
    }

    private void initViews(Bundle bundle) {

        // finish() only schedules closing; the setup below still runs in this call.
        if (!readDetailId(bundle)) {
            finish();
        }
        registerEventBus();
        initPushMessageView();
        bindViews();
        setupTabListener();
        prepareShareData();
        loadMoveAnimations();
        loadOrderIcons();
        initScreenWidth();
        showNoticeText();
        initCommentView();
        createDetailFragment();
        setupViewPager();
        showUpdateBubble();
        initAdEntrance();
        addFloatingWidget();
        reportComic();
        saveComicHistory();
        refreshFavoriteState();
    }

    /**
     * The tips are turned off for good before moving to the next episode.
     */
    private void closeGuide() {
        controlView.setVisibility(View.GONE);
        rootLayout.removeView(controlView);
        PlayerPrefs.setShowTips(this, false);
        playNextEpisode();
    }

    /**
     * Empty text and a missing comicDetail share one message. Text that isBlankString accepts gets
     * its own message. The input is cleared only after a post.
     */
    private void sendComment(String commentContent) {
        PrefsHelper.hideSoftInput(getApplicationContext(), commentEditView);
        if (TextUtils.isEmpty(commentContent) || null == comicDetail) {
            Toast.makeText(this, R.string.detail_comment_content_null_text, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isBlankString(commentContent)) {
            HttpApi.postCommentContent(this.comicDetail.id, commentContent, resultListener);
            commentInput.setText("");
        } else {
            Toast.makeText(this, R.string.detail_comment_send_content_all_blank_text, Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseResources() {
        unregisterEventBus();

        if (null != imageCache) {
            Bitmap bitmap = imageCache.bitmap;
            // Recycles only a bitmap that is not already recycled.
            if (null != bitmap && !bitmap.isRecycled()) {
                imageCache.bitmap.recycle();
            }
        }

        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * Drops any pending messages 0, 16 and 17 before sending 0, so only one start is queued. If
     * the handler thread has not built its handler yet, the start is deferred to that thread.
     */
    private void startPlayback() {
        flushPendingLog();
        if (null == playerHandler) {
            needsHandlerInit = true;
        } else {
            playerHandler.removeMessages(0);
            playerHandler.removeMessages(16);
            playerHandler.removeMessages(17);
            playerHandler.sendEmptyMessage(0);
        }
    }

    private void setBrightness(float brightness) {

        applyBrightness(brightness, true);
    }

    private void restorePlayback() {
        recordPlayback();
        checkPurchaseState();
        checkAutoUnlock();
    }

    private void initAdEntrance() {
        adEntrance = new AdIpEntranceView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom-right corner, 60dp above the bottom edge.
        lp.alignWithParent = true;
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.bottomMargin = (int) getResources().getDimension(R.dimen.size_60);
        adEntrance.setVisibility(View.GONE);
        this.commentLayout.addView(adEntrance, lp);
        adEntrance.title.setTextColor(getResources().getColor(R.color.white));
        adEntrance.title.setBackgroundDrawable(getResources().getDrawable(R.drawable.ad_ip_entrance_text_bg));
        adEntrance.avatar.setBorderColor(getResources().getColor(R.color.manka_green));
        adEntrance.ripple.setColor(getResources().getColor(R.color.manka_green));
        // The IP entrance is requested only when detail data is present.
        if (null != this.comicDetail) {
            AdStore.requestIpEntrance(this, "cartoon_id", this.comicDetail.id, eventBus);
        }
    }

    private void applyBrightness(float brightness, boolean isDrag) {

        // The window attributes and the starting brightness are read only on the first call. A
        // missing system setting gives -1 / 100 = -0.01.
        if (windowParams == null) {
            windowParams = getWindow().getAttributes();
            initialBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1) / 100f;
        }
        this.brightness = brightness;
        // Clamped to 0.01..1.0, so 1.3 becomes 1.0 and 0 becomes 0.01; the window never gets
        // brightness 0.
        if (brightness >= 1.0f)
            this.brightness = 1.0f;
        else if (brightness <= 0.01f)
            this.brightness = 0.01f;
        windowParams.screenBrightness = this.brightness;
        getWindow().setAttributes(windowParams);
        // Only drag changes are saved as the last brightness; setBrightness always passes true.
        if (isDrag) {
            PlayerPrefs.saveLastBrightness(this, this.brightness);
        }
    }
}
