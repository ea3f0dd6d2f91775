package com.sysato.comic.apps.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.book.fiction.R;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.apps.detail.CommentFragment;
import com.sysato.comic.apps.fragments.episode.DetailInfoFragment;
import com.sysato.comic.apps.fragments.episode.EpisodeButtonListFragment;
import com.sysato.comic.apps.fragments.episode.EpisodeListFragment;
import com.sysato.comic.apps.fragments.episode.EpisodeListFragment2;
import com.bravovio.ad.media.AdIpEntranceView;
import com.bravovio.script.ScriptResult;
import com.bravovio.util.ParamsBuilder;

import app.log.core.Logger;
import app.media.player.VideoPlayerController;
import app.media.player.view.CastView;
import app.player.callback.EpisodeListListener;
import app.player.callback.PlaybackStateListener;
import app.player.callback.PlayerCallback;
import app.player.callback.ToggleListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public class PlayerActivity extends EpisodeBuyActivity implements VideoPlayerController.PlaybackListener, VideoPlayerController.TitledPlaybackListener, EpisodeListListener, ToggleListener {
    private static final String TAG = "player";
    private static final int MSG_LOAD_DATA = 0;
    private static final int MSG_LOAD_VIDEO_INFO = 1;
    private static final int MSG_LOAD_VIDEO_SITE = 2;
    private static final int MSG_LOAD_VIDEO_SITE_DONE = 16;
    private static final int MSG_START_PLAY = 17;
    private static final int MSG_CANCEL_LOADING = 18;
    private static final int MSG_SET_BUFFER_PERCENT = 19;
    private static final int MSG_REFRESH_PLAYBACK = 20;
    private static final int MSG_NEXT_EPISODE = 21;
    private static final int MSG_UPDATE_PLAYER_STATUS = 22;
    private static final int MSG_PLAYBACK_COMPLETE = 23;
    private static final int MSG_RELOAD_PLAYBACK = 24;
    private static final int MSG_NEXT_SOURCE = 25;
    private static final int MSG_PLAY = 32;
    private static final int MSG_PAUSE = 33;
    private static final int MSG_SEEK = 34;
    private static final int MSG_SEEK_TIME = 35;
    private static final int MSG_STOP = 37;
    private static final int MSG_RELOAD = 38;
    private static final int MSG_RESET_PLAYER = 48;
    private static final int MSG_UPDATE_PROGRESS = 49;
    private static final int[] speedSteps;
    /**
     * This is read when the episode list page is built, to pick the action passed to it.
     */
    public boolean autoNext = true;
    private VideoPlayerController episodeLoader;
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    /**
     * This is set when playback should start as soon as the looper thread has created
     * playerHandler.
     */
    private boolean needsHandlerInit = false;
    private int playState;
    private PlayerHandler playerHandler;
    private CastView castView;
    private CommentFragment commentAdapter;
    private PlayerCallback adController;
    private boolean controlsVisible = true;
    private boolean controlsLocked;
    private int episodeCount;
    private int episodeOffset;
    private int lockMargin;
    private int bufferPercent;
    private LinearLayout adContainer2;
    private PlaybackStateListener infoFragment;
    private Animation fadeOutBottomAnim;
    private OrientationListener orientationListener;
    private int screenOrientation;
    private View bottomBar;
    private AdIpEntranceView adEntrance;

    /**
     * The inner handler holds an implicit reference to the activity. The lint warning about that
     * is suppressed here.
     */
    @SuppressLint("HandlerLeak")
    private class PlayerHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_LOAD_DATA: {
                    loadEpisodeData();
                    break;
                }
                case MSG_LOAD_VIDEO_INFO: {
                    loadVideoInfo();
                    break;
                }
                case MSG_LOAD_VIDEO_SITE: {
                    loadVideoSite();
                    break;
                }
                case MSG_LOAD_VIDEO_SITE_DONE: {
                    loadVideoSite(message.arg1, (ScriptResult) message.obj);
                    break;
                }
                case MSG_START_PLAY: {
                    // arg1 carries a boolean: 1 means true, any other value means false.
                    startPlayback(message.arg1 == 1);
                    break;
                }
                case MSG_CANCEL_LOADING: {
                    openPlayUrl();
                    break;
                }
                case MSG_SET_BUFFER_PERCENT: {
                    updateBufferPercent();
                    break;
                }
                case MSG_REFRESH_PLAYBACK: {
                    refreshPlayback();
                    break;
                }
                case MSG_NEXT_EPISODE: {
                    moveToNextEpisode();
                    break;
                }
                case MSG_UPDATE_PLAYER_STATUS: {
                    updatePlayerStatus(message.arg1);
                    break;
                }
                case MSG_PLAYBACK_COMPLETE: {
                    onPlaybackComplete();
                    break;
                }
                case MSG_RELOAD_PLAYBACK: {
                    reloadPlayer();
                    break;
                }
                case MSG_NEXT_SOURCE: {
                    playNextSource();
                    break;
                }
                case MSG_UPDATE_PROGRESS: {
                    // This is a self-rescheduling tick. It samples the position, then re-posts
                    // itself 1000 later. The loop stops on its own once playState leaves 2 or 3,
                    // or when playerHandler is null.
                    if (playState == 2 || playState == 3) {
                        episodeOffset = episodeLoader.getCurrentPosition2();
                        if (bottomBar.getVisibility() == View.VISIBLE) {
                            // Views are touched only through uiHandler because this handler runs
                            // on the looper thread. The position is sampled every tick, but the
                            // progress UI is refreshed only while the bottom bar is visible.
                            uiHandler.post(updateProgressRunnable);
                        }
                        if (playerHandler != null) {
                            playerHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
                        }
                    }
                    break;
                }
                case MSG_PLAY: {
                    resumePlayback();
                    break;
                }
                case MSG_PAUSE: {
                    pausePlayback();
                    break;
                }
                case MSG_SEEK: {
                    seekTo(message.arg1);
                    break;
                }
                case MSG_SEEK_TIME: {
                    // This is a relative seek. arg1 is added to the last sampled episodeOffset,
                    // for example 30000 + 10000 seeks to 40000. It is ignored outside states 2 and
                    // 3, where episodeOffset is not being refreshed.
                    if (playState == 2 || playState == 3) {
                        seekTo(episodeOffset + message.arg1);
                    }
                    break;
                }
                case MSG_STOP: {
                    stopPlayback();
                    break;
                }
                case MSG_RELOAD: {
                    reloadPlayback();
                    break;
                }
                case MSG_RESET_PLAYER: {
                    resetPlayer();
                    break;
                }
            }
        }
    }

    private class LooperThread extends Thread {

        @Override
        public void run() {
            // Looper.prepare() must run before the PlayerHandler is built, because a Handler made
            // with no looper argument binds to the current thread's looper. playerHandler
            // therefore processes every message on this background thread, not the UI thread.
            Looper.prepare();
            playerHandler = new PlayerHandler();

            // A start requested before the handler existed is replayed here, once. The flag is
            // cleared first, and this runs before Looper.loop(), which blocks until the looper
            // quits.
            if (needsHandlerInit) {
                needsHandlerInit = false;
                Logger.tag(TAG).d("run");
                startPlayback();
            }
            Looper.loop();
        }
    }

    // Damped cosine: 1 - e^(-t / damping) * cos(frequency * t)
    private static class DampedOscillationInterpolator implements Interpolator {
        /**
         * These defaults are always overwritten, since the only constructor takes both values.
         */
        double damping = 1.0;
        double frequency = 10.0;

        DampedOscillationInterpolator(double damping, double frequency) {
            this.damping = damping;
            this.frequency = frequency;
        }

        @Override
        public float getInterpolation(float v) {
            // 2.718281828459045 is e. At v = 0 the result is 1 - cos(0) = 0. With damping 1 and
            // frequency 10, v = 1 gives 1 - 0.3679 * cos(10) ≈ 1 + 0.3679 * 0.8391 ≈ 1.309. The
            // curve therefore overshoots 1 and settles toward it as the exponential decays.
            double result = -1.0D * Math.pow(2.718281828459045D, (double)(-v) / this.damping) * Math.cos(this.frequency * (double)v) + 1.0D;
            return (float)result;
        }
    }

    public static class LogBatch {
        public int startIndex;
        public int endIndex;
        public ArrayList<LogEntry> entries;

        private LogBatch(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        /**
         * This is true while entries is still null, because the constructor sets only the index
         * bounds.
         */
        private boolean isEmpty() {
            return this.entries == null || this.entries.isEmpty();
        }
    }

    public static class LogEntry {
        private String action;
        private long startTime;
        private long endTime;
        private String extra;
        private int result;
        /**
         * Empty action and extra are left out of the JSON, while "s", "t" and "ret" are always
         * written. "t" is the raw difference, for example start 1000 and end 3500 gives 2500. A
         * reversed pair gives a negative value.
         */
        public JSONObject toJson() {
            // The formatter is created lazily and stored in one static field shared by every
            // LogEntry. "s" is formatted in the device's default time zone.
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            }
            ParamsBuilder params = ParamsBuilder.newBuilder();
            if (!TextUtils.isEmpty(action)) {
                params.putString("action", action);
            }
            if (!TextUtils.isEmpty(extra)) {
                params.putString("extra", extra);
            }
            params.putString("s", dateFormat.format(new Date(startTime)));
            params.putLong("t", endTime - startTime);
            params.putInt("ret", result);
            return params.build();
        }
    }
    private class PlayerPageFragment extends androidx.fragment.app.l {
        private PlayerPageFragment(FragmentManager fm) {
            super(fm);
        }
        @Nullable
        @Override
        public CharSequence f(int position) {
            // The position indexes speedSteps directly, so that array must hold at least as many
            // string resource ids as the page count of 3.
            return getResources().getString(speedSteps[position]);
        }

        @Override
        public int d() {
            return 3;
        }

        @Override
        public Parcelable m() {
            return null;
        }


        @Override
        public int e(Object object) {
            return -1;
        }

        @Override
        public Fragment t(int position) {
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            bundle.putSerializable("detail_info", comicDetail);
            // Page 2 is cached in commentAdapter and reused. Page 0 is built anew on each call,
            // and infoFragment is repointed to the newest instance. Any position other than 0, 1
            // or 2 yields null.
            switch (position) {
                case 0:
                    DetailInfoFragment detailInfo = DetailInfoFragment.newInstance(comicDetail.id);
                    detailInfo.asListener();
                    infoFragment = detailInfo;
                    fragment = detailInfo;
                    break;
                case 2: {
                    if(commentAdapter == null) {
                        commentAdapter = createToolsFragment(bundle);
                    }
                    fragment = commentAdapter;
                }break;
                case 1: {
                    // The list fragments receive 0 when autoNext is on and 1 when it is off. The
                    // value is fixed when the page is created.
                    int action = autoNext ? 0 : 1;
                    // Display type 1 gives the button list and 3 gives EpisodeListFragment. Type 2
                    // and every unlisted type fall back to EpisodeListFragment2.
                    switch (comicDetail.episodeDisplayType) {
                        default: {
                            EpisodeListFragment2 elf = EpisodeListFragment2.newInstance(comicDetail.id, action);
                            fragment = elf;
                            elf.asEpisodeListView();
                            adController = elf;
                        }
                        break;
                        case 1:{
                            EpisodeButtonListFragment belf = EpisodeButtonListFragment.newInstance(comicDetail.id, action);
                            fragment = belf;
                            belf.asListView();
                            adController = belf;
                        }
                        break;
                        case 2:{
                            EpisodeListFragment2 elf = EpisodeListFragment2.newInstance(comicDetail.id, action);
                            fragment = elf;
                            elf.asEpisodeListView();
                            adController = elf;
                        }
                        break;
                        case 3: {
                            EpisodeListFragment elf = EpisodeListFragment.newInstance(comicDetail.id, action);
                            fragment = elf;
                            elf.asPresenter();
                            adController = elf;
                        }
                    }
                    // Whichever list was built last becomes adController and reports toggles back
                    // to this activity.
                    if(adController != null) {
                        adController.setToggleListener(PlayerActivity.this);
                    }
                }
                break;
            }

            return fragment;
        }
    }

    private static SimpleDateFormat dateFormat;

    private class OrientationListener extends OrientationEventListener {


        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // -1 is OrientationEventListener's unknown value, reported for example when the device
            // lies flat.
            if(orientation == -1) {
                return;
            }
            // Only readings strictly inside 240–300 or 60–120 change screenOrientation. For
            // example, 270 maps to landscape and 90 to reverse landscape. Readings such as 0, 180
            // or exactly 240 keep the previous value.
            if(orientation > 240 && orientation < 300) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if(orientation > 60 && orientation < 120) {
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }

    }

    private class BottomPanel extends LinearLayout {
        private TranslateAnimation showHistoryAnim;
        private TranslateAnimation hideHistoryAnim;
        private TranslateAnimation showTopAnim;
        private TranslateAnimation hideTopAnim;
        private int animDuration = 200;
        private ImageView topButton;
        private ImageView historyButton;
        private Animation.AnimationListener historyShownListener;
        private Animation.AnimationListener topShownListener;
        private Animation.AnimationListener historyHiddenListener;
        private Animation.AnimationListener topHiddenListener;

        public BottomPanel(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            // Offsets are fractions of the button's own size. History slides up from one height
            // below (1 → 0) and hides by sliding back down. Top slides down from one height above
            // (-1 → 0) and hides upward.
            showHistoryAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            showHistoryAnim.setDuration(animDuration);
            hideHistoryAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            hideHistoryAnim.setDuration(animDuration);
            showTopAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            showTopAnim.setDuration(animDuration);
            hideTopAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
            hideTopAnim.setDuration(animDuration);
            historyShownListener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                // Visibility is switched only when an animation ends. A cleared or interrupted
                // animation can leave the old visibility in place.
                @Override
                public void onAnimationEnd(Animation animation) {
                    historyButton.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            showHistoryAnim.setAnimationListener(historyShownListener);
            topShownListener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topButton.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            showTopAnim.setAnimationListener(topShownListener);
            historyHiddenListener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    historyButton.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            hideHistoryAnim.setAnimationListener(historyHiddenListener);
            topHiddenListener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topButton.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            hideTopAnim.setAnimationListener(topHiddenListener);

            historyButton = new ImageView(context);
            historyButton.setImageDrawable(getResources().getDrawable(R.drawable.get_to_history));
            topButton = new ImageView(context);
            topButton.setImageDrawable(getResources().getDrawable(R.drawable.get_to_top));
            addView(topButton);
            addView(historyButton);
            int powerSize = (int) getResources().getDimension(R.dimen.padding_15_size);
            int heightSize = (int) getResources().getDimension(R.dimen.padding_10_size);
            // The top button gets the smaller bottom padding of the two.
            topButton.setPadding(0, 0, powerSize, heightSize);
            historyButton.setPadding(0, 0, powerSize, powerSize);
            topButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    pauseAdController();
                }
            });
            historyButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    releaseController();
                }
            });
            // Both buttons start hidden, so the first request to show them animates in.
            topButton.setVisibility(INVISIBLE);
            historyButton.setVisibility(INVISIBLE);
        }

        public void setTopButtonVisible(boolean b) {
            if (b) {
                // isShown() also returns false when an ancestor is hidden, so this check compares
                // against what is drawn on screen. clearAnimation() cancels any running slide
                // before the new one starts.
                if (!topButton.isShown()) {
                    topButton.clearAnimation();
                    topButton.startAnimation(showTopAnim);
                }
            } else {
                if (topButton.isShown()) {
                    topButton.clearAnimation();
                    topButton.startAnimation(hideTopAnim);
                }
            }
        }

        public void setHistoryButtonVisible(boolean b) {
            if (b) {
                if (!historyButton.isShown()) {
                    historyButton.clearAnimation();
                    historyButton.startAnimation(showHistoryAnim);
                }
            } else {
                if (historyButton.isShown()) {
                    historyButton.clearAnimation();
                    historyButton.startAnimation(hideHistoryAnim);
                }
            }
        }
    }

}
