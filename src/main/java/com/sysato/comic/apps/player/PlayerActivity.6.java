package com.sysato.comic.apps.player;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.book.fiction.R;
import com.flyco.tablayout.SlidingTabLayout;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.DownloadSelectActivity;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.apps.detail.CommentFragment;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.EventSender;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.FavoriteSyncManager;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.MissionReporter;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.player.VideoInfoResult;
import com.sysato.comic.models.player.VideoSite;
import com.bravovio.ad.AdMiniInterstitial;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.util.ParamsBuilder;
import com.bravovio.web.ResponseData;
import app.cache.EpisodeCache;
import app.player.callback.EpisodeListListener;
import app.player.callback.PlaybackStateListener;
import app.player.callback.PlayerCallback;
import app.player.callback.ToggleListener;
import app.selection.GoodCommentUtils;
import app.player.util.PlayStatReporter;
import app.player.util.PlayerPrefs;
import com.sysato.comic.apps.player.OrientationListener;
import app.log.core.Logger;
import app.media.player.VideoPlayerController;
import app.share.thirdparty.ShareContent2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Hosts video playback. UI work is posted to handler, while play, pause and stop requests go to
 * playerHandler, which lives on LooperThread.
 */
public class PlayerActivity extends EpisodeBuyActivity implements VideoPlayerController.PlaybackListener,
        VideoPlayerController.TitledPlaybackListener, EpisodeListListener, ToggleListener {

    private static final String logTag = ComicLog.buildTag("PlayerActivity");
    private ImageView coverImage;
    private VideoInfoResult.VideoInfo videoInfo;
    private int mVideoId;
    private int episodeIndex;
    private PlayerHandler playerHandler;
    private int tempEpisodeIndex;
    private long readTimeMs;
    private FrameLayout playerContainer;
    private ShowChangeLayout showChangeLayout;
    private int comicId;
    private VideoSite videoSite;
    private int siteIndex;
    private TextView episodeLabel;
    private ScriptResult currentScript;
    private KeyguardManager.KeyguardLock keyguardLock;
    private boolean isHighDefinition;
    private LogBatch logBatch;
    private ImageView controlLockButton;
    private int playState;
    private LogEntry pendingLog;
    private ImageView lockButton;
    private ShareContent2 shareContent;
    private TextView timeText;
    private PlayerCallback adController;
    private TextView definitionButton;
    private int[] segmentDurations;
    private PlaybackStateListener infoFragment;
    private SlidingTabLayout tabLayout;
    private TextView durationText;
    private ImageView nextButton;
    private int segmentIndex;
    private ImageView favoriteButton;
    private ImageView fullscreenButton;
    private int backupIndex;
    private CommentFragment commentFragment;
    private int hideFlags;
    private long detailTimestamp;
    private int pendingEpisodeOffset;
    private AdMiniInterstitial adManager;
    private boolean adShown;
    private boolean adPlaying;
    private int currentUrlDuration;
    private EditText commentInput;
    private LinearLayout commentLayout;
    private VideoPlayerController videoController;
    private TextView tipsText;
    private boolean controlsLocked;
    private Drawable inactiveIcon;
    private Drawable activeIcon;
    private Animation topInAnim;
    private boolean isFavorite;
    private OrientationListener orientationListener;
    private Animation topOutAnim;
    private LinearLayout playerLayout;
    protected boolean mIsCheckPurchase = false;
    protected int tempEpisodeId = -1;
    private int videoCurEpisodeId = -1;
    private int adjustPosition = -1;
    private int retryCount = 0;
    private boolean controlsPinned = false;
    /**
     * Shows the controls and pins them so that taps cannot toggle them and no auto-hide is left
     * pending.
     */
    private Runnable showAndPinRunnable = new Runnable() {
        @Override
        public void run() {
            PlayerActivity.this.showControls();
            PlayerActivity.this.pinControls();
        }
    };
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            PlayerActivity.this.hideControls();
        }
    };
    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PlayerActivity.this.onExitClick();
        }
    };
    /**
     * Posted to handler so the play button and banner change on that handler's thread, not on the
     * player looper.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            PlayerActivity.this.playButton.setImageResource(R.drawable.pause_btn_new);
            if (PlayerActivity.this.adBanner != null) {
                PlayerActivity.this.adBanner.hide();
            }
        }
    };
    private Runnable adPauseRunnable = new Runnable() {
        @Override
        public void run() {
            if (PlayerActivity.this.adController != null) {
                PlayerActivity.this.adController.onPause();
            }
        }
    };
    private int panelState = 0;
    public boolean hasHistory = true;
    public boolean autoNext = true;

    /**
     * One timed step of opening a stream. It stays pending until recordSegmentLog closes it.
     */
    public static class LogEntry {
        private String action;
        private String extra;
        private long startTime;
        private long endTime;
        private int result;

        /**
         * "t" is the elapsed time in milliseconds, e.g. start 1000 and end 3500 give t = 2500. An
         * empty action or extra leaves its key out.
         */
        public JSONObject toJson() {
            // The formatter is created on first use and shared by every entry.
            if (PlayerActivity.dateFormat == null) {
                PlayerActivity.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            }
            ParamsBuilder paramsBuilder = ParamsBuilder.create();
            if (!TextUtils.isEmpty(action)) {
                paramsBuilder.put("action", action);
            }
            if (!TextUtils.isEmpty(extra)) {
                paramsBuilder.put("extra", extra);
            }
            paramsBuilder.put("s", PlayerActivity.dateFormat.format(new Date(startTime)));
            paramsBuilder.putLong("t", endTime - startTime);
            paramsBuilder.putInt("ret", result);
            return paramsBuilder.build();
        }
    }

    /**
     * entries is null until the first entry is added, and isEmpty treats null as empty.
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

    /**
     * Gives playerHandler its own looper thread. A playback start requested before the handler
     * existed is run here once.
     */
    private class LooperThread extends Thread {
        @Override
        public void run() {
            // Looper.prepare must come before the handler is created on this thread.
            Looper.prepare();
            PlayerActivity.this.playerHandler = new PlayerHandler();
            // The handler is assigned first, so startPlayback sees a non-null playerHandler. The
            // flag is cleared so the start runs only once.
            if (PlayerActivity.this.needsHandlerInit) {
                PlayerActivity.this.needsHandlerInit = false;
                Logger.tag("player").debug("run");
                PlayerActivity.this.startPlayback();
            }
            // loop() blocks for the life of the thread, so it must be the last call.
            Looper.loop();
        }
    }

    private void onSegmentStarted() {
        Logger.info("doSegmentStarted mIsCheckPurchase = " + mIsCheckPurchase);

        MissionReporter.reportFollowMission(this);

        // A stream opened while backupIndex >= 0 is logged as a backup source.
        recordSegmentLog(backupIndex >= 0 ? "open_backup" : "open_url", 1);

        clearSelectionAndRefresh();
        int duration = videoController.getDuration2();
        if (duration > 0) {
            currentUrlDuration = duration;
            // The measured duration replaces the stored one only when segmentIndex is inside the
            // array.
            if (segmentDurations != null && segmentDurations.length > 0 && segmentIndex < segmentDurations.length) {
                segmentDurations[segmentIndex] = duration;
            }
            refreshControlState();
            // Applied once, to the marked segment only. For example, an offset of 90000 and a
            // duration of 60000 leave 30000, and adjustPosition resets to -1.
            if (adjustPosition >= 0 && adjustPosition == segmentIndex) {
                pendingEpisodeOffset -= duration;
                adjustPosition = -1;
            }
        }
        playState = 2;
        sendPlayMessage();
        // Removing first keeps at most one message of this code queued.
        playerHandler.removeMessages(49);
        playerHandler.sendEmptyMessage(49);
        handler.post(playRunnable);
        // Playback is requested first and paused right away when an adjustment, an ad or a
        // purchase check is pending.
        if (hasAdjustment() || adPlaying || mIsCheckPurchase) {
            pausePlayback();
        }
        handler.post(updateProgressRunnable);
        if (!adPlaying && controlsPinned) {
            scheduleAutoHide();
        }
        reportPlayStat();
        handler.post(adPauseRunnable);
        handler.post(favoriteRunnable);
    }

    /**
     * While pinned, toggleControls ignores taps. scheduleAutoHide unpins.
     */
    private void pinControls() {
        controlsPinned = true;
        handler.removeCallbacks(hideControlsRunnable);
    }

    private void toggleControls() {
        if (controlsPinned) {
            return;
        }
        // 8 is View.GONE. The lock button's visibility stands for whether the controls are shown.
        if (controlLockButton.getVisibility() == 8) {
            PlayerActivity.this.showControls();
        } else {
            PlayerActivity.this.hideControls();
        }
    }

    /**
     * Read time is recorded and uploaded on every call. The controller is released only while
     * playState > 0, and resetting it to 0 prevents a second release.
     */
    private void stopPlayback() {
        ComicLog.logSilent(logTag, "doStop: ");
        recordReadTime();
        uploadReadTime();
        if (playState <= 0) {
            return;
        }
        playState = 0;
        videoController.release2();
    }

    private void logPlayerState() {
        Logger.tag("player").debug("mVideoId = " + mVideoId + " | mEpisode = "
                + episodeIndex + "|mTempEpisodeIndex = " + tempEpisodeIndex
                + " | mComicId = " + comicId + " | mVideoCurEpisodeId = " + videoCurEpisodeId
                + " | mTempEpisodeId = " + tempEpisodeId);
    }

    /**
     * Removing the old callback first keeps a single 3-second hide timer.
     */
    private void scheduleAutoHide() {
        controlsPinned = false;
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 3000L);
    }

    private void onVideoInfoLoaded() {
        Logger.tag("player").debug(videoInfo);
        // A negative episodeIndex means none was chosen. It takes the first listed episode's
        // index, or 0 when the array is null.
        if (episodeIndex < 0 && videoInfo.episodesCount > 0) {
            episodeIndex = videoInfo.episodes == null ? 0 : videoInfo.episodes[0].index;
        }
        FavoriteManager.clearVideoNewFlagById(mVideoId);
        handler.post(updateTitleRunnable);
        initPlayer(mVideoId, episodeIndex);
        requestVideoSite();
    }

    private void refreshPlayerMessage() {
        Handler handler = playerHandler;
        // Does nothing until LooperThread has created the handler.
        if (handler == null) {
            return;
        }
        handler.removeMessages(20);
        playerHandler.removeMessages(21);
        playerHandler.sendEmptyMessage(21);
    }

    /**
     * hasHistory keeps its previous value when no status check matches.
     */
    private void updateHistoryState() {
        if (PrefsHelper.isComicStatusTwo(comicDetail)) {
            hasHistory = HistoryDao.getVideoDetail(comicDetail.comicId, -1) != null;
        } else if (PrefsHelper.isComicStatusOne(comicDetail)) {
            hasHistory = HistoryDao.getComicDetail(getApplicationContext(), comicDetail.comicId) != null;
        } else if (PrefsHelper.isComicStatusFour(comicDetail)) {
            hasHistory = HistoryDao.getRecord(comicDetail.comicId) != null;
        } else if (PrefsHelper.isComicStatusThree(comicDetail)) {
            hasHistory = HistoryDao.queryBookDetail(getApplicationContext(), comicDetail.comicId, -1) != null;
        }
    }

    /**
     * A stored site result is used first. Otherwise it fetches asynchronously and returns, and
     * videoSiteCallback continues. An empty site list shows the error dialog, and otherwise
     * loading starts at site 0.
     */
    private void requestVideoSite() {
        Logger.tag("player").debug(
                "mVideoId = " + mVideoId + " | mEpisode = " + episodeIndex);
        if (videoInfo == null) {
            return;
        }
        videoSite = HttpApi.loadVideoSiteDefault(mVideoId, episodeIndex, false);
        if (videoSite == null) {
            HttpApi.fetchVideoSiteDefault(mVideoId, episodeIndex, false, videoSiteCallback);
            showLoading(R.string.loading_video_data);
            recordEvent("get_site");
            return;
        }
        if (videoSite.sites == null || videoSite.sites.length == 0) {
            showDialog("get_video_url_error_dialog_tag");
            return;
        }
        siteIndex = 0;
        loadVideoSite(0, null);
    }

    // Toggles between playing and paused when the player is tapped.
    private void togglePlayPause() {
        // While tips are shown, the tap only closes the guide.
        if (PlayerPrefs.tipsShown) {
            closeGuide();
            return;
        }
        if (!adPlaying && !controlsLocked) {
            // 2 is playing and 3 is paused. Any other state ignores the tap. Pausing sets hide
            // flag 1 and resuming clears it.
            if (playState == 2) {
                addHideFlag(1);
                sendPauseMessage();
                showControls();
                resumeAd();
            } else if (playState == 3) {
                toggleAdView(true);
                clearUiFlag(1);
                sendPlayMessage();
                showControls();
            }
        }
    }

    private void updateTabIcon() {
        TextView tab = tabLayout.getTitleView(1);
        if (tab != null) {
            // The tab-1 icon reflects the current autoNext value.
            tab.setCompoundDrawablesWithIntrinsicBounds(null, null, autoNext ? activeIcon : inactiveIcon, null);
        }
    }

    private void restoreKeyguard() {
        KeyguardManager.KeyguardLock lock = getKeyguardLock();
        if (lock != null) {
            lock.reenableKeyguard();
        }
    }

    private void checkGoodComment() {
        GoodCommentUtils.handleAppDetailReturn(this, new GoodCommentUtils.ReturnListener() {});
    }

    private void applyComicDetail(ComicDetailResult result) {
        comicDetail = result.detail;
        if (adController != null) {
            adController.onPause();
        }
        if (infoFragment != null) {
            infoFragment.onComplete();
        }
    }

    private void recordSegmentLog(String action, int result) {
        // Only a pending entry with the same action is closed. Any other action is ignored and the
        // entry stays pending.
        if (logBatch == null || pendingLog == null || !pendingLog.action.equals(action)) {
            return;
        }
        pendingLog.endTime = System.currentTimeMillis();
        pendingLog.result = result;
        if (logBatch.entries == null) {
            logBatch.entries = new ArrayList<>();
        }
        logBatch.entries.add(pendingLog);
        // Clearing the entry means it is added to the batch only once.
        pendingLog = null;
    }

    private void onCommentPosted(ResponseData response) {
        dismissProgressDialog();
        // Null data is reported as a network error. Any status other than "success" is reported as
        // a failed send.
        if (response.data != null) {
            if ("success".equals(((PostResult) response.data).status)) {
                commentInput.setText(null);
                // 0 is Toast.LENGTH_SHORT.
                Toast.makeText(getApplicationContext(), R.string.detail_comment_send_success_text, 0).show();
                commentFragment.setVisibleToUser(true);
                return;
            }
            Toast.makeText(getApplicationContext(), R.string.detail_comment_send_fail_text, 0).show();
            return;
        }
        Toast.makeText(getApplicationContext(), R.string.network_error, 0).show();
    }

    private void reloadComicDetail(Intent intent) {
        // Fresh data is preferred and the cache is the fallback. If neither has a detail, the
        // current comicDetail stays.
        if (intent != null && intent.getExtras() != null) {
            ComicDetailResult result = HttpApi.loadComicDetail(comicDetail.comicId);
            if (result != null && result.detail != null) {
                applyComicDetail(result);
            } else {
                ComicDetailResult cached = AppDataCache.getComicDetail(comicDetail.comicId);
                if (cached != null && cached.detail != null) {
                    applyComicDetail(cached);
                }
            }
        }
    }

    private void flushLogsAndStop() {
        // The batch is reported before message 48 is sent.
        flushPendingLog();
        Handler handler = playerHandler;
        if (handler != null) {
            handler.sendEmptyMessage(48);
        }
    }

    private void refreshFragments() {
        if (adController != null) {
            adController.onPause();
        }
        if (infoFragment != null) {
            infoFragment.onComplete();
        }
    }

    private void stopAdController() {
        if (adController != null) {
            adController.stop();
        }
    }

    private void toggleFavorite() {
        // The flag flips before it is stored. A sync is marked pending for both add and remove.
        isFavorite = !isFavorite;
        if (isFavorite) {
            FavoriteManager.addFavorite(this, comicDetail);
            showToast(getApplicationContext(), R.string.detail_favorite_success_text);
            reportAction("collect");
        } else {
            FavoriteManager.removeFavorite(getApplicationContext(), comicDetail);
            showToast(getApplicationContext(), R.string.detail_cancel_favorite_text);
        }
        invalidateOptionsMenu();
        FavoriteSyncManager.markSyncPending();
    }

    private void onPlayerTap() {
        // A visible guide view takes the tap first, then the tips. Taps during an ad do nothing.
        if (isGuideViewShown()) {
            hideGuideView();
            return;
        }
        if (PlayerPrefs.tipsShown) {
            closeGuide();
        } else if (!adPlaying) {
            toggleControls();
        }
    }

    private void refreshFavoriteState() {
        if (comicDetail == null) {
            return;
        }
        isFavorite = FavoriteManager.isFavorited(this, comicDetail);
        invalidateOptionsMenu();
    }

    @TargetApi(11)
    private void copyLink() {
        ((ClipboardManager) getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("url", comicDetail.shareUrl));
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(getApplicationContext(), R.string.copy_link_success_text, 1).show();
        reportAction("copy_link");
    }

    private void sendPauseMessage() {
        Handler handler = playerHandler;
        if (handler == null) {
            return;
        }
        handler.removeMessages(33);
        playerHandler.sendEmptyMessage(33);
    }

    // Lays the player out for portrait (1) or landscape (0) orientation.
    private void updateOrientationLayout() {
        // 1 is SCREEN_ORIENTATION_PORTRAIT and 0 is landscape. Any other value changes nothing.
        if (getRequestedOrientation() == 1) {
            favoriteButton.setVisibility(8);
            nextButton.setVisibility(8);
            lockButton.setVisibility(8);
            int state = panelState;
            // panelState 2 reopens the comment panel and 1 reopens the episode panel.
            if (state == 2) {
                showCommentPanel();
            } else if (state == 1) {
                showEpisodePanel();
            }
            ViewGroup.LayoutParams layoutParams = playerLayout.getLayoutParams();
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. A height of 0 in ConstraintLayout means
            // match constraints.
            layoutParams.width = -1;
            layoutParams.height = -2;
            playerLayout.setLayoutParams(layoutParams);
            ViewGroup.MarginLayoutParams containerParams = (ConstraintLayout.LayoutParams) playerContainer.getLayoutParams();
            containerParams.height = 0;
            playerContainer.setLayoutParams(containerParams);
            coverImage.setVisibility(0);
            definitionButton.setVisibility(8);
            if (orientationListener != null) {
                orientationListener.onOrientationChanged(1);
            }
            if (showChangeLayout != null) {
                showChangeLayout.setOrientation(1);
            }
        } else if (getRequestedOrientation() == 0) {
            favoriteButton.setVisibility(0);
            ComicDetailEpisodesResult.ComicEpisode episode = EpisodeCache.findEpisodeByIndex(comicDetail.comicId, videoCurEpisodeId);
            if (episode != null) {
                favoriteButton.setSelected(episode.favorited);
            }
            nextButton.setVisibility(0);
            lockButton.setVisibility(0);
            hideEpisodePanel();
            hideCommentPanel();
            ViewGroup.LayoutParams layoutParams = playerLayout.getLayoutParams();
            layoutParams.width = -1;
            layoutParams.height = -1;
            playerLayout.setLayoutParams(layoutParams);
            ViewGroup.MarginLayoutParams containerParams = (ConstraintLayout.LayoutParams) playerContainer.getLayoutParams();
            containerParams.height = -1;
            playerContainer.setLayoutParams(containerParams);
            coverImage.setVisibility(8);
            // The definition button appears only for details with HD.
            if (comicDetail != null && comicDetail.hasHd) {
                definitionButton.setVisibility(0);
            }
            if (orientationListener != null) {
                orientationListener.onOrientationChanged(0);
            }
            if (showChangeLayout != null) {
                showChangeLayout.setOrientation(0);
            }
        }
    }

    private void startDownload() {
        // Without a user token, the login dialog opens with code 1016. The selection result comes
        // back with request code 1000.
        if (TextUtils.isEmpty(PrefsHelper.getUserToken(getApplicationContext()))) {
            showFastLoginDialogFromCode(1016);
        } else {
            EventSender.sendEvent15Type2(getApplicationContext(), comicDetail.comicId);
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DownloadSelectActivity.class);
            intent.putExtra("download_detail_info", comicDetail);
            startActivityForResult(intent, 1000);
            reportAction("download");
        }
    }

    private void sendPlayMessage() {
        Logger.tag("player").debug("play");
        // No play request is sent while a purchase check is pending.
        if (mIsCheckPurchase) {
            return;
        }
        Handler handler = playerHandler;
        if (handler == null) {
            return;
        }
        handler.removeMessages(32);
        playerHandler.sendEmptyMessage(32);
    }

    private void addHideFlag(int flag) {
        // Flags accumulate as bits, e.g. 1 and then 2 give 3.
        hideFlags = flag | hideFlags;
    }

    private void beginWatch() {
        showDialogById(1015);
        // Only the episode with index 1 is opened. If it is missing, the dialog closes and nothing
        // opens.
        EpisodeCache.loadEpisodeRange(comicDetail.comicId,
                comicDetail.episodesCount, 1, 1, new EpisodeListListener() {
                    @Override
                    public void onLoadFailed(int page, int pageSize) {
                        PlayerActivity.this.dismissProgressDialog();
                        PlayerActivity activity = PlayerActivity.this;
                        activity.showToast(activity.getApplicationContext(), R.string.get_episode_info_failed);
                    }

                    @Override
                    public void onEpisodesLoaded(int page, int pageSize, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                        PlayerActivity.this.dismissProgressDialog();
                        if (episodes != null) {
                            Iterator<ComicDetailEpisodesResult.ComicEpisode> iter = episodes.iterator();
                            while (iter.hasNext()) {
                                ComicDetailEpisodesResult.ComicEpisode ep = iter.next();
                                if (ep.index == 1) {
                                    if (PrefsHelper.isComicStatusTwo(comicDetail)) {
                                        // This branch passes zero-based positions, so episode 1
                                        // becomes 0.
                                        openPlayer(comicDetail.comicId, ep.index - 1, comicDetail.videoId, ep.index - 1);
                                    } else if (PrefsHelper.isComicStatusOne(comicDetail)) {
                                        openReadEpisode(comicDetail.comicId, ep.id, false);
                                    } else if (PrefsHelper.isComicStatusFour(comicDetail)) {
                                        openAudioBook(comicDetail.comicId, ep.index);
                                    } else {
                                        openBookRead(comicDetail.comicId, ep.id);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                });
        // This runs right after the request is queued, before the episodes arrive.
        reportAction("begin_watch");
    }

    private void prepareShareData() {
        if (comicDetail != null) {
            shareContent = new ShareContent2();
            String shareUrl = comicDetail.shareUrl;
            // This fallback URL is used when the detail has no share URL. With no detail,
            // shareContent keeps its earlier value.
            if (shareUrl == null) {
                shareUrl = "https://www.facebook.com/example-comic-page/";
            }
            shareContent.url = shareUrl;
            shareContent.text = comicDetail.title;
            shareContent.image = comicDetail.imgUrl;
        }
    }

    private void incrementRetryCount() {
        retryCount++;
    }

    private void onEpisodeSelected(int episode) {
        Logger.tag("player").debug(episode);
        switchEpisode(episode);
    }

    private void flushPendingLog() {
        // An empty batch is neither sent nor dropped. A sent batch is dropped so it cannot be
        // reported twice.
        if (logBatch == null || logBatch.isEmpty()) {
            return;
        }
        PlayStatReporter.reportPlayStat(this, logBatch);
        logBatch = null;
    }

    private void onExitClick() {
        // Here it pauses and sets hide flag 2 while the exit dialog is shown.
        if (ComicBaseActivity.isPushUrlHandled()) {
            showDialog("export_exit_dialog_tag");
            sendPauseMessage();
            addHideFlag(2);
        } else {
            exitPlayer();
        }
    }

    private boolean readDetailId(Bundle savedInstanceState) {
        // Saved state takes precedence over the intent. -1 means no id.
        if (savedInstanceState != null) {
            pendingDetailId = savedInstanceState.getInt("detail_id", -1);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                pendingDetailId = intent.getIntExtra("detail_id", -1);
            }
        }
        // The activity finishes and false is returned when there is no id or no detail, and the
        // caller must stop.
        if (pendingDetailId == -1) {
            finish();
            return false;
        }
        ComicDetailResult result = HttpApi.loadComicDetail(pendingDetailId);
        // A successful load also refreshes the cache. Otherwise the cached copy is used.
        if (result != null) {
            comicDetail = result.detail;
            detailTimestamp = result.timestamp;
            AppDataCache.cacheComicDetail(result);
        } else {
            result = AppDataCache.getComicDetail(pendingDetailId);
            if (result != null) {
                comicDetail = result.detail;
                detailTimestamp = result.timestamp;
            }
        }
        if (comicDetail == null) {
            finish();
            return false;
        }
        return true;
    }

    private void playCartoon() {
        Logger.tag("player").debug("playCartoonVideo");
        // The offset resets for the new episode. The temp ids are committed, e.g. a
        // tempEpisodeIndex of 5 gives episodeIndex 4.
        pendingEpisodeOffset = 0;
        requestProgressUpdate();
        videoCurEpisodeId = tempEpisodeId;
        episodeIndex = tempEpisodeIndex - 1;
        // The previous script result is released before the new playback starts.
        ScriptUtils.releaseResult(currentScript);
        resetPlayState();
        handler.post(updateProgressRunnable);
        handler.post(updateTitleRunnable);
        handler.post(updateSectionRunnable);
        startPlayback();
        handler.post(showAndPinRunnable);
    }

    private void uploadReadTime() {
        // Seconds are truncated, e.g. 95400 ms is reported as 95 s.
        ComicLog.logSilent(logTag, "uploadReadTime: " + readTimeMs / 1000L + "s");
        // The lookup uses videoCurEpisodeId + 1. Episode id 0 is sent when it is not found.
        ComicDetailEpisodesResult.ComicEpisode episode = EpisodeCache.findEpisodeByIndex(comicId,
                videoCurEpisodeId + 1);
        int episodeId = episode != null ? episode.id : 0;
        HttpApi.reportPlaybackProgress(comicId, episodeId, 2, readTimeMs / 1000L);
        // Resetting to 0 keeps the same time from being reported twice.
        readTimeMs = 0L;
    }

    private void onDefinitionClick() {
        // For non-VIP users it pauses and asks for confirmation. VIP users toggle the definition
        // directly.
        if (!UserSession.isAvVip()) {
            addHideFlag(1);
            sendPauseMessage();
            showDialog("definition_confirm_dialog_tag");
        } else {
            setDefinition(!isHighDefinition);
        }
    }

    private KeyguardManager.KeyguardLock getKeyguardLock() {
        // The lock is created on first use. A failure leaves null, creation is tried again on the
        // next call, and callers must check for null.
        if (keyguardLock == null) {
            try {
                keyguardLock = ((KeyguardManager) getSystemService("keyguard")).newKeyguardLock("SCService");
            } catch (Exception e) {
                keyguardLock = null;
            }
        }
        return keyguardLock;
    }
}
