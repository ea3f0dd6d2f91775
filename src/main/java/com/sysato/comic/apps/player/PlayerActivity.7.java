package com.sysato.comic.apps.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.book.fiction.R;
import com.sysato.comic.activity.RewardActivity;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.ComicHelper;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiConfiguration;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.buy.BuyEpisodeInfoResult;
import com.sysato.comic.models.player.VideoInfoResult;
import com.sysato.comic.models.player.VideoSite;
import com.bravovio.ad.AdPreCinema;
import com.bravovio.ad.AdStore;
import com.bravovio.ad.BannerAd;
import com.bravovio.ad.InterstitialAdView;
import com.bravovio.ad.modules.ApiSitesLoadAdConfigInVideoResult;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.logger.core.Logger;
import app.media.player.PlayerSettings;
import app.media.player.VideoPlayerController;
import app.share.thirdparty.ShareContent2;
import app.player.callback.EpisodeListListener;
import app.player.callback.PlayerCallback;
import app.player.callback.ToggleListener;
import app.buy.ui.BuyButtonsHolder;
import app.buy.ui.PayClickEvent;
import app.buy.ui.PurchaseOptionsView;
import app.buy.event.BuyEpisodeFailed;
import app.buy.event.BuyEpisodeSuccess;
import app.buy.event.ShowContentResult;
import app.cache.EpisodeCache;
import app.config.ErrorCodes;
import analytics.LogDispatcher;
import app.selection.GoodCommentUtils;
import com.sysato.comic.audio.log.ComicLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PlayerActivity extends EpisodeBuyActivity
        implements VideoPlayerController.PlaybackListener,
        VideoPlayerController.TitledPlaybackListener,
        EpisodeListListener, ToggleListener {

    private static ApiConfiguration apiConfig;
    private static String[] blockedSiteKeys;
    private static final String logTag = ComicLog.buildTag("PlayerActivity");
    private static ExecutorService executor;
    private ImageView coverImage;
    private float scaleFactor;
    private VideoInfoResult.VideoInfo videoInfo;
    private int videoId;
    private int episodeIndex;
    private PlayerHandler playerHandler;
    private long readStartTime;
    private ConstraintLayout rootLayout;
    private int tempEpisodeIndex;
    private int episodeGroup;
    private long lastLogTime;
    private FrameLayout playerContainer;
    private FrameLayout playerContainer2;
    private int comicId;
    private VideoSite videoSite;
    private View bottomBar;
    private int siteIndex;
    private boolean hasScript;
    private ScriptResult currentScript;
    private boolean isHighDefinition;
    private ImageView controlLockButton;
    private int playState;
    private ImageView nextButton;
    private ShareContent2 imageCache;
    private String[] episodeUrls;
    private PlayerCallback adController;
    private TextView definitionButton;
    private int[] qualityIds;
    private View bottomControls;
    private HashMap<String, String> requestParams;
    private int[] segmentEnds;
    private int segmentIndex;
    private int openCount;
    private int pendingEpisodeOffset;
    private BannerAd adBanner;
    private int screenOrientation;
    private AdPreCinema adLayout;
    private OrientationListener orientationListener;
    private InterstitialAdView adView3;
    private int episodeCount;
    private int episodeOffset;
    private int currentUrlDuration;
    private int bufferPercent;
    private LinearLayout adContainer2;
    private boolean adConfigLoaded;
    private boolean interstitialPending;
    private boolean interstitialShown;
    public boolean adEnabled;
    private VideoPlayerController episodeLoader;
    public boolean adSkippable;
    private int readCount;
    private int pauseCount;
    private int loadRetries;
    private Animation bottomInAnim;
    private BuyButtonsHolder adController2;
    private int lastOrientation = -1;
    private boolean isCheckPurchase = false;
    /**
     * A value of -1 means no episode is selected.
     */
    protected int currentEpisodeId = -1;
    private int currentEpisodeId2 = -1;
    private int siteIndex2 = -1;
    private int pendingEpisodeIndex = -1;
    private int siteIndex2Value = -1;
    private int exitRetries = 0;
    private boolean isLoadingEpisodes = false;
    private boolean controlsVisible = true;
    private int lastErrorCode = 0;

    /**
     * The controls are shown and any automatic hide is cancelled, so they stay visible.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            showControls();
            cancelAutoHide();
        }
    };

    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleControlClick();
        }
    };

    private Runnable resetPlayIconRunnable = new Runnable() {
        @Override
        public void run() {
            playButton.setImageResource(R.drawable.play_btn_select_new);
        }
    };

    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            exitPlayer();
        }
    };

    /**
     * The result is 1 - e^(-t/decay)*cos(frequency*t). It gives 0 at t=0. With decay 1 and
     * frequency 10 it gives about 1.31 at t=1, so it overshoots and settles toward 1. A decay of 0
     * makes t=0 give NaN.
     */
    private static class DampedOscillationInterpolator implements Interpolator {
        double decay = 1.0D;
        double frequency = 10.0D;

        DampedOscillationInterpolator(double decay, double frequency) {
            this.decay = decay;
            this.frequency = frequency;
        }

        // 1 - e^(-t / decay) * cos(frequency * t)
        @Override
        public float getInterpolation(float input) {
            double d1 = -input;
            double d2 = this.decay;
            Double.isNaN(d1);
            double d3 = -Math.pow(2.718281828459045D, d1 / d2);
            double d4 = this.frequency;
            double d5 = input;
            Double.isNaN(d5);
            return (float) (d3 * Math.cos(d5 * d4) + 1.0D);
        }
    }

    /**
     * isEmpty treats null and empty entries the same. Batches can only be created inside
     * PlayerActivity.
     */
    public static class LogBatch {
        public ArrayList<LogEntry> entries;
        public int startIndex;
        public int endIndex;

        private boolean isEmpty() {
            return entries == null || entries.isEmpty();
        }

        private LogBatch(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
    }

    private class OrientationListener extends OrientationEventListener {

        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // -1 is the unknown-orientation value and leaves the last setting in place.
            if (orientation == -1) {
                return;
            }
            // Only the 60-120 and 240-300 bands, with the ends excluded, change the value. Any
            // other angle keeps the last landscape choice.
            if (orientation > 240 && orientation < 300) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (orientation > 60 && orientation < 120) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }
    }

    /**
     * The index is 1-based and episodeIndex keeps it 0-based. While controlsVisible is still true,
     * the first call clears it and goes through the ad permission check and ad config load instead
     * of starting playback. Every later call starts playback directly.
     */
    private void playEpisode(final int index) {
        Logger.tag("player").d(index);
        episodeIndex = index - 1;
        tempEpisodeIndex = index;
        currentEpisodeId2 = currentEpisodeId;
        controlLockButton.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        bottomControls.setVisibility(View.GONE);
        Logger.tag("player").d(controlsVisible);
        if (controlsVisible) {
            controlsVisible = false;
            checkAdPermission();
            loadAdConfig();
        } else {
            startPlayback();
        }
    }

    /**
     * Nothing happens when the definition is unchanged. The choice is stored as 1 or 0. A reload
     * only follows when a site list is present.
     */
    private void setDefinition(boolean flag) {
        if (flag != isHighDefinition) {
            isHighDefinition = flag;
            PlayerSettings.setDefinition(flag ? 1 : 0);
            definitionButton.setText(flag ? R.string.player_definition_hd_text : R.string.player_definition_sd_text);
            if (videoSite != null && videoSite.sites != null) {
                reportPlayStat();
                requestProgressUpdate();
                ScriptUtils.releaseResult(currentScript);
                hasScript = false;
                currentScript = null;
                siteIndex = -1;
                // The pending offset is folded into episodeOffset and then zeroed, so it is
                // applied only once.
                episodeOffset = episodeOffset + pendingEpisodeOffset;
                pendingEpisodeOffset = 0;
                currentUrlDuration = 0;

                segmentIndex = 0;
                episodeUrls = null;
                qualityIds = null;
                requestParams = null;
                segmentEnds = null;
                contentView.post(updateProgressRunnable);
                contentView.post(updateSectionRunnable);
                disableControls();


                // The same site is requested again with no script, because the old script was
                // released above.
                sendPlayMessage(siteIndex2, null);
                contentView.post(refreshRunnable);
            }
        }
    }

    private void loadEpisodePage(final int episodeIndex) {

        // Only one page load may be in flight at a time. Further calls are dropped until
        // isLoadingEpisodes is cleared.
        if (isLoadingEpisodes) {
            return;
        }

        isLoadingEpisodes = true;
        showLoading(R.string.loading_video_data);
        // 每20集为一页
        int pageStart = (episodeIndex - 1) / 20 * 20 + 1;
        int loadCount = 20;
        if (episodeIndex == pageStart && pageStart != 1) {
            loadCount++;
            pageStart--;
        } else if ((episodeIndex == pageStart + 20 - 1)
                && (episodeIndex != comicDetail.episodesCount)) {
            loadCount++;
        }
        ComicDetailResult.ComicDetail detail = comicDetail;
        EpisodeCache.fetchEpisodeRange(detail.comicId, detail.episodesCount, pageStart, loadCount,
                PlayerActivity.this);
    }

    /**
     * targetEpisode is 1-based. The script is released before its reference is dropped, and all
     * per-episode URL and segment state is cleared so nothing from the previous episode reaches
     * startPlayback.
     */
    private void switchEpisode(int targetEpisode) {
        Logger.tag("player").d(targetEpisode);
        requestProgressUpdate();

        currentEpisodeId2 = currentEpisodeId;
        ScriptUtils.releaseResult(currentScript);
        hasScript = false;
        currentScript = null;

        episodeUrls = null;
        qualityIds = null;
        requestParams = null;
        segmentEnds = null;
        segmentIndex = 0;

        episodeIndex = targetEpisode - 1;
        tempEpisodeIndex = targetEpisode;
        videoSite = null;
        episodeOffset = 0;
        currentUrlDuration = 0;
        bufferPercent = 0;


        contentView.post(updateProgressRunnable);
        contentView.post(updateTitleRunnable);
        contentView.post(updateSectionRunnable);

        disableControls();

        startPlayback();
        contentView.post(refreshRunnable);
    }

    /**
     * Without a play-stat config every type is refused. "get_site" depends only on siteAllowed.
     * Every other type needs siteIndex2 to point at a non-null site, and is refused when
     * containsOrAll does not match that site's type against blockedSiteKeys.
     */
    private boolean isApiAllowed(String type) {

        if (apiConfig == null || apiConfig.playStat == null) {
            return false;
        }

        if ("get_site".equals(type)) {
            return apiConfig.playStat.siteAllowed;
        }

        if (videoSite != null && videoSite.sites != null) {
            if (siteIndex2 >= 0 && siteIndex2 < videoSite.sites.length
                    && videoSite.sites[siteIndex2] != null) {

                if (!containsOrAll(videoSite.sites[siteIndex2].type, blockedSiteKeys)) {
                    return false;
                }

                if ("get_url".equals(type) || "get_segment".equals(type)) {
                    return apiConfig.playStat.urlAllowed;
                }

                return apiConfig.playStat.defaultAllowed;

            }
        }

        return false;
    }

    /**
     * The result is 0-based, or -1 when there is no video info or this is already the last
     * episode. The loop expects lostEpisodes sorted ascending. With index 3 and lost {4,5,9}, 4
     * and 5 are skipped and 6 is returned. When every later episode is lost, the result can reach
     * episodesCount or more.
     */
    private int nextEpisodeIndex() {
        if (videoInfo == null) {
            return -1;
        }
        int index = episodeIndex;
        if (episodeIndex >= videoInfo.episodesCount - 1) {
            return -1;
        }

        index++;

        if (videoInfo.lostEpisodes != null) {
            for (int lostIndex : videoInfo.lostEpisodes) {
                if (index < lostIndex) {
                    return index;
                }
                if (index == lostIndex) {
                    index++;
                }
            }
        }
        return index;
    }

    /**
     * Pending messages 0, 16 and 17 are dropped first, so only the latest play request is handled.
     * arg1 carries the URL index and obj the script, which may be null.
     */
    private void sendPlayMessage(int urlIndex, ScriptResult resultScript) {
        if (playerHandler != null) {
            playerHandler.removeMessages(0);
            playerHandler.removeMessages(16);
            playerHandler.removeMessages(17);
            Message message = playerHandler.obtainMessage(16);
            message.arg1 = urlIndex;
            message.obj = resultScript;
            playerHandler.sendMessage(message);
        }
    }

    /**
     * While the month card is still valid, no ad config is loaded and initAds is not called from
     * here. A response of any other shape still marks the config as loaded, turns both flags off
     * and calls initAds.
     */
    private void loadAdConfig() {
        if (!PrefsHelper.isMonthCardExpired(getApplicationContext())) {
            return;
        }
        AdStore.loadVideoAdConfig(this, videoId, new ResultListener() {
            @Override
            public void onResult(ResponseData result) {
                if (result != null) {
                    Object resultData = result.data;
                    if (resultData instanceof ApiSitesLoadAdConfigInVideoResult) {

                        ApiSitesLoadAdConfigInVideoResult responseResult = (ApiSitesLoadAdConfigInVideoResult) resultData;
                        adConfigLoaded = true;
                        adEnabled = responseResult.bannerShowFirst;
                        adSkippable = responseResult.interstitialShowFirst;
                        initAds();
                        return;
                    }
                }
                adConfigLoaded = true;
                adEnabled = false;
                adSkippable = false;
                initAds();
            }
        });
    }

    /**
     * This mirrors nextEpisodeIndex, walking the ascending lostEpisodes from the end. With index 7
     * and lost {2,5,6}, 6 and 5 are skipped and 4 is returned. With index 1 and lost {0} it
     * returns -1.
     */
    private int previousEpisodeIndex() {
        if (videoInfo == null) {
            return -1;
        }

        int index = episodeIndex;
        if (episodeIndex <= 0) {
            return -1;
        }

        index--;

        if (videoInfo.lostEpisodes != null) {
            int lostIndex = videoInfo.lostEpisodes.length - 1;
            while (lostIndex >= 0) {
                if (index > videoInfo.lostEpisodes[lostIndex]) {
                    break;
                }
                if (index == videoInfo.lostEpisodes[lostIndex]) {
                    index--;
                }
                lostIndex--;
            }
        }
        return index;
    }

    /**
     * Messages 20 and 21 are removed before 20 is sent again, so the cycle restarts with only one
     * message queued.
     */
    private void resetProgressMessages() {
        if (playerHandler != null) {
            playerHandler.removeMessages(20);
            playerHandler.removeMessages(21);
            playerHandler.sendEmptyMessage(20);
        }
    }

    /**
     * currentEpisodeId2 + 1 is the next episode by order. When it is not cached, the page around
     * it is loaded first. Without comic detail, the detail is fetched instead.
     */
    private void playNextEpisode() {
        if (comicDetail != null) {
            if (getEpisodeByOrder(currentEpisodeId2 + 1) != null) {
                ComicDetailEpisodesResult.ComicEpisode episode =
                        EpisodeCache.findEpisodeByIndex(comicDetail.comicId, currentEpisodeId2 + 1);
                if (episode != null) {
                    startEpisode(episode.id, episode.index, true, false, false);
                }
            } else {
                loadEpisodePage(episodeIndex + 1);
            }
            contentView.post(refreshRunnable);
        } else {
            HttpApi.fetchComicDetail(comicId, true, ErrorCodes.PLAYER_SOURCE,
                    videoCallback);
        }
    }

    /**
     * This blocks the calling thread for up to timeoutSeconds on the shared static executor. It
     * returns null on timeout, interruption or failure, and also when episodeLoader is null.
     */
    private String fetchUrlWithTimeout(final int targetIndex, int timeoutSeconds) {
        String resultRef = null;
        try {
            if (episodeLoader != null) {
                Callable<String> callableTask = new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return getSourceUrl(targetIndex);
                    }
                };
                Future<String> futureResult = executor.submit(callableTask);
                resultRef = (String) futureResult.get(timeoutSeconds, TimeUnit.SECONDS);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
        }
        return resultRef;
    }

    /**
     * A readStartTime of 0 means no timing is running. Zeroing it after use stops a second call
     * from adding the same span to lastLogTime twice.
     */
    private void recordReadTime() {
        if (readStartTime == 0) {
            return;
        }
        long time = System.currentTimeMillis() - readStartTime;
        readStartTime = 0;
        lastLogTime += time;
        ComicLog.logSilent(logTag, "recordReadTime: " + lastLogTime);
    }

    private void checkAutoUnlock() {
        if (!AppDataCache.hasComicDetail(comicDetail.comicId) && readDetailId(null)) {
            if (adController != null) {
                adController.onPause();
            }
        }
    }

    /**
     * episodeIndex is 0-based and shown as episodeIndex + 1. When the episodes array exists but
     * has no entry at that index, only the plain title is returned.
     */
    private String buildTitle() {
        if (videoInfo == null) {
            return "";
        }
        if (videoInfo.episodesCount > 0) {
            if (videoInfo.episodes == null) {
                return getString(R.string.video_title_episode, videoInfo.title, episodeIndex + 1);
            }

            if (episodeIndex >= 0 && videoInfo.episodes.length > episodeIndex) {
                return String.format("%s %s", videoInfo.title, videoInfo.episodes[episodeIndex].title);
            }
        }

        return videoInfo.title;
    }

    /**
     * A hide can be scheduled either as handler message 49 or as a posted runnable, so both are
     * cancelled.
     */
    private void cancelPendingHide() {
        if (playerHandler != null) {
            playerHandler.removeMessages(49);
        }
        contentView.removeCallbacks(hideControlsTask);
    }

    @Override
    protected void onMenuItemSelected(int index) {
        super.onMenuItemSelected(index);
        switch (index) {
            case 1:
                shareToSystem(comicDetail.title, comicDetail.shareUrl);
                share("more");
                break;
            case 4:
                loadEpisodes();
                break;
            case 2:
                showDownloadOptions();
                break;
            case 0:
                shareToFacebook(comicDetail, imageCache);
                share("fb_share");
                break;
            case 3:
                copyLink();
                break;
        }
    }

    @Override
    protected void onBuyDataLoaded(BuyEpisodeSuccess result) {
        super.onBuyDataLoaded(result);
        Logger.tag("player").d(result);
        // runOnUiThread makes sure the pay view is touched on the main thread, whatever thread
        // delivered the result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissPayInfoView();
            }
        });
    }

    /**
     * The episode is looked up by tempEpisodeIndex. If it is not cached, the comic id is not set
     * and purchase clicks do nothing.
     */
    @Override
    protected void onBuyInfoLoaded(BuyEpisodeInfoResult.BuyEpisodeInfo data) {
        super.onBuyInfoLoaded(data);
        Logger.tag("player").d(data);
        final ComicDetailEpisodesResult.ComicEpisode current = EpisodeCache.findEpisodeByIndex(comicDetail.comicId, tempEpisodeIndex);
        if (current != null) {
            adController2.setComicId(current.id);
        }
        adController2.bind(data, new PurchaseOptionsView.PurchaseListener() {
            @Override
            public void onAdToggle(boolean checked, int type) {
                Logger.tag("player").d("isShowPayDialog = " + checked + " | adUnlockType = " + type);
            }

            @Override
            public void onPurchaseItemClick(PayClickEvent data) {
                Logger.tag("player").d(data);
                if (current != null) {
                    buyWithReward(current.id, data);
                }
            }
        });
        adController2.setUnsupportedClickListener(new PurchaseOptionsView.UnsupportedListener() {
            @Override
            public void onLinkClick(String link) {
                Logger.tag("player").d(link);
            }
        });
    }

    @Override
    protected void onBuyInfoEmpty() {
        super.onBuyInfoEmpty();
        Logger.tag("player").d("showPayFailDialog");
    }

    public void openRewardPage() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), RewardActivity.class);
        intent.putExtra("detail_id", comicDetail.comicId);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Clearing currentEpisodeId to -1 marks that no episode is selected before the player
     * restarts.
     */
    @Override
    protected void onBuyFailed() {
        if (videoInfo == null) {
            exitPlayer();
        }
        if (currentEpisodeId != -1) {
            currentEpisodeId = -1;
        }
        refreshControlState();
        clearLoadFlags();
        restartPlayer();

    }

    /**
     * Exit happens in stages, and each earlier stage ends the call. A fragment in the tools
     * container is handled first and the player stays open. Landscape (0) is switched to portrait
     * (1).
     */
    @Override
    public void exitPlayer() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_tools_container);
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.o(fragment);
            transaction.h();
            return;
        }
        if (getRequestedOrientation() == 0) {
            setRequestedOrientation(1);
            return;
        }
        setResult(1013);
        reportPlayStat();
        // With a pre-cinema ad present, the player exits at once and skips the interstitial and
        // all exit dialogs.
        AdPreCinema preCinema = adLayout;
        if (preCinema != null) {
            adLayout = null;
            preCinema.setListener(null);
            preCinema.release();
            releasePlayer();
            super.exitPlayer();
            return;
        }
        // In play states 2 and 3, an exit is taken over by the interstitial, the good-comment
        // prompt, the favourite prompt or the exit dialog. interstitialShown stops the
        // interstitial from appearing a second time.
        if (!interstitialShown) {
            if (playState == 2 || playState == 3) {
                if (canShowInterstitial() && interstitialPending) {
                    InterstitialAdView interstitial = adView3;
                    if (interstitial != null && interstitial.isReady()) {
                        LogDispatcher.logAdEvent(this, "interstitial", adView3.getAdVendor(), "show");
                        requestProgressUpdate();
                        pauseVideo();
                        interstitialPending = false;
                        // Controls are hidden and the pending hide is cancelled, so nothing is
                        // drawn over the interstitial.
                        interstitialShown = true;
                        BannerAd banner = adBanner;
                        if (banner != null) {
                            banner.pause();
                        }
                        controlLockButton.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                        bottomControls.setVisibility(View.GONE);
                        contentView.removeCallbacks(hideControlsTask);
                        return;
                    }
                }
                if (GoodCommentUtils.shouldShow()) {
                    GoodCommentUtils.show(this);
                    return;
                }
                if (!ComicHelper.isCollected(this, comicDetail) && tryShowFavoriteDialog(exitRetries)) {
                    exitRetries = 0;
                    return;
                }
                showControls();
                sendUpdateMessage();
                showDialogFragment("video_exit_dialog_tag");
                return;
            }
        }
        // This is the final exit path, and the interstitial is destroyed before the player is
        // released.
        InterstitialAdView interstitial = adView3;
        if (interstitial != null) {
            adView3 = null;
            interstitial.destroy();
        }
        releasePlayer();
        super.exitPlayer();
    }

    /**
     * When there is no next segment, the next episode is played. Otherwise the next segment of the
     * current URL list is played.
     */
    protected void moveToNextEpisode() {
        disableControls();
        if (isUrlIndexInvalid(segmentIndex + 1)) {
            reportPlayStat();
            // nextEpisodeIndex returns 0-based or -1, so tempEpisodeIndex here is 1-based or 0. A
            // value of 0, or anything past episodesCount, falls to the exit branch.
            tempEpisodeIndex = nextEpisodeIndex() + 1;
            ComicDetailEpisodesResult.ComicEpisode episode = findEpisodeInList(getEpisodeList(), tempEpisodeIndex);

            if (tempEpisodeIndex >= 1 && tempEpisodeIndex <= comicDetail.episodesCount) {
                if (getEpisodeList() != null && episode != null) {
                    currentEpisodeId = episode.index - 1;

                    startEpisode(episode.id, episode.index, false, false, false);
                    sendUpdateMessage();
                } else {
                    loadEpisodePage(tempEpisodeIndex);
                    sendUpdateMessage();
                }
                incrementPauseCount();
            } else {
                if (playerHandler != null) {
                    playerHandler.removeMessages(49);
                }
                // At the end of the series the offsets are reset and exit is posted rather than
                // run inline.
                pendingEpisodeOffset = -1;
                episodeOffset = 0;
                segmentIndex = 0;
                contentView.post(exitRunnable);
            }
        } else {
            openCount = 0;
            episodeLoader.setPlaylist(lastOrientation, episodeUrls, qualityIds,
                    segmentIndex + 1, requestParams, segmentEnds, 0);
            switchSegment(segmentIndex + 1);
        }
    }

    /**
     * A title that is not ready within 5 seconds comes back as null.
     */
    @Override
    public String getTitleAt(int index) {
        return fetchUrlWithTimeout(index, 5);
    }

    /**
     * Completion is handed to message 24. It is dropped when the handler is null.
     */
    @Override
    public void onCompletion() {
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(24);
        }
    }

    /**
     * The purchase check flag is cleared even when no dialog can be shown for a missing episode.
     */
    @Override
    protected void onEpisodeError(BuyEpisodeFailed error) {
        super.onEpisodeError(error);
        Logger.tag("player").d(error);
        isCheckPurchase = false;
        ComicDetailEpisodesResult.ComicEpisode current = EpisodeCache.findEpisodeByIndex(comicDetail.comicId, tempEpisodeIndex);
        if (current != null) {
            showErrorDialog(error.message, current.id);
        }
    }

    protected void moveToPreviousEpisode() {
        disableControls();
        if (isUrlIndexInvalid(segmentIndex - 1)) {
            reportPlayStat();
            // A -1 from previousEpisodeIndex becomes 0 here. That fails the >= 1 check and goes to
            // loadEpisodePage.
            tempEpisodeIndex = previousEpisodeIndex() + 1;
            ComicDetailEpisodesResult.ComicEpisode episode = findEpisodeInList(getEpisodeList(), tempEpisodeIndex);

            if (tempEpisodeIndex >= 1 && getEpisodeList() != null && episode != null) {
                currentEpisodeId = episode.index - 1;

                startEpisode(episode.id, episode.index, false, true, false);
                sendUpdateMessage();
            } else {
                loadEpisodePage(tempEpisodeIndex);
                sendUpdateMessage();
            }
            incrementPauseCount();
        } else {
            openCount = 0;
            episodeLoader.setPlaylist(lastOrientation, episodeUrls, qualityIds,
                    segmentIndex + 1, requestParams, segmentEnds, 0);
            switchSegment(segmentIndex - 1);
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        bufferPercent = percent;
    }

    @Override
    protected void onBuyResult(ShowContentResult result) {
        super.onBuyResult(result);
        Logger.tag("player").d(result);
        logPlayerState();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissPayInfoView();
            }
        });
    }
}
