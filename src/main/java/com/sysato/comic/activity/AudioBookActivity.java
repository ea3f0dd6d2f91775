/*
 * Plays one audio book episode through a media session and keeps the screen in step with it. The
 * cartoon id and episode index come from the launching intent. Comic detail is taken from the
 * network layer, the app cache or downloaded data, and is then bound to the cover, titles and like
 * and comment counts. Base-class callbacks for playback state, metadata and extras change the play
 * button, the poster rotation, the seek bar and the episode shown. A single-thread scheduler posts
 * a progress tick through the handler once a second. A sliding episode list pages episodes in and
 * out, a bottom panel holds volume and auto-buy, and a purchase view opens when an episode is not
 * readable. onCreate sets things up in a fixed order, and onDestroy releases the registrations,
 * the comic lock and the scheduler.
 */
package com.sysato.comic.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.apps.EpisodeCommentActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.audio.log.PlayTimeUploader;
import com.sysato.comic.audio.models.AudioBundleHelper;
import com.sysato.comic.audio.playback.PlaybackErrorCode;
import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiEpisodeCommentResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailEpisodesResult.ComicEpisode;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.buy.BuyEpisodeInfoResult;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.RequestError;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.blur.image.BlurImageLoader;
import app.adapter.EpisodeListAdapter;
import analytics.AnalyticsUtil;
import analytics.LogDispatcher;
import app.comic.purchase.EpisodePurchase;
import app.cache.EpisodeCache;
import app.buy.event.BuyEpisodeFailed;
import app.buy.event.BuyEpisodeInfoEvent;
import app.buy.event.BuyEpisodeSuccess;
import app.buy.event.ShowContentResult;
import app.buy.listener.ShowContentListener;
import app.config.ErrorCodes;
import app.download.DownloadHelper;
import app.buy.ui.PayClickEvent;
import app.buy.ui.PurchaseOptionsView;
import app.player.callback.EpisodeListListener;
import app.selection.AppUtils;
import app.selection.EpisodeUtils;
import app.selection.GoodCommentUtils;
import app.selection.StatusBarUtils;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Overrides the purchase, ad, login and media session hooks declared by EpisodeBuyActivity.
 * comicDetail, handler, eventBus and pendingDetailId come from that base class and are shared with
 * it.
 */
public class AudioBookActivity extends EpisodeBuyActivity {
    private final static String logTag = ComicLog.tagFor(AudioBookActivity.class);

    private View errorLayout;

    private ConstraintLayout mainContainer;

    /**
     * Comic id from the intent extra "cartoon_id". initData requires it to be positive. It keys
     * the auto-buy check, the EpisodeCache lock and lookups of downloaded episodes.
     */
    private int cartoonId;
    /**
     * Order number of the episode on screen. It is set from the intent, then changed by a click in
     * the episode list and by episode extras from the media session. handlePlay sends it to the
     * player.
     */
    private int episodeIndex;
    /**
     * Server id of the current episode. bindEpisodeInfo and the like handler derive it from the
     * episode found by order, and it is used for likes, comments, purchases and play-time records.
     */
    private int episodeId;

    private ImageView bgImage;
    private SimpleDraweeView posterView;

    private ImageView playButton;
    private ImageView previousButton;
    private ImageView nextButton;
    private TextView hintText;
    private SeekBar progressBar;
    private TextView currentPosText;
    private TextView totalDurationText;

    private Drawable pauseIcon;
    private Drawable playIcon;
    private Drawable loadingIcon;
    private Drawable errorIcon;

    private FrameLayout adContainer;
    /**
     * Rises by one on create and on every episode change. exitWithTransition passes it to
     * shouldShowFavoriteDialog and sets it back to 0 when that returns true.
     */
    private int pendingAdCount = 0;

    private RelativeLayout topMenuLayout;
    private ImageView topBackView;
    private ImageView topMoreView;
    private TextView titleView;
    private TextView cartoonTitleView;
    private TextView cartoonAuthorView;

    private View bottomMenuLayout;
    private ImageView catalogueButton;
    private ImageView likeIcon;
    private ImageView commentIcon;
    private ImageView settingButton;
    private TextView likeCountText;
    private TextView commentCountText;

    private View bottomSecondMenuBg;
    private View bottomSecondMenu;
    private View autoBuyItem;
    private Switch autoPurchaseCheck;
    private SeekBar volumeBar;

    private View audioCartoonLayout;

    private View tocLayout;
    private TextView tocTitleView;
    private TextView tocStatusView;
    private RecyclerView tocList;

    private PurchaseOptionsView purchaseView;

    private Animation bottomInAnim;
    private Animation bottomOutAnim;
    private Animation leftInAnim;
    private Animation leftOutAnim;
    private Animation loadingRotateAnim;

    private ObjectAnimator posterRotator;

    private ValueAnimator alphaInAnimator;
    private ValueAnimator alphaOutAnimator;

    /**
     * Cleared when the settings button starts a slide animation and set again in
     * animationListener.onAnimationEnd. Taps during a running slide are therefore ignored.
     */
    private boolean menuClickEnabled = true;

    /**
     * The most recent state from the session. updatePlaybackState uses its state code to skip
     * repeated UI setup, and updateProgress uses its position, update time and speed.
     */
    private PlaybackStateCompat lastPlaybackState;

    /**
     * Only one thread runs the progress ticks. It is shut down in onDestroy, and
     * startProgressUpdates checks isShutdown so no tick is scheduled after that.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * The repeating tick now scheduled, or the last one cancelled. startProgressUpdates cancels it
     * before it schedules a new one, so at most one tick repeats at a time.
     */
    private ScheduledFuture<?> progressFuture;

    /**
     * Keeps volumeBar in line with volume changes made elsewhere, such as the hardware keys. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // This change is not from the user, so volumeBarListener does not call
                    // setVolume again and no feedback loop starts.
                    volumeBar.setProgress(streamVolume);
                }
            }
        }
    };

    /**
     * Sets the music stream volume to an absolute level from 0 to the stream maximum used in
     * initVolume. FLAG_SHOW_UI makes the system show its volume panel too.
     */
    private void setVolume(int volume) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                    AudioManager.FLAG_SHOW_UI);
        }
    }

    private SeekBar.OnSeekBarChangeListener volumeBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user are applied. Programmatic updates from initVolume and
            // volumeReceiver only move the thumb.
            if (fromUser) {
                setVolume(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * The animator is built once and reused. It raises the alpha of the bottom bar's ColorDrawable
     * from 0 to 249.9 over 400 ms at a steady rate. intValue truncates, so at the halfway point
     * 124.95 becomes 124 and the end value is 249, not 255.
     */
    private void fadeInBackground() {
        if (null == alphaInAnimator) {
            alphaInAnimator = ValueAnimator.ofFloat(0.0f, 249.9f);
            alphaInAnimator.setDuration(400);
            alphaInAnimator.setInterpolator(new LinearInterpolator());
            alphaInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float alpha = (Float) animation.getAnimatedValue();
                    Drawable background = bottomMenuLayout.getBackground();
                    background.setAlpha(alpha.intValue());
                    ComicLog.logWarn(logTag, "alpha = " + alpha);
                    bottomMenuLayout.setBackground(background);
                }
            });
        }
        alphaInAnimator.start();
    }

    /**
     * Mirror of fadeInBackground. The alpha falls from 249.9 to 0 over 400 ms, so the bar's
     * background is fully transparent again when the panel closes.
     */
    private void fadeOutBackground() {
        if (null == alphaOutAnimator) {
            alphaOutAnimator = ValueAnimator.ofFloat(249.9f, 0.0f);
            alphaOutAnimator.setDuration(400);
            alphaOutAnimator.setInterpolator(new LinearInterpolator());
            alphaOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float alpha = (Float) animation.getAnimatedValue();
                    Drawable background = bottomMenuLayout.getBackground();
                    background.setAlpha(alpha.intValue());
                    ComicLog.logWarn(logTag, "alpha = " + alpha);
                    bottomMenuLayout.setBackground(background);
                }
            });
        }
        alphaOutAnimator.start();
    }

    /**
     * clearAnimation first stops any slide still running on the panel. With animation, the views
     * stay visible until animationListener sees bottomOutAnim end and sets them GONE. Without
     * animation, they go at once and no fade runs.
     */
    private void hideBottomMenu(boolean isShowAnimation) {
        bottomSecondMenu.clearAnimation();
        if (isShowAnimation) {
            // One listener serves all four slides, so it is attached again before each start.
            bottomOutAnim.setAnimationListener(animationListener);
            bottomSecondMenu.startAnimation(bottomOutAnim);
            fadeOutBackground();
        } else {
            bottomSecondMenu.setVisibility(View.GONE);
            bottomSecondMenuBg.setVisibility(View.GONE);
        }
    }

    /**
     * The panel and its backdrop are made visible before the slide starts, so the slide-in is
     * drawn. The fade raises the bar's background alpha at the same time.
     */
    private void showBottomMenu(boolean isShowAnimation) {
        bottomSecondMenu.clearAnimation();
        if (isShowAnimation) {
            bottomInAnim.setAnimationListener(animationListener);
            bottomSecondMenu.setVisibility(View.VISIBLE);
            bottomSecondMenuBg.setVisibility(View.VISIBLE);
            bottomSecondMenu.startAnimation(bottomInAnim);
            fadeInBackground();
        } else {
            bottomSecondMenu.setVisibility(View.VISIBLE);
            bottomSecondMenuBg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * audioCartoonLayout is the backdrop whose click calls hideToc, so it is shown first. An open
     * settings panel is closed and its button deselected, so the two overlays never stay open
     * together.
     */
    private void showToc() {
        audioCartoonLayout.setVisibility(View.VISIBLE);

        tocLayout.clearAnimation();
        leftInAnim.setAnimationListener(animationListener);
        tocLayout.setVisibility(View.VISIBLE);
        tocLayout.startAnimation(leftInAnim);

        if (isBottomMenuShown()) {
            settingButton.setSelected(false);
            hideBottomMenu(true);
        }
    }

    /**
     * Visibility is not changed here. When leftOutAnim ends, animationListener hides both the list
     * and its backdrop.
     */
    private void hideToc() {
        tocLayout.clearAnimation();
        leftOutAnim.setAnimationListener(animationListener);
        tocLayout.startAnimation(leftOutAnim);
    }

    private void showHint(int resId) {
        hintText.setText(resId);
        hintText.setVisibility(View.VISIBLE);
    }

    private void hideHint() {
        hintText.setVisibility(View.GONE);
    }

    /**
     * The episode list is 65% of the screen width. For example, 1080 px becomes (int)702.0 = 702
     * px.
     */
    private int calcTocWidth() {
        Resources res = getResources();
        return (int) (res.getDisplayMetrics().widthPixels * 0.65f);
    }

    /**
     * Must run before initViews and before any slide, because the show and hide methods use these
     * fields directly. The linear interpolator makes the loading spinner turn at a steady speed.
     */
    private void loadAnimations() {
        bottomInAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        bottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        leftInAnim = AnimationUtils.loadAnimation(this, R.anim.left_in);
        leftOutAnim = AnimationUtils.loadAnimation(this, R.anim.left_out);

        loadingRotateAnim = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        loadingRotateAnim.setInterpolator(new LinearInterpolator());
    }

    /**
     * Spins the play button while it shows loadingIcon during buffering. clearAnimation first
     * stops a spin that is already running.
     */
    private void startLoadingAnimation() {
        playButton.clearAnimation();
        playButton.startAnimation(loadingRotateAnim);
    }

    private void stopLoadingAnimation() {
        loadingRotateAnim.cancel();
        playButton.clearAnimation();
    }

    /**
     * Turns the poster from 0 to 359 degrees every 10 seconds and starts over without end. On
     * KitKat and above, a paused animator is resumed, so the angle is kept. On older releases
     * pauseRotation cancels, so the next start begins again from 0.
     */
    private void startRotation() {
        if (null == posterRotator) {
            posterRotator = ObjectAnimator.ofFloat(posterView, "rotation", 0, 359);
            posterRotator.setInterpolator(new LinearInterpolator());
            posterRotator.setRepeatCount(ObjectAnimator.INFINITE);
            posterRotator.setRepeatMode(ObjectAnimator.RESTART);
            posterRotator.setDuration(10000);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!posterRotator.isRunning()) {
                posterRotator.start();
            } else if (posterRotator.isPaused()) {
                posterRotator.resume();
            }
        } else {
            if (!posterRotator.isRunning()) {
                posterRotator.start();
            }
        }
    }

    /**
     * Only acts on an animator that exists and is running. Callers can therefore call it on any
     * state change without checking.
     */
    private void pauseRotation() {
        if (null != posterRotator && posterRotator.isRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                posterRotator.pause();
            } else {
                posterRotator.cancel();
            }
        }
    }

    /**
     * The first tick comes after 100 ms and then one every 1000 ms. The scheduler thread only
     * posts progressUpdater through the handler, and that runnable updates the views. Cancelling
     * first keeps ticks from doubling when this is called again while playing.
     */
    private void startProgressUpdates() {
        cancelProgressUpdates();

        if (!scheduler.isShutdown()) {
            progressFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    handler.post(progressUpdater);
                }
            }, 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * cancel(false) does not interrupt a tick already running. The future is kept afterwards, so
     * calling this twice does no harm.
     */
    private void cancelProgressUpdates() {
        if (null != progressFuture) {
            progressFuture.cancel(false);
        }
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * A tap on the dim area behind the settings panel closes the panel with animation and
     * deselects the settings button, like a second tap on that button.
     */
    private View.OnClickListener bottomMenuBgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            settingButton.setSelected(false);
            hideBottomMenu(true);
        }
    };

    /**
     * Tells the slides apart by identity. Every end sets menuClickEnabled again, and each end
     * fixes the final visibility of its view. The hide methods rely on this to set GONE only after
     * the slide-out.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            menuClickEnabled = true;
            if (animation == bottomInAnim) {
                bottomSecondMenu.setVisibility(View.VISIBLE);
                bottomSecondMenuBg.setVisibility(View.VISIBLE);
            } else if (animation == bottomOutAnim) {
                bottomSecondMenu.setVisibility(View.GONE);
                bottomSecondMenuBg.setVisibility(View.GONE);
            } else if (animation == leftInAnim) {
                tocLayout.setVisibility(View.VISIBLE);
            } else if (animation == leftOutAnim) {
                tocLayout.setVisibility(View.GONE);
                audioCartoonLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    private View.OnClickListener tocBgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideToc();
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitWithTransition();
        }
    };

    /**
     * Opens the menu dialog. The share event is only reported once comic detail is loaded, because
     * it needs the comic id and type.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMenuDialog(TAG_MENU_DIALOG);
            if (null != comicDetail) {
                LogDispatcher.reportReadTopShare(AudioBookActivity.this, comicDetail.comicId, episodeId, AnalyticsUtil.getTypeName(comicDetail.type));
            }
        }
    };

    /**
     * Opens the episode list and fills its header from comicDetail. Status 1 uses the "update"
     * string and any other value uses the "complete" string, both with episodesCount. The list is
     * then reloaded from the first page around the current episode. State codes pair with the
     * failure codes in loadEpisodePage: 1/2 for the first page, 3/4 for next, 5/6 for previous.
     */
    private View.OnClickListener catalogueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showToc();
            if (null != comicDetail) {
                tocTitleView.setText(comicDetail.title);
                if (comicDetail.status == 1) {
                    tocStatusView.setText(getResources()
                            .getString(R.string.total_count_update, comicDetail.episodesCount));
                } else {
                    tocStatusView.setText(getResources()
                            .getString(R.string.total_count_complete, comicDetail.episodesCount));
                }

                EpisodeListAdapter adapter = getEpisodeAdapter();
                if (adapter != null) {
                    adapter.setViewState(1);
                }

                loadEpisodePage(0);
            }
        }
    };

    /**
     * The list closes on any tap. The row tag must be an Integer adapter position. A tap on the
     * episode already playing changes nothing. Otherwise the new row is highlighted, episodeIndex
     * moves to it, and playEpisode(true) sends a fresh play request. The tap also counts as a play
     * and attaches an ad view when none is ready.
     */
    private View.OnClickListener episodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideToc();

            Object positionTag = v.getTag();
            if (null == positionTag) {
                return;
            }

            int position = (Integer) positionTag;

            EpisodeListAdapter adapter = getEpisodeAdapter();
            if (null == adapter) {
                return;
            }

            ComicEpisode episode = adapter.getEpisode(position);
            if (episode == null || episode.index == episodeIndex) {
                return;
            }

            adapter.setCurrentEpisode(adapter.getEpisodePosition(episode.index));
            episodeIndex = episode.index;
            playEpisode(true);

            incrementPlayCount();

            if (!isAdReady()) {
                attachAdView(adContainer);
            }
        }
    };

    // 加载第一页视图重试
    private View.OnClickListener firstPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpisodeListAdapter adapter = getEpisodeAdapter();
            if (adapter != null) {
                adapter.setViewState(1);
            }
            loadEpisodePage(0);
        }
    };

    // 加载下一页视图重试
    private View.OnClickListener lastPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpisodeListAdapter adapter = getEpisodeAdapter();
            if (adapter != null) {
                adapter.setViewState(3);
            }
            loadEpisodePage(2);
        }
    };

    // 加载前一页视图重试
    private View.OnClickListener prevPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpisodeListAdapter adapter = getEpisodeAdapter();
            if (adapter != null) {
                adapter.setViewState(5);
            }
            loadEpisodePage(1);
        }
    };

    /**
     * A like request is sent only for an episode found in the cache that is not yet liked. The
     * reply arrives on eventBus as a PostResult handled by onLikeSuccess. The analytics event is
     * reported on every tap while detail is loaded, even when no request was sent.
     */
    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ComicEpisode curEpisode = getEpisodeByOrder(episodeIndex);
            if (null != curEpisode) {
                if (!curEpisode.likeStatus) {
                    episodeId = curEpisode.id;
                    HttpApi.postEpisodeLike(episodeId, eventBus);
                }
            }
            if (null != comicDetail) {
                LogDispatcher.reportReadCommend(AudioBookActivity.this, comicDetail.comicId, episodeId, AnalyticsUtil.getTypeName(comicDetail.type));
            }
        }
    };

    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without an access token, the login dialog opens instead of comments.
            if (!UserSession.hasAccessToken()) {
                showFastLoginDialog();
            } else {
                openComment();
            }
        }
    };

    /**
     * Ignored while the purchase options are on screen or a slide is running. The button's
     * selected state follows the panel: selected while open, cleared when it closes.
     */
    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!purchaseView.isVisible() && menuClickEnabled) {
                menuClickEnabled = false;
                if (isBottomMenuShown()) {
                    v.setSelected(false);
                    hideBottomMenu(true);
                } else {
                    v.setSelected(true);
                    showBottomMenu(true);
                }
            }
        }
    };

    /**
     * Reads comicDetail.type, so comicDetail must already be set. The episode id is the one bound
     * most recently by bindEpisodeInfo or the like handler.
     */
    private void openComment() {
        Intent intent = new Intent(this, EpisodeCommentActivity.class);

        Bundle data = new Bundle();
        data.putInt("cartoon_id", cartoonId);
        data.putInt("cartoon_type", comicDetail.type);
        data.putInt("episode_id", episodeId);
        intent.putExtras(data);

        startActivity(intent);
    }

    /**
     * A play request for the current episodeIndex. isFirstPlay is false, so the service is not
     * told this is a first play.
     */
    private void playEpisode(boolean isRefresh) {
        handlePlay(isRefresh, false);
    }

    /**
     * With isRefresh, a play request for episodeIndex is always sent. The media id is the same
     * constant each time, and the episode and detail travel in args. Without refresh, the session
     * state decides. No state starts playback the same way. Paused or stopped resumes and starts
     * ticks, playing pauses, and buffering only stops ticks. An error restarts the current episode
     * as a first play. For example, a tap while playing leads to pause().
     */
    private void handlePlay(boolean isRefresh, boolean isFirstPlay) {
        if (null == comicDetail) {
            return;
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (null == controller) {
            return;
        }

        if (isRefresh) {
            Bundle args = AudioBundleHelper.createDetailArgs(episodeIndex, comicDetail, isFirstPlay);
            controller.getTransportControls().playFromMediaId("TEMP_MEDIA_ID", args);
            return;
        }

        PlaybackStateCompat state = controller.getPlaybackState();
        if (null == state) {
            Bundle args = AudioBundleHelper.createDetailArgs(episodeIndex, comicDetail);
            controller.getTransportControls().playFromMediaId("TEMP_MEDIA_ID", args);
            return;
        }

        MediaControllerCompat.TransportControls transportControls = controller.getTransportControls();

        ComicLog.logSilent(logTag, "handlePlay: " + state.getState());
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                transportControls.play();
                startProgressUpdates();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                transportControls.pause();
                cancelProgressUpdates();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                cancelProgressUpdates();
                break;
            case PlaybackStateCompat.STATE_ERROR:
                Bundle args = AudioBundleHelper.createDetailArgs(episodeIndex, comicDetail, true);
                controller.getTransportControls().playFromMediaId("TEMP_MEDIA_ID", args);
                break;
            default:
                ComicLog.logSilent(logTag, "onClick with state ", state.getState());
        }

    }

    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }

        // Only a change of state code gets through to the UI setup below. A repeat of the same
        // state code still refreshes lastPlaybackState, so updateProgress extrapolates from the
        // freshest position.
        if (lastPlaybackState != null && lastPlaybackState.getState() == state.getState()) {
            lastPlaybackState = state;
            updateProgress();
            return;
        }

        lastPlaybackState = state;

        // Each branch sets the button icon, spinner, ticks and poster rotation to match the state.
        // NONE, PAUSED and STOPPED get the same setup. Every non-error branch hides the error
        // hint, and only the error branch may show it.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_PAUSED:
                playButton.setImageDrawable(playIcon);
                stopLoadingAnimation();
                cancelProgressUpdates();
                pauseRotation();
                hideHint();
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                playButton.setImageDrawable(playIcon);
                stopLoadingAnimation();
                cancelProgressUpdates();
                pauseRotation();
                hideHint();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                playButton.setImageDrawable(pauseIcon);
                stopLoadingAnimation();
                startProgressUpdates();
                startRotation();
                hideHint();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                playButton.setImageDrawable(loadingIcon);
                startLoadingAnimation();
                cancelProgressUpdates();
                pauseRotation();
                hideHint();
                break;
            case PlaybackStateCompat.STATE_ERROR:
                // Only play and episode-loading failures show the error icon and hint. NEED_PAY,
                // NO_NEXT and NO_PRE show the pause icon. Any other error code keeps the current
                // icon, and every error code stops the spinner, ticks and rotation.
                if (state.getErrorCode() == PlaybackErrorCode.ERROR_PLAYING.getCode()
                        || state.getErrorCode() == PlaybackErrorCode.ERROR_LOAD_EPISODES.getCode()) {
                    playButton.setImageDrawable(errorIcon);

                    showHint(R.string.audio_book_play_error);

                } else if (state.getErrorCode() == PlaybackErrorCode.NEED_PAY.getCode()) {
                    playButton.setImageDrawable(pauseIcon);
                } else if (state.getErrorCode() == PlaybackErrorCode.NO_NEXT.getCode() ||
                        state.getErrorCode() == PlaybackErrorCode.NO_PRE.getCode()) {
                    playButton.setImageDrawable(pauseIcon);
                }

                stopLoadingAnimation();
                cancelProgressUpdates();
                pauseRotation();

                break;
            default:
                ComicLog.logSilent(logTag, "Unhandled state ", state.getState());
        }
    }

    /**
     * Does nothing until a state has been received. The seek bar counts milliseconds because
     * updateDuration sets its max from the duration in ms.
     */
    private void updateProgress() {
        if (null == lastPlaybackState) {
            return;
        }
        long currentPosition = lastPlaybackState.getPosition();
        if (lastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // While playing, estimate the position as the last known position plus
            // (time elapsed since the last position update * playback speed).
            long timeDelta = SystemClock.elapsedRealtime() -
                    lastPlaybackState.getLastPositionUpdateTime();
            // Example: position 30000 ms, last update 1500 ms ago, speed 1.0. That gives 30000 +
            // 1500 = 31500 ms. At speed 1.5 it gives 32250 ms. The float product is truncated when
            // it is added to the long.
            currentPosition += (int) timeDelta * lastPlaybackState.getPlaybackSpeed();
        }
        // setProgress also fires onProgressChanged on progressBar, which writes the current-time
        // label.
        progressBar.setProgress((int) currentPosition);
    }

    /**
     * Takes the duration in milliseconds from the metadata. It sets the seek bar range and the
     * total-time label, which is formatted in whole seconds. For example, 185000 ms gives a max of
     * 185000 and 185 seconds shown as 3 minutes 5 seconds.
     */
    private void updateDuration(MediaMetadataCompat metadata) {
        if (null == metadata) {
            return;
        }
        ComicLog.logSilent(logTag, "updateDuration called ");
        final int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        progressBar.setMax(duration);
        totalDurationText.setText(DateUtils.formatElapsedTime(duration / 1000));
        ComicLog.logSilent(logTag, "updateDuration: duration = " + duration);
    }

    /**
     * Binds the title and author, then looks for episode data in three places in turn. It tries
     * the episode cache by order, then a downloaded episode record, then a single-episode async
     * load. The first two paths finish here and then fetch the comment count. The async path sets
     * episodeId and fetches the count inside its callback. If that load fails, the title and like
     * views keep their old values.
     */
    private void bindEpisodeInfo(String title, String author, int index) {
        cartoonTitleView.setText(title);
        if (!TextUtils.isEmpty(author)) {
            cartoonAuthorView.setText(getResources().getString(R.string.audio_book_cartoon_author, author));
        } else {
            cartoonAuthorView.setText("");
        }

        ComicEpisode curEpisode = getEpisodeByOrder(index);
        if (null != curEpisode) {
            episodeId = curEpisode.id;
            titleView.setText(curEpisode.title);
            likeIcon.setSelected(curEpisode.likeStatus);
            if (curEpisode.likeCount > 0) {
                likeCountText.setText(AppUtils.formatPopularity(this, curEpisode.likeCount));
            } else {
                likeCountText.setText("");
            }
        } else {
            // Downloaded records carry no like data, so the like icon is cleared and the count is
            // blanked.
            DownloadAudioBookInfo downloadAudioBookInfo = DownloadHelper.findAudioBookByIndex(cartoonId, index);
            if (null != downloadAudioBookInfo) {
                episodeId = downloadAudioBookInfo.episodeId;
                titleView.setText(downloadAudioBookInfo.title);
                likeIcon.setSelected(false);
                likeCountText.setText("");
            } else {
                EpisodeCache.loadEpisodeRange(comicDetail.comicId, comicDetail.episodesCount,
                        index, 1, new EpisodeListListener() {
                            @Override
                            public void onLoadFailed(int start, int count) {

                            }

                            @Override
                            public void onEpisodesLoaded(int comicId, int page, ArrayList<ComicEpisode> data) {
                                if (null != data && data.size() > 0) {
                                    ComicEpisode episode = data.get(0);
                                    if (null != episode) {
                                        episodeId = episode.id;
                                        fetchCommentCount();
                                        titleView.setText(episode.title);
                                        likeIcon.setSelected(episode.likeStatus);
                                        if (episode.likeCount > 0) {
                                            likeCountText.setText(AppUtils.formatPopularity(AudioBookActivity.this, episode.likeCount));
                                        } else {
                                            likeCountText.setText("");
                                        }
                                    }
                                }
                            }

                        });
                // Skips the fetchCommentCount below. episodeId is still the previous episode's
                // until the async load finishes, and the callback fetches the count itself.
                return;
            }
        }

        fetchCommentCount();
    }

    /**
     * Requests the first page of "hot" comments and uses only the total. The count is hidden at
     * zero. If the reply is missing or of another type, the label is left as it was.
     */
    private void fetchCommentCount() {
        HttpApi.fetchEpisodeComments("hot", episodeId, 1, new ResultListener() {
            @Override
            public void onResult(ResponseData data) {
                if (null == data || !(data.data instanceof ApiEpisodeCommentResult)) {
                    return;
                }

                ApiEpisodeCommentResult result = (ApiEpisodeCommentResult) data.data;
                if (result.total > 0) {
                    commentCountText.setVisibility(View.VISIBLE);
                    commentCountText.setText(String.valueOf(result.total));
                } else {
                    commentCountText.setVisibility(View.GONE);
                }
            }
        });
    }

    // pageToLoad: 0 first page, 1 previous page, 2 next page
    private void loadEpisodePage(int pageToLoad) {
        // EpisodeUtils turns the page kind into an episode order number from the adapter's current
        // rows. A result below 1 or above episodesCount means nothing is left to load. For
        // example, with 50 episodes, 51 returns at once. comicDetail must be set.
        int currentPage = EpisodeUtils.resolveEpisodeIndex(pageToLoad, episodeIndex, getEpisodeAdapter());
        if (currentPage <= 0 || currentPage > comicDetail.episodesCount) {
            return;
        }

        EpisodeUtils.loadEpisodes(pageToLoad, comicDetail.comicId, comicDetail.episodesCount, currentPage, new EpisodeUtils.EpisodeLoadListener() {
            @Override
            public void onFailure(int page) {
                // Maps the failed page kind to its error state: first page 2, previous 6, next 4.
                // These match the loading states 1, 5 and 3 set by the retry listeners.
                EpisodeListAdapter adapter = getEpisodeAdapter();
                if (adapter != null) {
                    switch (page) {
                        case 0:
                            adapter.setViewState(2);
                            break;
                        case 1:
                            adapter.setViewState(6);
                            break;
                        case 2:
                            adapter.setViewState(4);
                            break;
                    }
                }
            }

            @Override
            public void onSuccess(int page, int from, ArrayList<ComicEpisode> data) {

                EpisodeListAdapter adapter = getEpisodeAdapter();

                if (tocList == null || adapter == null) {
                    return;
                }

                // Page 0 replaces all rows, highlights the current episode and scrolls it into
                // view. Page 1 adds rows above. Page 2 adds rows below, which needs no scroll fix
                // because the visible rows do not move.
                switch (page) {
                    case 0: {
                        adapter.setEpisodes(data
                                , EpisodeUtils.needsLoadNext(data, comicDetail.episodesCount)
                                , EpisodeUtils.needsLoadPrevious(data), from);
                        int adapterPosition = adapter.getEpisodePosition(episodeIndex);
                        adapter.setCurrentEpisode(adapterPosition);

                        int scrollPosition = EpisodeUtils.adjustScrollIndex(tocList, adapterPosition);
                        tocList.scrollToPosition(scrollPosition);
                    }
                    break;
                    case 1:
                        adapter.prependEpisodes(data, EpisodeUtils.needsLoadPrevious(data));
                        adapter.setCurrentEpisode(adapter.getEpisodePosition(episodeIndex));
                        // Adding rows above pushes the visible rows down, so the list scrolls down
                        // by the rows added. For example, 20 new episodes at an item height of 53
                        // units scroll 20 rows while the header is still shown, and 19 rows once
                        // it is gone.
                        int itemHeight = (int) getResources().getDimension(R.dimen.size_53);
                        if (data != null) {
                            int top = itemHeight * (data.size() - (adapter.isHeaderShown() ? 0 : 1));
                            tocList.scrollBy(0, top);
                        }

                        break;
                    case 2:
                        adapter.appendEpisodes(data, EpisodeUtils.needsLoadNext(data, comicDetail.episodesCount));
                        break;
                }
            }
        });
    }

    public EpisodeListAdapter getEpisodeAdapter() {
        // This returns null until initViews has bound tocList. The adapter is created and wired
        // to the click and retry listeners only once.
        if (null == tocList) {
            return null;
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) tocList.getAdapter();
        if (adapter == null) {
            adapter = new EpisodeListAdapter(this);
            adapter.setItemClickListener(episodeClickListener);
            adapter.setHeaderRetryListener(firstPageClickListener);
            adapter.setFooterRetryListener(lastPageClickListener);
            adapter.setAltRetryListener(prevPageClickListener);
            tocList.setAdapter(adapter);
            tocList.addOnScrollListener(episodeListScrollListener);
        }
        // The display width is set again from the current screen width each time the adapter is
        // fetched.
        adapter.setDisplayWidth(calcTocWidth());
        return adapter;
    }

    /**
     * Loads more rows when the user scrolls to either end. Nothing is requested while EpisodeUtils
     * reports a load in progress, so repeated scroll events do not stack requests. The top with
     * the header showing loads the previous page, and the last row with more available loads the
     * next.
     */
    private RecyclerView.OnScrollListener episodeListScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (EpisodeUtils.isLoading()) {
                return;
            }

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            EpisodeListAdapter adapter = getEpisodeAdapter();
            if (null != adapter && layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                if (firstVisible == 0 && adapter.isHeaderShown()) {
                    loadEpisodePage(1);
                } else if (lastVisible == adapter.getItemCount() - 1 && adapter.isMoreAvailable()) {
                    loadEpisodePage(2);
                }
            }
        }
    };

    private void incrementPlayCount() {
        pendingAdCount++;
    }

    /**
     * Stays true while the slide-out runs, because the panel is only set GONE when that animation
     * ends.
     */
    private boolean isBottomMenuShown() {
        return bottomSecondMenu.getVisibility() == View.VISIBLE;
    }

    private static final String TAG_MENU_DIALOG = "read_menu_dialog_tag";

    /**
     * Any of the prompts below ends this call, and the screen stays open until the next back
     * action. The GoodCommentUtils prompt is checked first. The favorite prompt comes next, for
     * comics not yet favorited, and resets pendingAdCount when it is shown. Only when neither
     * applies is the result set and the base exit run.
     */
    @Override
    public void exitWithTransition() {

        if (GoodCommentUtils.isGiveRiceEnabled()) {
            GoodCommentUtils.showDialogIfCanGive(this);
            return;
        }

        if (!FavoriteManager.isFavorited(this, comicDetail)) {
            if (shouldShowFavoriteDialog(pendingAdCount)) {
                pendingAdCount = 0;
                return;
            }
        }

        setFreshResult();
        super.exitWithTransition();
    }

    /**
     * Result code 1022 with both flags true goes back to the caller. The start methods below
     * launch with request code 1000.
     */
    private void setFreshResult() {
        Intent intent = new Intent();
        intent.putExtra("fresh_reward_flag", true);
        intent.putExtra("fresh_detail_flag", true);
        setResult(1022, intent);
    }

    /**
     * Any running AudioBookActivity is finished first, so the new launch replaces it.
     * loadCartoonDetail reads the extras bundle to build detail when no other source has the
     * comic.
     */
    public static void startWithExtras(Activity activity, int cartoonId, int episodeIndex, Bundle extras) {
        com.blankj.utilcode.util.ActivityUtils.finishActivity(AudioBookActivity.class);
        Intent intent = new Intent();
        intent.setClass(activity, AudioBookActivity.class);
        intent.putExtra("cartoon_id", cartoonId);
        intent.putExtra("episode_index", episodeIndex);
        intent.putExtra("cartoon_extras", extras);
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Same as startWithExtras but without the extras bundle, so a comic with no cached or
     * downloaded detail cannot be built from the intent.
     */
    public static void start(Activity activity, int cartoonId, int episodeIndex) {
        com.blankj.utilcode.util.ActivityUtils.finishActivity(AudioBookActivity.class);
        Intent intent = new Intent();
        intent.setClass(activity, AudioBookActivity.class);
        intent.putExtra("cartoon_id", cartoonId);
        intent.putExtra("episode_index", episodeIndex);
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Order matters. The layout is set before any view lookup. Bad intent data finishes the screen
     * before any registration. Animations and icons load before initViews because its listeners
     * use them. initViews sets adContainer before attachAdView uses it. Detail is bound last
     * because bindCover needs posterView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ComicLog.logSilent(logTag, "onCreate: ");

        StatusBarUtils.setTransparentStatusBar(this);

        setContentView(R.layout.activity_audio_book);

        if (!initData()) {
            finish();
            return;
        }

        registerEventBus();
        registerVolumeReceiver();

        checkAutoBuy(cartoonId);

        // Paired with unlockComic in onDestroy. It is keyed by cartoonId, not the resolved comic
        // id.
        EpisodeCache.lockComic(cartoonId);

        loadAnimations();

        loadIcons();

        initViews();

        attachAdView(adContainer);

        if (loadCartoonDetail()) {
            bindCover();
            bindEpisodeInfo(comicDetail.title, comicDetail.author, episodeIndex);
        }

        incrementPlayCount();

        PageObserver audioBookObserver = new PageObserver(this, "9");
        getLifecycle().addObserver(audioBookObserver);
    }

    /**
     * The poster view loads the URL itself. The bitmap is loaded separately only to make the
     * blurred background.
     */
    public void bindCover() {
        posterView.setImageURI(comicDetail.imgUrl);
        ImageLoader.loadAsync(comicDetail.imgUrl, coverLoadCallback);
    }

    /**
     * bindCover runs in onCreate and again when detail arrives from the network. lastUrl stops a
     * second blur when the URL has not changed. Empty URLs and null bitmaps are ignored.
     */
    private ImageLoader.ImageCallback coverLoadCallback = new ImageLoader.ImageCallback() {

        private String lastUrl;

        @Override
        public void onLoaded(String url, Bitmap bitmap) {
            if (null == bitmap || TextUtils.isEmpty(url)) {
                return;
            }

            if (null != lastUrl && lastUrl.equals(url)) {
                return;
            }
            lastUrl = url;
            BlurImageLoader.with(AudioBookActivity.this).from(bitmap).into(bgImage);
        }
    };

    /**
     * The session extras name the episode the service is on, for example after skipToNext.
     * episodeIndex follows it even before detail is loaded. With detail, the episode is bound
     * again. An episode that is not readable fetches buy info and opens the purchase options. A
     * readable one goes through onAdLoaded, which hides any open purchase view.
     */
    private void updateMediaExtras(Bundle extras) {
        ComicLog.logSilent(logTag, "updateMediaExtras: ");
        if (null == extras) {
            return;
        }
        ComicLog.logSilent(logTag, "updateMediaDescription called ");

        ComicDetailEpisodesResult.ComicEpisode episode = AudioBundleHelper.getEpisode(extras);
        if (null != episode) {
            ComicLog.logSilent(logTag, "updateMediaExtras: mCurIndex = "
                    + episodeIndex + ", episodeIndex = " + episode.index
            );
            episodeIndex = episode.index;
            if (null == comicDetail) {
                return;
            }
            bindEpisodeInfo(comicDetail.title, comicDetail.author, episodeIndex);

            if (!EpisodeCache.isReadable(episode)) {
                EpisodePurchase.fetchBuyInfo(comicDetail.comicId, episode, new ShowContentListener() {
                    @Override
                    public void onShowContent(ShowContentResult event) {
                    }

                    @Override
                    public void onBuyEpisodeInfo(BuyEpisodeInfoEvent event) {
                        onPayDialogShown(event.episodeInfo);
                    }
                });
            } else {
                onAdLoaded();
            }
        }
    }

    /**
     * After a successful purchase, the current episode is requested again as a first play, so the
     * service picks up the newly readable content.
     */
    @Override
    protected void onBuyDataLoaded(BuyEpisodeSuccess event) {
        super.onBuyDataLoaded(event);
        handlePlay(true, true);
    }

    @Override
    protected void onEpisodeError(BuyEpisodeFailed event) {
        super.onEpisodeError(event);
        showBuyFailDialog(event.message, event.episodeId);
    }

    /**
     * The volume bar runs from 0 to the music stream's maximum and starts at the current level.
     */
    private void initVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeBar.setMax(maxVolume);
            volumeBar.setProgress(curVolume);
        }
    }

    /**
     * Passes an empty listener to GoodCommentUtils.handleAppDetailReturn each time the screen
     * restarts.
     */
    private void checkLoginOnRestart() {
        GoodCommentUtils.handleAppDetailReturn(this, new GoodCommentUtils.ReturnListener() {
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        checkLoginOnRestart();
    }

    /**
     * Undoes onCreate: event bus, volume receiver, auto-buy, comic lock. The tick is cancelled
     * before the scheduler shuts down, and playback is stopped or kept last, based on its state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        ComicLog.logSilent(logTag, "onDestroy: ");

        unregisterEventBus();

        unregisterVolumeReceiver();

        clearAutoBuy(cartoonId);

        EpisodeCache.unlockComic(cartoonId);

        cancelProgressUpdates();

        scheduler.shutdown();

        stopPlayByStatus();
    }

    /**
     * Reads the session state once. It may stop playback, and it saves a play-time record for
     * cartoonId and episodeId only while playing or buffering. For example, a paused session is
     * stopped and no record is saved. A playing one keeps going and is recorded.
     */
    private void stopPlayByStatus() {
        ComicLog.logSilent(logTag, "stopPlayByStatus");

        MediaControllerCompat controller = getController();
        if (null == controller) {
            return;
        }
        PlaybackStateCompat state = controller.getPlaybackState();

        if (null != state) {
            ComicLog.logSilent(logTag, "stopPlayByStatus: state = " + state.getState());
        }

        if (null == state) {
            return;
        }

        final int playState = state.getState();

        // Stop playback unless it is playing, buffering, stopped, or ended for lack of a next episode
        if (playState != PlaybackStateCompat.STATE_PLAYING
                && playState != PlaybackStateCompat.STATE_BUFFERING
                && playState != PlaybackStateCompat.STATE_STOPPED
                && state.getErrorCode() != PlaybackErrorCode.NO_NEXT.getCode()) {
            ComicLog.logSilent(logTag, "stopPlayByStatus: stopAudioPlay");
            controller.getTransportControls().stop();
        }

        if (playState == PlaybackStateCompat.STATE_PLAYING
                || playState == PlaybackStateCompat.STATE_BUFFERING) {
            PlayTimeUploader.saveEpisodeRecord(cartoonId, episodeId);
        }
    }

    private void unregisterVolumeReceiver() {
        unregisterReceiverSafe(volumeReceiver);
    }

    /**
     * Listens for the volume change broadcast by its action string. onDestroy removes it through
     * unregisterReceiverSafe.
     */
    private void registerVolumeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, intentFilter);
    }

    /**
     * Loaded once so updatePlaybackState can swap the play button image without reloading
     * resources.
     */
    private void loadIcons() {
        pauseIcon = ContextCompat.getDrawable(this, R.drawable.audio_pause);
        playIcon = ContextCompat.getDrawable(this, R.drawable.audio_play);
        loadingIcon = ContextCompat.getDrawable(this, R.drawable.audio_loading);
        errorIcon = ContextCompat.getDrawable(this, R.drawable.audio_error);
    }

    /**
     * Finds every view and wires its listeners. comicDetail is read here only if it is already
     * set, and getComicDetailResult sets the purchase ids again later. tocList gets its layout
     * manager here, so getEpisodeAdapter returns null before this runs.
     */
    private void initViews() {
        toolbar.setVisibility(View.GONE);

        mainContainer = (ConstraintLayout) findViewById(R.id.audio_main_container);

        adContainer = (FrameLayout) findViewById(R.id.read_book_ad_unlock_interstitial_container);

        bgImage = (ImageView) findViewById(R.id.audio_book_bg);
        posterView = (SimpleDraweeView) findViewById(R.id.audio_book_poster);

        playButton = (ImageView) findViewById(R.id.audio_play);
        previousButton = (ImageView) findViewById(R.id.audio_previous);
        nextButton = (ImageView) findViewById(R.id.audio_next);
        hintText = (TextView) findViewById(R.id.hint_text);
        progressBar = (SeekBar) findViewById(R.id.audio_progress);
        currentPosText = (TextView) findViewById(R.id.audio_progress_current_pos);
        totalDurationText = (TextView) findViewById(R.id.audio_progress_all_pos);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without refresh, handlePlay toggles by the current session state.
                playEpisode(false);
            }
        });

        // The service picks the episode, and the new one comes back through onExtrasChanged. The
        // skip counts as a play, and an ad view is attached when none is ready.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(AudioBookActivity.this);
                if (null != controller) {
                    controller.getTransportControls().skipToPrevious();
                    incrementPlayCount();
                    if (!isAdReady()) {
                        attachAdView(adContainer);
                    }
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(AudioBookActivity.this);
                if (null != controller) {
                    controller.getTransportControls().skipToNext();
                    incrementPlayCount();
                    if (!isAdReady()) {
                        attachAdView(adContainer);
                    }
                }
            }
        });

        // The current-time label follows every progress change, both programmatic and by the user.
        // Ticks stop while the thumb is dragged so they don't pull it back. Release seeks to the
        // thumb's millisecond value and starts ticks again.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentPosText.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                cancelProgressUpdates();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ComicLog.logSilent(logTag, "onStopTrackingTouch: seek to = " + seekBar.getProgress());
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(AudioBookActivity.this);
                if (null != controller) {
                    controller.getTransportControls().seekTo(seekBar.getProgress());
                }
                startProgressUpdates();
            }
        });

        topMenuLayout = (RelativeLayout) findViewById(R.id.top_menu_layout);
        topBackView = (ImageView) findViewById(R.id.top_menu_back_view);
        topMoreView = (ImageView) findViewById(R.id.top_menu_more_view);
        titleView = (TextView) findViewById(R.id.top_menu_title_view);
        View top_function_detail = findViewById(R.id.top_function_detail);
        top_function_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != comicDetail) {
                    openDetail(comicDetail.comicId);
                }
            }
        });

        cartoonTitleView = (TextView) findViewById(R.id.cartoon_title_view);
        cartoonAuthorView = (TextView) findViewById(R.id.cartoon_author_view);

        topBackView.setOnClickListener(backClickListener);
        topMoreView.setOnClickListener(moreClickListener);

        // onCreate makes the status bar transparent, so the top menu is pushed down by its height.
        // When that height is unknown, the container fits system windows instead.
        int statusHeight = StatusBarUtils.getStatusBarHeight(this);
        if (statusHeight > 0) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topMenuLayout.getLayoutParams();
            params.topMargin = statusHeight;
            topMenuLayout.setLayoutParams(params);
        } else {
            mainContainer.setFitsSystemWindows(true);
        }

        bottomMenuLayout = findViewById(R.id.bottom_menu_layout);
        catalogueButton = (ImageView) findViewById(R.id.bottom_menu_catalogue);
        likeIcon = (ImageView) findViewById(R.id.bottom_menu_like_icon);
        commentIcon = (ImageView) findViewById(R.id.bottom_menu_comment_icon);
        settingButton = (ImageView) findViewById(R.id.bottom_menu_setting);
        likeCountText = (TextView) findViewById(R.id.bottom_menu_like_count);
        commentCountText = (TextView) findViewById(R.id.bottom_menu_comment_count);

        catalogueButton.setOnClickListener(catalogueClickListener);
        likeIcon.setOnClickListener(likeClickListener);
        commentIcon.setOnClickListener(commentClickListener);
        settingButton.setOnClickListener(settingClickListener);
        // The bar's background starts fully transparent. fadeInBackground and fadeOutBackground
        // change its alpha when the settings panel opens or closes.
        Drawable drawable = new ColorDrawable(getResources().getColor(R.color.audio_book_menu_bg_color));
        drawable.setAlpha(0);
        bottomMenuLayout.setBackground(drawable);

        bottomSecondMenuBg = findViewById(R.id.bottom_second_menu_bg);
        bottomSecondMenu = findViewById(R.id.bottom_second_menu_layout);

        autoBuyItem = findViewById(R.id.auto_buy_item);
        autoPurchaseCheck = (Switch) findViewById(R.id.auto_purchase_check_box);
        volumeBar = (SeekBar) findViewById(R.id.bottom_second_menu_voice);

        bottomSecondMenuBg.setOnClickListener(bottomMenuBgClickListener);
        autoPurchaseCheck.setOnCheckedChangeListener(autoBuyCheckedListener);
        volumeBar.setOnSeekBarChangeListener(volumeBarListener);
        initVolume();

        audioCartoonLayout = findViewById(R.id.audio_cartoon_layout);

        tocLayout = findViewById(R.id.cartoon_toc_layout);
        tocTitleView = (TextView) tocLayout.findViewById(R.id.cartoon_toc_title);
        tocStatusView = (TextView) tocLayout.findViewById(R.id.cartoon_toc_status);
        tocList = (RecyclerView) tocLayout.findViewById(R.id.cartoon_toc_list);

        tocList.setLayoutManager(new LinearLayoutManager(this));
        // The episode list gets the same width the adapter is given, with full height.
        tocLayout.setLayoutParams(new FrameLayout.LayoutParams(calcTocWidth(), FrameLayout.LayoutParams.MATCH_PARENT));

        audioCartoonLayout.setVisibility(View.GONE);
        audioCartoonLayout.setOnClickListener(tocBgClickListener);

        errorLayout = findViewById(R.id.error_layout);

        // A tap hides the error view and tries the detail sources again. A network result arrives
        // later through getComicDetailResult.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorLayout.setVisibility(View.GONE);
                loadCartoonDetail();
            }
        });

        View purchaseLayout = findViewById(R.id.audio_book_purchase_layout);
        purchaseView = new PurchaseOptionsView(purchaseLayout);

        if (null != comicDetail) {
            purchaseView.setComicId(comicDetail.comicId);
            purchaseView.setBuyType(comicDetail.type);
        }

        purchaseView.setAutoPurchaseListener(autoBuyCheckedListener);

        // Retries loading the current episode by id and order number when the purchase view shows
        // an error.
        purchaseView.setErrorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensureEpisodeLoaded(episodeId, episodeIndex);
            }
        });

        purchaseView.setUnsupportedListener(new PurchaseOptionsView.UnsupportedListener() {
            @Override
            public void onLinkClick(String url) {
                handleUrl(url);
            }
        });
    }

    /**
     * Closes the settings panel without animation, so it does not cover the purchase view, and
     * shows the purchase error state.
     */
    @Override
    protected void onBuyInfoEmpty() {
        super.onBuyInfoEmpty();
        dismissProgressDialog();
        if (isBottomMenuShown()) {
            settingButton.setSelected(false);
            hideBottomMenu(false);
        }
        purchaseView.showErrorState();
    }

    /**
     * Null buy info is sent to onBuyInfoEmpty, and the options are still shown after that.
     * Purchase taps buy the current episodeId through buyWithReward. Toggling the ad option
     * updates the ad state. The settings panel is closed without animation.
     */
    @Override
    protected void onPayDialogShown(BuyEpisodeInfoResult.BuyEpisodeInfo episode) {
        super.onPayDialogShown(episode);

        dismissProgressDialog();

        purchaseView.setChapterId(episodeId);
        if (null == episode) {
            onBuyInfoEmpty();
        } else {
            purchaseView.bind(episode, new PurchaseOptionsView.PurchaseListener() {
                @Override
                public void onPurchaseItemClick(PayClickEvent event) {
                    buyWithReward(episodeId, event);
                }

                @Override
                public void onAdToggle(boolean enabled, int adReward) {
                    updateAdState(enabled);
                }
            });
        }

        purchaseView.showOptions();
        if (isBottomMenuShown()) {
            settingButton.setSelected(false);
            hideBottomMenu(false);
        }
    }

    /**
     * State 0 hides the auto-buy row. Any other state shows it, checked only for 1. For example,
     * state 2 shows the row unchecked.
     */
    @Override
    protected void onAutoBuyChanged(int state) {
        super.onAutoBuyChanged(state);
        purchaseView.setAutoPurchaseState(state);
        if (state == 0) {
            autoBuyItem.setVisibility(View.GONE);
        } else {
            autoBuyItem.setVisibility(View.VISIBLE);
            autoPurchaseCheck.setChecked(state == 1);
        }
    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }

        ComicLog.logSilent(logTag, "_onMetadataChanged: ");
        updateDuration(metadata);
    }

    @Override
    protected void onExtrasChanged(Bundle extras) {
        ComicLog.logSilent(logTag, "_onExtrasChanged: ");
        updateMediaExtras(extras);
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }

        ComicLog.logSilent(logTag, "_onPlaybackStateChanged: state = " + state.getState()
                + " error msg = " + state.getErrorMessage());

        updatePlaybackState(state);
    }

    /**
     * First brings the UI in line with the session's state, progress and duration. If the session
     * is already playing or buffering this episode of this comic, it adopts the extras and resumes
     * ticks. If it is playing anything else, the current episode is requested. If it is idle,
     * playback starts as a first play. getController must not return null here.
     */
    @Override
    protected void onSessionConnected() {
        ComicLog.logSilent(logTag, "_connectToSession: ");

        MediaControllerCompat controller = getController();
        PlaybackStateCompat state = controller.getPlaybackState();

        updatePlaybackState(state);
        updateProgress();

        updateDuration(controller.getMetadata());

        if (null != state) {
            ComicLog.logSilent(logTag, "_connectToSession: state = " + state.getState());
        }

        if (null != state
                && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING)) {
            ComicLog.logSilent(logTag, "_connectToSession: STATE_PLAYING || STATE_BUFFERING");
            // Both the episode order and the comic id in the session extras must match. Otherwise
            // another book or episode keeps playing in place of the one opened.
            if (episodeIndex == AudioBundleHelper.getCurrentIndex(controller.getExtras())
                    && pendingDetailId == AudioBundleHelper.getComicId(controller.getExtras())) {
                updateMediaExtras(controller.getExtras());
                startProgressUpdates();
            } else {
                playEpisode(true);
            }
        } else {
            ComicLog.logSilent(logTag, "_connectToSession: auto Play");
            handlePlay(true, true);
        }
    }

    /**
     * Besides the base handling, a loaded ad closes any open purchase options with animation.
     */
    @Override
    protected void onAdLoaded() {
        super.onAdLoaded();
        if (purchaseView.isVisible()) {
            purchaseView.hideWithAnimation(true, null);
        }
    }

    @Override
    protected void onAdNotFill() {
        super.onAdNotFill();
        updateAdState(false);
    }

    /**
     * Returning false tells the base class not to disconnect the controller on stop, so callbacks
     * keep coming while the screen is hidden.
     */
    @Override
    protected boolean shouldDisconnectOnStop() {
        return false;
    }

    /**
     * With an ad ready, the ad option is selected when it was not selected or when checked is
     * true. The "ad_enable" event is reported only while the purchase view is visible. Without an
     * ad, the option is cleared.
     */
    private void updateAdState(boolean checked) {
        if (isAdReady()) {
            if (!purchaseView.isAdSelected() || checked) {
                purchaseView.setAdSelected(true);

                if (purchaseView.isVisible()) {
                    LogDispatcher.reportAd(AudioBookActivity.this,
                            "ad_enable", currentAdVendor());
                }
            }
        } else {
            purchaseView.setAdSelected(false);
        }
    }

    /**
     * Attaches a fresh ad view after the last one is dismissed, so the next unlock has one ready.
     */
    @Override
    protected void onAdDismissed() {
        super.onAdDismissed();
        attachAdView(adContainer);
    }

    /**
     * The current episode is requested again as a first play, so the service uses the updated
     * profile.
     */
    @Override
    protected void onUserProfileUpdated() {
        super.onUserProfileUpdated();
        handlePlay(true, true);
    }

    /**
     * Same as after a profile update: the episode is requested again under the new login.
     */
    @Override
    protected void onLoginSucceeded(int requestCode) {
        super.onLoginSucceeded(requestCode);
        handlePlay(true, true);
    }

    /**
     * Delivered on the main thread from fetchComicDetailAsync. It replaces any detail taken from a
     * cache or download, binds the cover and episode again, and sends the comic id and type to the
     * purchase view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getComicDetailResult(ComicDetailResult result) {
        comicDetail = result.detail;
        bindCover();
        bindEpisodeInfo(comicDetail.title, comicDetail.author, episodeIndex);

        dismissProgressDialog();

        if (null != purchaseView && null != comicDetail) {
            purchaseView.setComicId(comicDetail.comicId);
            purchaseView.setBuyType(comicDetail.type);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeSuccess(PostResult result) {
        // Other posts share the PostResult type, so only the like-episode code is handled. On
        // success, the cached episode is changed in place, for example likeCount 9 becomes 10 and
        // likeStatus becomes true, and then bound again.
        if (ErrorCodes.LIKE_EPISODE == result.code) {
            if (result.isSuccess()) {
                ComicEpisode curEpisode = getEpisodeByOrder(episodeIndex);
                if (null != curEpisode) {
                    curEpisode.likeStatus = true;
                    curEpisode.likeCount += 1;

                    bindEpisodeInfo(comicDetail.title, comicDetail.author, episodeIndex);
                }

                showToastText(getApplication(), getString(R.string.like_episode_success));
            } else if (!TextUtils.isEmpty(result.message)) {
                showToastText(getApplication(), result.message);
            } else {
                showToast(getApplicationContext(), R.string.like_episode_failed);
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        super.onRequestError(error);

        // Only a detail request failure is handled here. The error view shows only when no source
        // gave any detail.
        if (error.code == ErrorCodes.REQUEST_COMIC_DETAIL) {
            dismissProgressDialog();
            if (null == comicDetail) {
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Missing extras default to -1. Both values must be positive, so an index of 0 also makes
     * onCreate finish.
     */
    private boolean initData() {
        Intent intent = getIntent();
        if (intent != null) {
            cartoonId = intent.getIntExtra("cartoon_id", -1);
            episodeIndex = intent.getIntExtra("episode_index", -1);
            ComicLog.logSilent(logTag, "initData: mCartoonId = "
                    + cartoonId + " | mCurIndex = " + episodeIndex);
        }
        return (cartoonId > 0 && episodeIndex > 0);
    }

    /**
     * Sources in order: HttpApi.loadComicDetail, then AppDataCache, then downloaded data. When the
     * first gives nothing, a progress dialog opens and an async fetch starts anyway, and its
     * result later replaces whatever was found. Downloaded detail with comicId -1 is filled from
     * the launcher's extras with type 4. It returns false only when no comic id could be found.
     */
    private boolean loadCartoonDetail() {
        ComicDetailResult detailResult = HttpApi.loadComicDetail(cartoonId);
        if (null == detailResult) {
            showDialogById(1000);
            HttpApi.fetchComicDetailAsync(cartoonId, true, ErrorCodes.REQUEST_COMIC_DETAIL, eventBus);
        }

        if (null == detailResult) {
            detailResult = AppDataCache.getComicDetail(cartoonId);
        }

        if (null == detailResult) {
            detailResult = DownloadHelper.buildAudioComicDetail(cartoonId);

            if (detailResult.detail.comicId == -1) {
                Intent intent = getIntent();
                Bundle extras = intent.getBundleExtra("cartoon_extras");

                if (null != extras) {
                    detailResult.detail.comicId = AudioBundleHelper.getComicId(extras);
                    detailResult.detail.author = AudioBundleHelper.getAuthor(extras);
                    detailResult.detail.episodesCount = AudioBundleHelper.getEpisodeCount(extras);
                    detailResult.detail.title = AudioBundleHelper.getComicName(extras);
                    detailResult.detail.imgUrl = AudioBundleHelper.getPosterUrl(extras);
                    detailResult.detail.type = 4;
                }
            }
        }

        if (null == detailResult || null == detailResult.detail || detailResult.detail.comicId == -1) {
            return false;
        }

        comicDetail = detailResult.detail;

        return true;
    }
}
