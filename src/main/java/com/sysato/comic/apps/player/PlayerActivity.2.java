package com.sysato.comic.apps.player;

import android.content.Context;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import com.book.fiction.R;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.apps.detail.CommentFragment;
import com.sysato.comic.apps.fragments.episodes.EpisodeTocFragment;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.player.VideoInfoResult;
import com.bravovio.ad.BannerAd;
import com.bravovio.ad.media.AdIpEntranceView;
import com.bravovio.ad.modules.ApiIpEntranceResult;

import app.buy.ui.BuyButtonsHolder;
import app.cache.EpisodeCache;
import app.player.callback.EpisodeListListener;
import app.player.callback.PlayerCallback;
import app.player.callback.ToggleListener;
import app.log.printer.Logger;
import app.media.player.VideoPlayerController;
import app.media.player.view.VideoView;

public class PlayerActivity extends EpisodeBuyActivity implements VideoPlayerController.PlaybackListener, VideoPlayerController.TitledPlaybackListener, EpisodeListListener, ToggleListener {

    private FrameLayout toolsContainer;
    private FrameLayout playerContainer;
    private FrameLayout surfaceContainer;
    private View bottomBar;
    private View bottomControls;
    private ImageView controlLockButton;
    private ImageView lockButton;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView favoriteButton;
    private ImageView actionButton;
    private View seekInfoView;
    private TextView previewTimeView;
    private TextView previewDeltaView;
    private SeekBar progressBar;
    private TextView currentTimeText;
    private TextView durationText;
    private TextView timeText;
    private TextView episodeLabel;
    private TextView durationText2;
    private LinearLayout adContainer2;

    private VideoInfoResult.VideoInfo videoInfo;
    private int videoId;
    private int tempEpisodeIndex;
    private int comicId;
    private int playState;
    private String[] episodeUrls;
    private int episodeOffset;
    private int currentUrlDuration;
    private int bufferPercent;
    private int loadRetries;

    private int lastErrorCode2 = -1;
    private int currentEpisodeId2 = -1;
    private int pendingSeekMs = -1;
    /**
     * -1 means no seek adjustment is in progress.
     */
    private int adjustTarget = -1;

    private boolean controlsVisible = true;

    private boolean adPlaying;

    private CommentFragment commentAdapter;
    private PlayerCallback adController;
    private BuyButtonsHolder adController2;
    private VideoView castView;
    private VideoPlayerController episodeLoader;
    private BannerAd adBanner;
    private OrientationListener orientationListener;


    private boolean controlsDisabled = false;

    private AdIpEntranceView.EntranceClickListener ipEntranceCallback = new AdIpEntranceView.EntranceClickListener() {
        @Override
        public void onEntranceClick(ApiIpEntranceResult info) {
            if (info.entrance != null) {
                // The click is tracked before the URL is handled. An entrance-less result does
                // nothing.
                HttpApi.postLinkTrack(getApplicationContext(), 15, comicDetail.id, info.entrance.clickUrl, 5, null);
                handleUrl(info.entrance.clickUrl);
            }
        }
    };


    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The animations are matched by identity, so visibility changes only after the
            // matching animation ends. Other animations leave it untouched.
            if (animation == bottomInAnim) {
                bottomBar.setVisibility(View.VISIBLE);
                return;
            }
            if (animation == bottomOutAnim) {
                bottomBar.setVisibility(View.GONE);
               return;
            }
            if (animation == bottomShowAnimation) {
                bottomControls.setVisibility(View.VISIBLE);
                return;
            }
            if (animation == fadeOutBottomAnim) {
                bottomControls.setVisibility(View.GONE);
                return;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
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

    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playState == 2) {
                addHideFlag(1);
                refreshPlayerMessage();
                showControls();
                resumeAd();
                return;
            }
            if (playState == 3) {
                toggleAdView(true);
                clearUiFlag(1);
                sendPlayMessage();
                showControls();
            }
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reportPlayStat();
            flushLogsAndNotify();
            clearInstance();
        }
    };
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMenuDialog("menu_footer_share_data");
        }
    };
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // currentEpisodeId2 is zero-based, and the cache lookup takes a one-based index. The
            // initial -1 therefore looks up index 0.
            ComicDetailEpisodesResult.ComicEpisode episode = EpisodeCache.findEpisodeByIndex(comicDetail.id, currentEpisodeId2 + 1);
            // A like is posted only for an episode found in the cache and not yet liked.
            if (episode != null && !episode.likeStatus) {
                HttpApi.postEpisodeLike(episode.id, eventBus);
            }
        }
    };
    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ComicBaseActivity.setPushUrlHandled(false);
            reportPlayStat();
            // The result is set before finish() so the caller receives 1013.
            setResult(1013);
            flushLogsAndNotify();
            finish();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playNextEpisode();
            showControls();
        }
    };
    private View.OnClickListener episodesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opening the episode list is ignored while an ad is playing.
            if (adPlaying) {
                return;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolsContainer.getLayoutParams();
            // The episode list takes about a third of the longer screen side
            double dis = com.blankj.utilcode.util.p.c() > com.blankj.utilcode.util.p.b() ? com.blankj.utilcode.util.p.c()
                    : com.blankj.utilcode.util.p.b();
            // For example, a longer side of 1920 px gives an episode list 652 px wide.
            params.width = (int) (dis * 0.34);
            toolsContainer.setLayoutParams(params);
            int width = toolsContainer.getWidth();
            int height = toolsContainer.getHeight();
            Logger.d("player").d("width = " + width + " | height = " + height);
            EpisodeTocFragment episodeTocFragment = EpisodeTocFragment.newInstance(comicId, width, tempEpisodeIndex);
            episodeTocFragment.setEpisodeListener(new EpisodeTocFragment.EpisodeSelectedListener() {
                @Override
                public void onEpisodeSelected(final ComicDetailEpisodesResult.ComicEpisode episode) {
                    Logger.d("player").d(episode);
                    // episode.index is one-based and is kept as such; the switch call takes the
                    // zero-based index - 1.
                    tempEpisodeIndex = episode.index;
                    hideToolsFragment();
                    switchToEpisode(pendingDetailId, episode.index - 1, videoId, episode.index - 1);
                    incrementPauseCount();
                    onEpisodeSwitched();
                }
            });
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().a();
            fragmentTransaction.setCustomAnimations(R.anim.right_in,R.anim.right_out);
            fragmentTransaction.c(R.id.fl_tools_container, episodeTocFragment, EpisodeTocFragment.TAG);
            fragmentTransaction.h();

        }
    };

    private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adPlaying) {
                return;
            }

            // Only payable comics react. Without an access token, the login dialog is shown with
            // request code 1020.
            if (comicDetail != null && comicDetail.payable) {
                if (!UserSession.hasAccessToken()) {
                    showFastLoginDialogFromCode(1020);
                } else {
                    onDefinitionClick();
                }
            }
        }
    };


    private View.OnClickListener fullscreenClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openReward();

        }
    };


    private PlayerHandler playerHandler;
    private boolean isSeeking;
    private Runnable applySeekRunnable = new Runnable() {
        @Override
        public void run() {
            fitVideoSize(pendingSeekMs);
        }
    };


    private Animation bottomShowAnimation;
    private Animation bottomInAnim;
    private Animation bottomOutAnim;
    private Animation fadeOutBottomAnim;


    private boolean needsHandlerInit = false;


    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            showControls();
            cancelAutoHide();
        }
    };

    // Damped cosine: 1 - e^(-t / decay) * cos(frequency * t)
    private static class DampedOscillationInterpolator implements Interpolator {
        /**
         * These defaults are always overwritten by the only constructor.
         */
        double decay = 1.0d;
        double frequency = 10.0d;

        DampedOscillationInterpolator(double decay, double frequency) {
            this.decay = decay;
            this.frequency = frequency;
        }

        @Override
        public float getInterpolation(float t) {
            double time = (double) t;
            double envelope = -1.0d;
            double exponent = -time;
            double decayValue = this.decay;
            exponent /= decayValue;
            double pow = Math.pow(2.718281828459045d, exponent);
            envelope *= pow;
            double phase = (double) t;
            double frequencyValue = this.frequency;
            phase *= frequencyValue;
            return (float) ((Math.cos(phase) * envelope) + 1.0d);
        }
    }

    private class LooperThread extends Thread {
        @Override
        public void run() {
            // Looper.prepare must run before a handler tied to this thread is built. Looper.loop
            // blocks, so it has to come last.
            Looper.prepare();
            playerHandler = new PlayerHandler();
            // A start requested before the handler existed is carried out here once, and the flag
            // is cleared so it does not repeat.
            if (PlayerActivity.this.needsHandlerInit) {
                PlayerActivity.this.needsHandlerInit = false;
                Logger.d("player").d("run");
                PlayerActivity.this.startPlayback();
            }
            Looper.loop();
        }
    }

    private class OrientationListener extends OrientationEventListener {
        @Override
        public void onOrientationChanged(int orientation) {
            // -1 is OrientationEventListener.ORIENTATION_UNKNOWN.
            if (orientation == -1) {
                return;
            }
            // 0 and 8 are the landscape and reverse-landscape orientation constants. Angles near 0
            // and 180 degrees, and the exact boundary values, leave screenOrientation unchanged.
            if (orientation > 240 && orientation < 300) {
                screenOrientation = 0;
            } else if (orientation > 60 && orientation < 120) {
                screenOrientation = 8;
            }
        }

        OrientationListener(Context context) {
            super(context);
        }
    }

    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // A non-negative lastSelectedIndex is a pending seek position and is shown in place of
            // episodeOffset; -1 means no seek is pending.
            int checkExtra = lastSelectedIndex >= 0 ? lastSelectedIndex : episodeOffset;
            int checkTotal = currentUrlDuration;
            currentTimeText.setText(PrefsHelper.formatDuration((long) checkExtra));
            durationText.setText(PrefsHelper.formatDuration((long) checkTotal));
            // Times are kept in milliseconds, but the bar counts whole seconds, so both max and
            // progress are divided by 1000.
            progressBar.setMax(checkTotal / 1000);
            progressBar.setProgress(checkExtra / 1000);
            // Secondary progress must use the bar's seconds scale: bufferPercent / 100 ×
            // checkTotal ms / 1000 = bufferPercent × checkTotal / 100000. For example, 50 % of
            // 600000 ms gives 300 on a bar of max 600. The long cast keeps the product from
            // overflowing int on long videos.
            progressBar.setSecondaryProgress((int) (bufferPercent * (long) checkTotal / 100000L));
        }
    };
    private Runnable updateSeekPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            // A negative adjustTarget means no seek adjustment is in progress, so the preview is
            // hidden.
            if (adjustTarget < 0) {
                seekInfoView.setVisibility(View.GONE);
                return;
            }
            seekInfoView.setVisibility(View.VISIBLE);
            previewTimeView.setText(PrefsHelper.formatDuration(loadRetries));
            // The bracketed text is the signed difference between loadRetries and the position the
            // adjustment started from.
            previewDeltaView.setText(String.format("[%s]", PrefsHelper.formatDuration(loadRetries - adjustTarget)));
        }
    };
    private Runnable updateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            timeText.setText(buildTitle());
            if (videoInfo != null) {
                // Requested orientation 0 is landscape and 1 is portrait. The lock button is shown
                // only with video info in landscape and hidden only without it in portrait; other
                // cases keep its current visibility.
                if (getRequestedOrientation() == 0) {
                    lockButton.setVisibility(View.VISIBLE);
                }
            } else if (getRequestedOrientation() == 1) {
                lockButton.setVisibility(View.GONE);
            }
        }
    };
    private Runnable updateSectionRunnable = new Runnable() {
        @Override
        public void run() {
            // The section label appears only when there are two or more URLs. segmentIndex is
            // zero-based, so the first of three reads as 1 of 3.
            if (episodeUrls == null || episodeUrls.length <= 1) {
                episodeLabel.setVisibility(View.GONE);
                return;
            }
            episodeLabel.setText(
                    PlayerActivity.this.getString(R.string.video_section, segmentIndex + 1, episodeUrls.length));
            episodeLabel.setVisibility(View.VISIBLE);
        }
    };


    private boolean hasNextEpisode;
    private boolean controlsLocked;
    private int lockMargin;
    private int episodeCount;
    private int segmentIndex;



    private View.OnClickListener lockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (controlsLocked) {
                controlsLocked = false;
                // Running animations are cleared first, so the visibility set here takes effect
                // now rather than when an animation ends.
                bottomBar.clearAnimation();
                bottomControls.clearAnimation();
                bottomBar.setVisibility(View.VISIBLE);
                bottomControls.setVisibility(View.VISIBLE);
                if (playState == 2 || playState == 3) {
                    handler.removeCallbacks(hideControlsTask);
                    // Removing the task before reposting leaves a single auto-hide pending, 3000
                    // ms from now.
                    handler.postDelayed(hideControlsTask, 3000);
                } else {
                    cancelAutoHide();
                }
                controlLockButton.setImageResource(R.drawable.player_lock_open);
                ConstraintLayout.LayoutParams controlLockParams = (ConstraintLayout.LayoutParams) controlLockButton.getLayoutParams();
                controlLockParams.leftMargin = lockMargin;
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(PlayerActivity.this, R.string.screen_unlocked, 0).show();
                return;
            }
            controlsLocked = true;
            bottomBar.clearAnimation();
            bottomControls.clearAnimation();
            bottomBar.setVisibility(View.GONE);
            bottomControls.setVisibility(View.GONE);
            if (playState == 2 || playState == 3) {
                scheduleAutoHide();
            } else {
                handler.removeCallbacks(hideControlsTask);
            }
            controlLockButton.setImageResource(R.drawable.player_lock_close);
            ConstraintLayout.LayoutParams controlLockParams2 = (ConstraintLayout.LayoutParams) controlLockButton.getLayoutParams();
            // While locked, the lock button's left margin comes from episodeCount; unlocking
            // restores lockMargin.
            controlLockParams2.leftMargin = episodeCount;
            Toast.makeText(PlayerActivity.this, R.string.screen_locked, 0).show();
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

    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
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

    private Runnable hideControllerRunnable = new Runnable() {
        @Override
        public void run() {
            if (adController != null) {
                adController.dismiss();
            }
        }
    };

    private Runnable updateLikeStateRunnable = new Runnable() {
        @Override
        public void run() {
            ComicDetailEpisodesResult.ComicEpisode episode = EpisodeCache.findEpisodeByIndex(comicDetail.id, currentEpisodeId2 + 1);
            if (episode != null) {
                favoriteButton.setSelected(episode.likeStatus);
            }
        }
    };

    private Runnable initVideoViewRunnable = new Runnable() {
        @Override
        public void run() {
            playerContainer.removeAllViews();
            castView = new VideoView(PlayerActivity.this);
            playerContainer.addView(castView, new FrameLayout.LayoutParams(-1, -1));
            // The old controller is released before it is replaced, so at most one stays alive.
            if (episodeLoader != null) {
                episodeLoader.release2();
            }
            episodeLoader = new VideoPlayerController(PlayerActivity.this, castView);
            episodeLoader.setListener(PlayerActivity.this);
            // Clearing pending 38 messages first leaves exactly one queued.
            playerHandler.removeMessages(38);
            playerHandler.sendEmptyMessage(38);
        }
    };

    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            exitPlayer();
        }
    };


    private boolean adLoaded = false;


    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        private int lastProgress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }
            // The position is recorded before the state check, so onStopTrackingTouch seeks to the
            // last dragged position in any state.
            lastProgress = progress;
            if (!(playState == 2 || playState == 3)) {
                return;
            }
            // The bar works in seconds; the seek message takes milliseconds.
            int duration = progress * 1000;
            String format = PrefsHelper.formatDuration((long) duration);
            currentTimeText.setText(format);
            // Only the first change of a drag records the starting position.
            if (adjustTarget < 0) {
                adjustTarget = episodeOffset;
            }
            sendSeekMessage(duration);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
            if (playState == 2 || playState == 3) {
                cancelAutoHide();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking = false;
            // The final seek is sent whatever the play state. Only the auto-hide and adjustment
            // reset depend on states 2 and 3.
            sendSeekMessage(lastProgress * 1000);
            if (playState == 2 || playState == 3) {
                scheduleAutoHide();
                showControls();
                resetAdjustPosition();
            }
        }
    };

    // Moves the seek position by a fixed step every 100 ms until it reaches either end
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any queued copy first, so only one stepping chain runs at a time.
            handler.removeCallbacks(seekRunnable);
            // episodeGroup may be negative, which steps backwards. At either bound the position is
            // clamped, the seek is sent once and the chain stops rescheduling itself.
            lastSelectedIndex += episodeGroup;
            if (lastSelectedIndex < 0) {
                lastSelectedIndex = 0;
                // adjustTarget keeps the position from before the first step. It is set only while
                // it is still -1.
                if (adjustTarget < 0) {
                    adjustTarget = episodeOffset;
                }
                sendSeekMessage(lastSelectedIndex);
                handler.post(updateProgressRunnable);
            } else if (lastSelectedIndex > currentUrlDuration) {
                lastSelectedIndex = currentUrlDuration;
                if (adjustTarget < 0) {
                    adjustTarget = episodeOffset;
                }
                sendSeekMessage(lastSelectedIndex);
                handler.post(updateProgressRunnable);
            } else {
                handler.post(updateProgressRunnable);
                handler.postDelayed(seekRunnable, 100);
            }
        }
    };


    /**
     * -1 means no seek position is pending.
     */
    private int lastSelectedIndex = -1;
    private int episodeGroup;
    private Runnable playRunnable = new Runnable() {

        @Override
        public void run() {
            playButton.setImageResource(R.drawable.pause_btn_new);
            if (adBanner != null) {
                adBanner.hide();
            }
        }
    };

    private Runnable errorDialogRunnable = new Runnable() {
        @Override
        public void run() {
            showDialog("video_url_error_dialog_tag");
        }
    };
    private Runnable resumeAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (adBanner != null) {
                adBanner.hide();
            }
        }
    };
    private int lastErrorCodeValue = 1;

    private int pageIndex = 0;
    private boolean pageChanged = false;
    public boolean autoPlay2 = true;
    public boolean autoNext = true;


    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Reselecting the current page is ignored. pageIndex is updated last, so the
                    // checks for page 2 see the page being left.
                    if (pageIndex != position) {
                        if (position == 0) {
                            if (pageIndex == 2) {
                                hideCommentInput();
                            }
                            showAdEntrance();
                            refreshIfPending();
                        } else if (position == 1) {
                            if (pageIndex == 2) {
                                hideCommentInput();
                            }
                            showDetailPanel();
                            removeResumeTip();
                        } else if (position == 2) {
                            showCommentInput();
                            commentAdapter.setVisibleToUser(false);
                            refreshIfPending();
                            showAdEntrance();
                            recordPlayback();
                        }
                        pageIndex = position;
                    }
                }
            };

}
