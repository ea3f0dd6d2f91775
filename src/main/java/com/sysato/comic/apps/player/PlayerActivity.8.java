package com.sysato.comic.apps.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.book.fiction.R;
import com.flyco.tablayout.SlidingTabLayout;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.apps.fragment.EpisodeCommentFragment;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiCommentsList;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.ReadCouponResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.player.PlayRecord;
import com.sysato.comic.models.player.VideoInfoResult;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.ad.media.AdIpEntranceView;
import com.bravovio.ad.modules.ApiIpEntranceResult;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;

import app.cache.EpisodeCache;
import app.buy.ui.BuyButtonsHolder;
import app.player.callback.EpisodeListListener;
import app.player.callback.ToggleListener;
import app.player.util.BatteryMonitor;
import app.player.util.PlayerPrefs;
import app.log.core.Logger;
import app.media.player.PlayerSettings;
import app.media.player.VideoPlayerController;
import app.media.player.view.VideoRenderView;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// Covers key handling, the player and ad callbacks, and view setup and teardown.
// Members used here but declared in other parts:
//   private PlayerHandler playerHandler
//   private int screenOrientation
//   private int pendingSeekMs
//   private ResultListener videoCallback
//   private PlayerGestureFrameLayout.VideoGestureListener gestureCallback
//   private Runnable updateProgressRunnable
//   private Runnable updateTitleRunnable
//   private Runnable updateSectionRunnable
//   private View.OnClickListener lockClickListener
//   private Animation.AnimationListener animationListener
//   private View.OnClickListener modeClickListener
//   private SeekBar.OnSeekBarChangeListener seekBarListener
//   private View.OnClickListener downloadClickListener
//   private View.OnClickListener episodesClickListener
//   private View.OnClickListener purchaseClickListener
//   private boolean needsHandlerInit
//   private AdIpEntranceView.EntranceClickListener ipEntranceCallback
//   private void startEpisode(int episodeId, int episodeIndex, boolean initFlag, boolean preFlag, boolean autoPlay)
//   private void clearUiFlag(int flag)
//   private void resetPendingState()
//   private void hideControls()
//   private void clearSelectionAndRefresh()
//   private void initViews(Bundle savedState)
//   private void closeGuide()
//   private void releaseResources()
//   private void startPlayback()
//   private void dismissKeyguard()
//   private void fitVideoSize(int size)
//   private void disableControls()
//   private void updateVolumeIcon(int volume)
//   private void toggleAdView(boolean show)
//   private void setVolume(float volume)
//   private void animateEpisodePopup()
//   private void showControls()
//   private void resumeAd()
//   private void seekForward()
//   private void seekBackward()
//   private void resetSeekState()
//   private void refreshPlayerMessage()
//   private void loadDetailFromIntent(Intent intent)
//   private void flushLogsAndNotify()
//   private void pausePresenter()
//   private void refreshFavoriteState()
//   private void sendUpdateMessage()
//   private void updateOrientationLayout()
//   private void sendPlayMessage()
//   private void addHideFlag(int flag)
//   private void incrementPauseCount()
//   private void onExitClick()
//   private void onDefinitionClick()
//   private void setDefinition(boolean highDefinition)
//   private void resetProgressMessages()
//   private void playNextEpisode()
//   public void openReward()
//   protected void onBuyFailed()
//   public void exitPlayer()
//   private class BottomPanel extends LinearLayout
//   private class PlayerHandler extends Handler
public class PlayerActivity extends EpisodeBuyActivity implements VideoPlayerController.PlaybackListener, VideoPlayerController.TitledPlaybackListener, EpisodeListListener, ToggleListener {

    private View loadingBackground;
    private FrameLayout surfaceContainer;
    private VideoRenderView castView;

    private View bottomControls;
    private View controlView;
    private View bottomBar;
    private BottomPanel bottomPanel;

    private TextView episodeLabel;
    private TextView bufferingText;
    private TextView timeText;
    private ImageView playButton;
    private ImageView lockButton;

    private TextView previewDeltaView;
    private TextView previewTimeView;
    private TextView currentTimeText;
    private TextView durationText;

    private View seekInfoView;

    private ImageView favoriteButton;
    private ImageView shareButton;
    private ImageView actionButton;
    private ImageView nextButton;
    private ImageView coverImage;
    private SeekBar progressBar;
    private FrameLayout playerContainer2;
    private FrameLayout playerContainer;
    private FrameLayout adContainer;

    private ImageView controlLockButton;

    private OrientationListener orientationListener;
    private PlayerGestureFrameLayout gestureLayout;
    private boolean adEnabled;
    private int currentEpisodeId2 = -1;

    protected boolean initFlag;
    protected boolean preFlag;
    private int lastErrorCode2 = 1;
    private boolean hasScript;
    private boolean isAdLoading;
    private boolean adConfigLoaded;
    private boolean interstitialShown;
    protected int currentEpisodeId = -1;
    private BuyButtonsHolder adController2;
    private VideoPlayerController episodeLoader;
    private View bufferingContainer;
    public boolean interstitialPending;
    private int maxVolume2;
    private int pendingNextEpisodeIndex;
    private int pendingEpisodeIndex;
    protected boolean autoPlay;

    private AdIpEntranceView ipEntranceView;
    public boolean autoPlay2 = true;
    private boolean controlsLocked;
    private boolean adPlaying;
    private boolean adLoaded = false;
    private boolean isHighDefinition;
    private int videoId;
    private int pageIndex = 0;

    private int comicId;
    private int episodeIndex;
    private BatteryMonitor playerHelper;
    private int videoWidth;
    private int videoHeight;
    private VideoInfoResult.VideoInfo videoInfo;
    private Animation bottomShowAnimation;
    private Animation fadeOutBottomAnim;
    private float currentVolume;
    private ShowChangeLayout showChangeLayout;
    private int tempEpisodeIndex;
    private EpisodeCommentFragment commentAdapter;
    private Animation bottomInAnim;
    private int lastSelectedIndex = -1;
    private Animation bottomOutAnim;
    private int episodeCount;
    private ConstraintLayout rootLayout;
    private int lockMargin;
    private int playState;
    private TextView definitionButton;
    private ScriptResult currentScript;

    private SlidingTabLayout mSlidingTabLayout;
    private boolean isLoadingEpisodes = false;
    private boolean mIsPendingNextEpisode = false;

    private Runnable mHideControlsTask = new Runnable() {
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

    private View.OnClickListener exitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onExitClick();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshPlayerMessage();
            showControls();
        }
    };

    private View.OnClickListener fullscreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openReward();
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialogByTag("menu_footer_share_data");
        }
    };

    private Runnable applySeekRunnable = new Runnable() {
        @Override
        public void run() {
            fitVideoSize(pendingSeekMs);
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the controls are locked every key event is swallowed, ACTION_UP and key repeats
        // included, so one press shows the toast more than once and Back cannot leave the player.
        if (controlsLocked) {
            Toast.makeText(this, R.string.screen_tip, Toast.LENGTH_SHORT).show();
            return true;
        }
        // Held keys repeat as ACTION_DOWN, so holding a volume key steps the level repeatedly.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_CLOSE:
                case KeyEvent.KEYCODE_MEDIA_EJECT:
                    // While the gesture guide is up, these keys close the guide instead of leaving
                    // the player.
                    if (PlayerPrefs.tipsShown) {
                        closeGuide();
                    } else {
                        onExitClick();
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // step up to the next whole volume level
                    float delta = (int) currentVolume + 1 - currentVolume;
                    // Worked example: a volume of 3.4 gives a delta of 0.6 and lands on 4.0, and a
                    // volume of 3.0 gives a delta of 1 and lands on 4.0. The cast truncates toward
                    // zero, which is the same as rounding down only for non-negative volumes.
                    final float volume_up = currentVolume + delta;
                    setVolume(volume_up);
                    // The icon gets a truncated percentage of currentVolume as it stands after
                    // setVolume, e.g. 4 of 15 gives 26. If maxVolume2 is 0, the float division
                    // gives NaN or Infinity, and the cast turns these into 0 or Integer.MAX_VALUE.
                    updateVolumeIcon((int) (currentVolume / maxVolume2 * 100.0F));
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // step down to the previous whole volume level
                    float v = (int) currentVolume - currentVolume;
                    // A volume within 0.01 above a whole level counts as being on that level. So
                    // 3.4 drops to 3.0, while 3.0 and 3.005 both drop to 2.0.
                    final float volume_down = currentVolume + (v > -0.01f ? v - 1 : v);
                    setVolume(volume_down);
                    updateVolumeIcon((int) (currentVolume / maxVolume2 * 100.0F));
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    // Transport keys are consumed but ignored while an ad plays, so they never
                    // reach super.
                    if (adPlaying) {
                        return true;
                    }
                    seekForward();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (adPlaying) {
                        return true;
                    }
                    seekBackward();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (adPlaying) {
                        return true;
                    }
                    refreshPlayerMessage();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (adPlaying) {
                        return true;
                    }
                    resetProgressMessages();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (adPlaying) {
                        return true;
                    }
                    addHideFlag(1);
                    sendUpdateMessage();
                    resumeAd();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (adPlaying) {
                        return true;
                    }
                    // Only play states 2 and 3 act. In any other state the key is consumed and
                    // does nothing.
                    if (playState == 2) {
                        addHideFlag(1);
                        sendUpdateMessage();
                        resumeAd();
                    } else if (playState == 3) {
                        toggleAdView(true);
                        clearUiFlag(1);
                        sendPlayMessage();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (adPlaying) {
                        return true;
                    }
                    toggleAdView(true);
                    clearUiFlag(1);
                    sendPlayMessage();
                    return true;
                default:
                    break;
            }
        }
        // Releasing fast-forward or rewind always clears the seek state, even if an ad started
        // during the hold.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    resetSeekState();
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getReadCouponResult(ReadCouponResult readCoupon) {
        // Only successful coupons are cached. comicDetail must be non-null when this event
        // arrives.
        if (readCoupon != null && readCoupon.isSuccess()) {
            AppDataCache.cacheReadCoupon(comicDetail.comicId, readCoupon);
        }
    }

    @Override
    public void onSeekComplete() {
        resetPendingState();
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // The resize is posted only when a dimension actually changes, so repeated reports of the
        // same size cost nothing.
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;

            mainHandler.post(applySeekRunnable);
        }
    }

    @Override
    public void onToggled(boolean b) {
        if (bottomPanel != null) {
            // The top button is shown only while the toggle is off.
            bottomPanel.setTopButtonVisible(!b);
        }
    }

    @Override
    public void onProgress(int bottomCoords, int progress) {
        isLoadingEpisodes = false;
        clearSelectionAndRefresh();
        // Progress also ends any pending next-episode request and closes the episode error dialog.
        if (mIsPendingNextEpisode) {
            mIsPendingNextEpisode = false;
        }
        dismissDialogByTag("get_video_episode_error_dialog_tag");
    }

    @Override
    public void onEpisodesLoaded(int code, int result, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
        isLoadingEpisodes = false;
        clearSelectionAndRefresh();
        // Any stored code of 0 or below skips the episode lookup for this one load. The code is
        // reset to 1, so the next load runs normally. Only -1 has a follow-up action here.
        if (lastErrorCode2 <= 0) {
            if (lastErrorCode2 == -1) {
                onDefinitionClick();
            } else if (lastErrorCode2 == 1012) {
                sendPlayMessage();
            }
            lastErrorCode2 = 1;
            return;
        }
        ComicDetailEpisodesResult.ComicEpisode episode = findEpisodeInList(episodes, tempEpisodeIndex);
        if (episode != null) {
            sendUpdateMessage();
            // List indices are one higher than currentEpisodeId. Episode 0 is looked up as
            // tempEpisodeIndex 1, and index 1 maps back to 0 here.
            currentEpisodeId = episode.index - 1;
            if (mIsPendingNextEpisode) {
                mIsPendingNextEpisode = false;
                // The next episode is taken from currentEpisodeId2, not from the currentEpisodeId
                // just set. A pending request replays the stored flags, while a plain load starts
                // the next episode with initFlag only and no autoplay.
                ComicDetailEpisodesResult.ComicEpisode next = EpisodeCache.findEpisodeByIndex(comicDetail.comicId, currentEpisodeId2 + 1);
                if (next != null) {
                    startEpisode(next.id, next.index, initFlag, preFlag, autoPlay);
                }
            } else {
                ComicDetailEpisodesResult.ComicEpisode next = EpisodeCache.findEpisodeByIndex(comicDetail.comicId, currentEpisodeId2 + 1);
                if (next != null) {
                    startEpisode(next.id, next.index, true, false, false);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == 1012) {
                if (videoInfo == null) {
                    exitPlayer();
                } else {
                    onBuyFailed();
                }
            }
        } else if (requestCode == 1021 && resultCode == 1005 && data != null) {
            // A successful payment refreshes the profile and flips the current definition. Any
            // other outcome resumes playback instead.
            if (data.getBooleanExtra("pay_success", false)) {
                HttpApi.fetchUserProfileAll(videoCallback);
                setDefinition(!isHighDefinition);
            } else {
                sendPlayMessage();
            }
        }
        // Request 1000 is handled in two passes. The first reacts only to 1012, and this pass to
        // every other result code.
        if (requestCode == 1000) {
            if (resultCode == 1004) {
                if (comicDetail != null) {
                    pausePresenter();
                    refreshFavoriteState();
                }
                loadDetailFromIntent(data);
            } else if (resultCode == 1015) {
                if (comicDetail != null) {
                    pausePresenter();
                    refreshFavoriteState();
                }
                loadDetailFromIntent(data);
            } else if (resultCode == 1022) {
                if (comicDetail != null) {
                    pausePresenter();
                    refreshFavoriteState();
                }
                loadDetailFromIntent(data);
            } else if (resultCode == 1013) {
                if (comicDetail != null) {
                    pausePresenter();
                    refreshFavoriteState();
                }
                loadDetailFromIntent(data);
                // This result returns early, so it skips the history-button update below and
                // super.onActivityResult.
                return;
            } else if (resultCode == 1018) {
                if (data != null && data.getExtras() != null) {
                    // A missing position reaches the comment fragment as -1. The delete case needs
                    // extras, while the like case only needs a non-null Intent.
                    int pos = data.getIntExtra("comment_pos", -1);
                    commentAdapter.deleteComment(pos);
                }
            } else if (resultCode == 1019) {
                if (data != null) {
                    int pos = data.getIntExtra("comment_pos", -1);
                    commentAdapter.likeComment(pos);
                }
            } else if (resultCode == 1014) {
                loadDetailFromIntent(data);
            }
            // This runs after every request-1000 result except 1013.
            if (bottomPanel != null) {
                bottomPanel.setHistoryButtonVisible(autoPlay2);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiIpEntranceResult(ApiIpEntranceResult result) {
        // On success the entrance stays hidden. On page 1 it is only marked as loaded, and
        // elsewhere the popup animation runs.
        if (result.isSuccess()) {
            ipEntranceView.setListener(ipEntranceCallback);
            ipEntranceView.setData(result);
            ipEntranceView.setVisibility(View.GONE);
            ipEntranceView.ripple.setVisibility(View.GONE);
            ipEntranceView.avatar.setVisibility(View.GONE);
            ipEntranceView.title.setVisibility(View.GONE);
            if (pageIndex == 1) {
                adLoaded = true;
                return;
            }
            animateEpisodePopup();
        } else {
            // After a failed result the reference is null, so later code using ipEntranceView has
            // to check for null.
            ipEntranceView = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentEvent(ApiCommentsList list) {
        // A total of 0 leaves the tab title as it was. The comment tab is at position 2.
        if (list != null && list.total > 0 && mSlidingTabLayout != null) {
            TextView titleView = mSlidingTabLayout.getTitleView(2);
            if (titleView != null) {
                titleView.setText(getResources().getString(R.string.detail_pager_title_comment_number, list.total));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientationLayout();
    }

    @SuppressLint({ "SetJavaScriptEnabled" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("player").d("onCreate");
        // The screen stays on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_new_player);

        orientationListener = new OrientationListener(this);

        // playerHandler is assigned on the new thread, so it can still be null just after start().
        // If needsHandlerInit is already set when the thread runs, playback starts here once the
        // handler exists.
        LooperThread thread = new LooperThread();
        thread.start();

        castView = new VideoRenderView(this);
        episodeLoader = new VideoPlayerController(this, castView);
        episodeLoader.addPlaybackListener(this);
        playerHelper = new BatteryMonitor(this);

        topBarView.setVisibility(View.GONE);
        showChangeLayout = findViewById(R.id.scl);
        // This reads the stored setting and is recomputed below once the detail shows whether HD
        // is supported.
        isHighDefinition = PlayerSettings.getDefinition() == 1;
        definitionButton = findViewById(R.id.definition_btn);
        definitionButton.setOnClickListener(purchaseClickListener);
        coverImage = findViewById(R.id.player_full_btn);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only swaps between fixed portrait and fixed landscape. Any other
                // requested orientation leaves it doing nothing.
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });
        floatingView.setVisibility(View.GONE);
        rootLayout = (ConstraintLayout) findViewById(R.id.main_layout);
        gestureLayout = (PlayerGestureFrameLayout) findViewById(R.id.fl_gesture);
        gestureLayout.setVideoGestureListener(gestureCallback);
        playerContainer = (FrameLayout) findViewById(R.id.fl_tools_container);
        playerContainer2 = (FrameLayout) findViewById(R.id.fl_player_container);
        adContainer = (FrameLayout) findViewById(R.id.ad_container);
        adConfigLoaded = true;
        interstitialShown = false;
        adEnabled = false;
        isAdLoading = false;

        bufferingContainer = findViewById(R.id.loading_page);
        loadingBackground = findViewById(R.id.loading_bg);
        bufferingText = findViewById(R.id.loading);

        bottomBar = findViewById(R.id.control_panel);

        currentTimeText = findViewById(R.id.current_time);
        currentTimeText.setText(PrefsHelper.formatDuration(0L));
        durationText = findViewById(R.id.duration);
        durationText.setText(PrefsHelper.formatDuration(0L));
        episodeLabel = findViewById(R.id.section);
        playButton = findViewById(R.id.play_btn);
        playButton.setOnClickListener(modeClickListener);
        controlLockButton =  findViewById(R.id.control_lock);
        controlLockButton.setOnClickListener(lockClickListener);

        // Both values are dp converted to pixels. At a density of 3.0 they give 30 px and 180 px.
        episodeCount = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
        lockMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics());

        nextButton = findViewById(R.id.next_btn);
        nextButton.setOnClickListener(nextClickListener);

        progressBar = findViewById(R.id.seek);
        progressBar.setOnSeekBarChangeListener(seekBarListener);
        // The seek bar stays at 0 until a duration is known.
        progressBar.setMax(0);
        progressBar.setProgress(0);

        bottomControls = findViewById(R.id.infos);

        View return_btn = findViewById(R.id.return_btn);
        return_btn.setOnClickListener(exitClickListener);

        timeText = findViewById(R.id.video_name);

        lockButton =  findViewById(R.id.player_select_episode);
        lockButton.setOnClickListener(episodesClickListener);
        favoriteButton = findViewById(R.id.player_like_btn);
        favoriteButton.setOnClickListener(downloadClickListener);
        shareButton = findViewById(R.id.player_share_btn);
        shareButton.setOnClickListener(shareClickListener);
        actionButton = findViewById(R.id.player_reward_btn);
        actionButton.setOnClickListener(fullscreenClickListener);

        seekInfoView = findViewById(R.id.seek_info);

        previewTimeView = findViewById(R.id.seek_pos);
        previewDeltaView = findViewById(R.id.seek_off);

        surfaceContainer = findViewById(R.id.surface_container);

        // castView has to be in the layout for the controller created above to render into it.
        surfaceContainer.addView(castView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View adView = findViewById(R.id.player_dialog_purchase_content);
        adController2 = new BuyButtonsHolder(adView);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Logger.d("player").d(extras.keySet().toArray());
            videoId = extras.getInt("extra_video_id", -1);
            episodeIndex = extras.getInt("extra_episode_id", -1);
            // tempEpisodeIndex is always episodeIndex + 1. A missing extra gives -1 and 0.
            tempEpisodeIndex = episodeIndex + 1;
            comicId = extras.getInt("detail_id", -1);
            currentEpisodeId2 = extras.getInt("episode_id", -1);
            currentEpisodeId = currentEpisodeId2;
            // HttpApi.loadComicDetail is preferred, with AppDataCache as the fallback. Without
            // extras, comicDetail keeps whatever value it already had.
            ComicDetailResult ret = HttpApi.loadComicDetail(comicId);
            if (ret != null) {
                comicDetail = ret.detail;
            } else {
                ret = AppDataCache.getComicDetail(comicId);
                if (ret != null) {
                    if (ret.detail != null) {
                        comicDetail = ret.detail;
                    }
                }
            }
        }
        Logger.d("player").d(comicDetail);
        if (comicDetail != null) {
            // The detail's videoId overrides the extra. This final value is the one passed to
            // checkAutoBuy and lockComic, and onDestroy releases the same id. If videoId changes
            // after this point, the lock and unlock no longer pair.
            videoId = comicDetail.videoId;
        }
        checkAutoBuy(videoId);
        EpisodeCache.lockComic(videoId);
        // The episode is resolved from history only when no episode was passed and a detail is
        // available. Without a record it falls back to the first episode. Without a detail it
        // stays -1.
        if (episodeIndex < 0 && comicDetail != null) {
            PlayRecord record = HistoryDao.getVideoDetail(comicId, episodeIndex);
            if (record != null) {
                Logger.d("player").d(record);
                episodeIndex = record.episode;
                tempEpisodeIndex = episodeIndex + 1;
                currentEpisodeId2 = episodeIndex;
                currentEpisodeId = episodeIndex;
            } else {
                episodeIndex = 0;
                tempEpisodeIndex = episodeIndex + 1;
                currentEpisodeId2 = 0;
                currentEpisodeId = 0;
            }
        }
        Logger.d("player").d("mVideoId = " + videoId + " | mEpisode = " + episodeIndex + "|mTempEpisodeIndex = " + tempEpisodeIndex + " | mComicId = " + comicId + " | mVideoCurEpisodeId = " + currentEpisodeId2 + " | mTempEpisodeId = " + currentEpisodeId);
        if (comicDetail != null) {
            if (comicDetail.supportHd) {
                // When HD is supported, the stored definition is overwritten on each launch: HD
                // for a logged-in AV VIP, SD for everyone else.
                PlayerSettings.setDefinition(UserSession.hasAccessToken() && UserSession.isAvVip() ? 1 : 0);
                isHighDefinition = PlayerSettings.getDefinition() == 1;
                definitionButton.setText(isHighDefinition ? R.string.player_definition_hd_text : R.string.player_definition_sd_text);
                definitionButton.setVisibility(View.VISIBLE);
            } else {
                definitionButton.setVisibility(View.GONE);
            }
        }

        bottomInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        bottomInAnim.setAnimationListener(animationListener);
        bottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        bottomOutAnim.setAnimationListener(animationListener);

        bottomShowAnimation = AnimationUtils.loadAnimation(this, R.anim.top_in);
        bottomShowAnimation.setAnimationListener(animationListener);

        fadeOutBottomAnim = AnimationUtils.loadAnimation(this, R.anim.top_out);
        fadeOutBottomAnim.setAnimationListener(animationListener);

        dismissKeyguard();
        bufferingText.setText(R.string.loading_video_data);
        bufferingContainer.setVisibility(View.VISIBLE);
        loadingBackground.setVisibility(View.VISIBLE);

        mainHandler.post(updateTitleRunnable);
        mainHandler.post(updateProgressRunnable);
        controlsLocked = false;
        hasScript = false;

        disableControls();
        // When the gesture guide is shown, playback is not started here. Hiding the controls is
        // posted so that it runs after the first layout pass.
        if (PlayerPrefs.tipsShown) {
            // gesture guide overlay
            final LayoutInflater inflater = LayoutInflater.from(this);
            controlView = inflater.inflate(R.layout.player_gesture, rootLayout, false);
            rootLayout.addView(controlView);
            controlView.setOnClickListener(retryClickListener);

            bottomBar.post(mHideControlsTask);
        } else {
            playNextEpisode();
        }

        incrementPauseCount();
        attachAdView(rootLayout);
        PageObserver click = new PageObserver(this, "8");
        getLifecycle().a(click);
        initViews(savedInstanceState);
        updateOrientationLayout();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The script result is released and the field cleared before the rest of the teardown.
        // Logs are flushed only after super.onDestroy.
        ScriptUtils.releaseResult(currentScript);
        currentScript = null;
        removeAdView(rootLayout);
        clearAutoBuy(videoId);
        EpisodeCache.unlockComic(videoId);
        playerHelper.unregisterReceiver();
        releaseResources();
        super.onDestroy();
        flushLogsAndNotify();
    }


    private class LooperThread extends Thread {

        @Override
        public void run() {
            Looper.prepare();
            playerHandler = new PlayerHandler();
            if (needsHandlerInit) {
                needsHandlerInit = false;
                Logger.d("player").d("run");
                startPlayback();
            }
            Looper.loop();
        }
    }

    private class OrientationListener extends OrientationEventListener {
        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int rotation) {
            if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            // Angles from 241 to 299 map to landscape and from 61 to 119 to reverse landscape.
            // Every other angle, including the 60-degree bands around the edges of each range,
            // leaves screenOrientation unchanged, so tilts near portrait never change it.
            if (rotation > 180 + 60 && rotation < 360 - 60) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (rotation > 60 && rotation < 180 - 60) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }
    }

    private static class DampedOscillationInterpolator implements Interpolator {
        double decay = 1;
        double frequency = 10;

        DampedOscillationInterpolator(double decay, double frequency) {
            this.decay = decay;
            this.frequency = frequency;
        }

        @Override
        public float getInterpolation(float input) {
            // Starts at 0 for input 0 and oscillates around 1 with a shrinking amplitude. With
            // decay 1 and frequency 10 it is about 1.31 at input 1, so the curve overshoots and
            // does not end on exactly 1.
            return (float) (-Math.pow(Math.E, -input / decay) * Math.cos(frequency * input) + 1);
        }
    }
}
