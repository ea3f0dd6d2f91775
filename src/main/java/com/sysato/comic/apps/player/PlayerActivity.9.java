package com.sysato.comic.apps.player;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import analytics.AnalyticsUtil;
import analytics.LogDispatcher;
import app.buy.ui.BuyButtonsHolder;
import app.cache.EpisodeCache;
import app.config.ErrorCodes;
import app.media.player.VideoPlayerController;
import app.player.callback.EpisodeListListener;
import app.player.callback.ToggleListener;
import app.player.util.PlayerPrefs;
import com.book.fiction.R;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.layouts.dialog.CommentEditDialog;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.dialog.ExitDialogView;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.player.VideoSite;
import com.bravovio.ad.AdPreCinema;
import com.bravovio.ad.BannerAd;
import com.bravovio.ad.InterstitialAdView;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.web.RequestError;
import d.f.a.f_2;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerActivity extends EpisodeBuyActivity implements VideoPlayerController.PlaybackListener,
                                                                  VideoPlayerController.TitledPlaybackListener, EpisodeListListener, ToggleListener {
    private AdPreCinema adLayout;
    private BannerAd adBanner;
    private InterstitialAdView adView3;

    private int comicId;
    private ScriptResult currentScript;
    private VideoSite videoSite;
    private float initialBrightness;
    private float initialVolume;
    private boolean isCheckPurchase = false;
    protected int currentEpisodeId = -1;
    private int currentEpisodeId2 = -1;

    private TextView definitionButton;
    private ConstraintLayout rootLayout;
    private PlayerHandler playerHandler;
    private int siteIndex2 = -1;
    private int episodeIndex;

    private ImageView controlLockButton;
    private View bottomControls;
    private boolean isFavorite;
    private ImageView favoriteButton;
    private int lastSelectedIndex = -1;
    private int playState;
    private int exitRetries = 0;
    private boolean isLoadingEpisodes = false;

    private int lastErrorCode2 = 1;
    private int tempEpisodeIndex;
    private BuyButtonsHolder adController2;
    private OrientationListener orientationListener;
    private EditText commentInput;
    private int episodeGroup;
    private ShowChangeLayout showChangeLayout;
    private int lockMargin;
    private Animation bottomOutAnim;
    private Animation fadeOutBottomAnim;


    private View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            reportPlayStat();
            flushLogsAndNotify();
            clearInstance();
        }
    };

    private View.OnClickListener finishClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The push URL flag is reset before finishing.
            ComicBaseActivity.setPushUrlHandled(false);
            reportPlayStat();
            // The result code must be set before finish() for the caller to receive it. Only this
            // path and the exit dialog's confirm set 1013.
            setResult(1013);
            flushLogsAndNotify();
            finish();
        }
    };
    private boolean pageChanged = false;
    private boolean adPlaying;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostResult eventBean) {
        // 点赞相关请求
        if (ErrorCodes.LIKE_EPISODE == eventBean.requestCode) {
            // Success is recognised only by the exact string "success". On failure the server
            // message is preferred, with a fixed string as the fallback.
            if ("success".equals(eventBean.status)) {
                // currentEpisodeId2 is 0-based, so 1 is added to get the cache's 1-based index.
                ComicDetailEpisodesResult.ComicEpisode comicEpisode = EpisodeCache.findEpisodeByIndex(comicDetail.comicId,
                    currentEpisodeId2 + 1);
                if (comicEpisode != null) {
                    comicEpisode.likeStatus = true;
                }
                favoriteButton.setSelected(true);
                showToastText(getApplication(), getString(R.string.like_episode_success));
            } else if (!TextUtils.isEmpty(eventBean.message)) {
                showToastText(getApplication(), eventBean.message);
            } else {
                showToast(getApplicationContext(), R.string.like_episode_failed);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and share return true so super does not handle them again. Favorite and download
        // fall through to super.
        if (item.getItemId() == android.R.id.home) {
            exitPlayer();
            return true;
        }

        if (item.getItemId() == R.id.menu_detail_activity_favorite) {
            toggleFavorite();
        } else if (item.getItemId() == R.id.menu_detail_activity_download) {
            startDownload();
        } else if (item.getItemId() == R.id.menu_detail_activity_share) {
            showMenuDialog("detail_menu_dialog_tag");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void resetControls() {
    }

    private void handlePlayerEvent(int what, int actualWhat) {
    }

    @Override
    protected void onPause() {
        // Paired with clearUiFlag(2) in onResume.
        addHideFlag(2);
        // Stats are reported only in play states 2 and 3. The update message is sent only in state
        // 2.
        if (playState == 2 || playState == 3) {
            reportPlayStat();
            if (playState == 2) {
                sendUpdateMessage();
            }
        }
        if (adBanner != null) {
            adBanner.onPause();
        }
        if (adLayout != null) {
            adLayout.onPause();
        }
        if (adView3 != null) {
            adView3.onPause();
        }
        // Puts back the values captured in initialVolume and initialBrightness before leaving.
        // onResume applies the last values saved in PlayerPrefs again.
        applyVolume(initialVolume, false);
        applyBrightness(initialBrightness, false);
        abandonAudioFocus();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The two branches differ only in icon set, green or plain, so they must be kept in step.
        // Download is visible only for comic status one, three or four.
        if (pageChanged) {
            if (isFavorite) {
                menu.findItem(R.id.menu_detail_activity_favorite).setIcon(R.drawable.ic_is_favorite_green_icon);
            } else {
                menu.findItem(R.id.menu_detail_activity_favorite).setIcon(R.drawable.ic_is_not_favorite_green_icon);
            }
            if (PrefsHelper.isComicStatusOne(comicDetail) || PrefsHelper.isComicStatusThree(comicDetail) ||
                PrefsHelper.isComicStatusFour(comicDetail)) {
                menu.findItem(R.id.menu_detail_activity_download).setVisible(true);
                menu.findItem(R.id.menu_detail_activity_download).setIcon(R.drawable.ic_download_green_icon);
            } else {
                menu.findItem(R.id.menu_detail_activity_download).setVisible(false);
            }
            menu.findItem(R.id.menu_detail_activity_share).setIcon(R.drawable.ic_share_green_icon);
        } else {
            if (isFavorite) {
                menu.findItem(R.id.menu_detail_activity_favorite).setIcon(R.drawable.ic_is_favorite_icon);
            } else {
                menu.findItem(R.id.menu_detail_activity_favorite).setIcon(R.drawable.ic_is_not_favorite_icon);
            }
            if (PrefsHelper.isComicStatusOne(comicDetail) || PrefsHelper.isComicStatusThree(comicDetail) ||
                PrefsHelper.isComicStatusFour(comicDetail)) {
                menu.findItem(R.id.menu_detail_activity_download).setVisible(true);
                menu.findItem(R.id.menu_detail_activity_download).setIcon(R.drawable.ic_download_icon);
            } else {
                menu.findItem(R.id.menu_detail_activity_download).setVisible(false);
            }
            menu.findItem(R.id.menu_detail_activity_share).setIcon(R.drawable.ic_share_icon);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onInfo(int i, int i1) {
        switch (i) {
            // buffering start
            case 701:
                showBuffering();
                break;
            // buffering end
            case 702:
                resetPendingState();
                break;
        }
        // Returns true for every info code, including ones not handled above.
        return true;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onPrepared() {
        f_2.b("onPrepared");
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(23);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        requestPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        clearUiFlag(2);
        requestAudioFocus();
        setVolume(PlayerPrefs.getLastVolume(this));
        setBrightness(PlayerPrefs.getLastBrightness(this));
        // Playback resumes only when all of these hold: no ad is playing, no purchase check is
        // pending, the state is 3, there is no pending adjustment, and the buy overlay is hidden.
        if (!adPlaying) {
            if (!isCheckPurchase && playState == 3 && !hasAdjustment()) {
                if (!adController2.isShowing()) {
                    sendPlayMessage();
                }
                if (controlLockButton.getVisibility() == View.VISIBLE) {
                    hideControls();
                }
            }
        }

        if (adBanner != null) {
            adBanner.onResume();
            adBanner.refresh();
        }
        if (adLayout != null) {
            adLayout.onResume();
        }
        if (adView3 != null) {
            adView3.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dereferences comicDetail, so it must already be loaded by the time state is saved, or a
        // NullPointerException is thrown.
        outState.putInt("detail_id", comicDetail.comicId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Enabled in onStart and disabled in onStop, so the listener runs only while the activity
        // is visible.
        orientationListener.enable();
        dismissKeyguard();
        if (adBanner != null) {
            adBanner.onStart();
        }
        restorePlayback();
    }

    @Override
    protected void onStop() {
        // Pending hide callbacks are cancelled before stopping.
        cancelPendingHide();
        restoreKeyguard();
        orientationListener.disable();
        if (adBanner != null) {
            adBanner.onStop();
        }
        super.onStop();
    }


    @SuppressLint("InlinedApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from API 19, which is why the InlinedApi
        // lint warning is suppressed. The flags are reapplied each time the window gains focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * An Interpolator that swings around 1 with an amplitude that shrinks exponentially. A smaller
     * decay damps it faster, and a larger frequency adds more swings.
     */
    private static class DampedOscillationInterpolator implements Interpolator {

        double decay = 1;
        double frequency = 10;

        DampedOscillationInterpolator(double decay, double frequency) {
            this.decay = decay;
            this.frequency = frequency;
        }

        @Override
        public float getInterpolation(float input) {
            // Computes 1 − e^(−input/decay)·cos(frequency·input). With decay 1 and frequency 10,
            // input 0 gives 0, and input 1 gives 1 − 0.368·cos(10) ≈ 1 − 0.368·(−0.839) ≈ 1.309,
            // so the curve overshoots and ends near 1.31 rather than exactly 1.
            double result = -1.0 * Math.pow(Math.E, -input / decay) * Math.cos(frequency * input) + 1;
            return (float)result;
        }

    }

    public void share(String transName) {
        shareContent(transName, 0);
    }

    @Override
    protected Fragment createDialogFragmentByTag(String tag) {
        if ("edit_dialog_tag".equals(tag)) {
            // The dialog is seeded with the comment text typed so far.
            CommentEditDialog editDialog = CommentEditDialog.newInstance(commentInput.getText().toString());
            editDialog.setCallback(commentSendCallback);
            return editDialog;
        }
        return super.createDialogFragmentByTag(tag);
    }

    public void switchToEpisode(int site, int line, int format, int episodeIndex) {
        reportPlayStat();
        // A negative index or one above episodesCount returns without switching. reportPlayStat
        // has already run by this point.
        if (episodeIndex < 0 || episodeIndex > comicDetail.episodesCount) {
            return;
        }
        tempEpisodeIndex = episodeIndex + 1;
        ComicDetailEpisodesResult.ComicEpisode comicEpisode = findEpisodeInList(getEpisodeList(), tempEpisodeIndex);
        // If the episode is not in the loaded list, its page is loaded and a loading view is
        // shown. Both paths send the update message.
        if (comicEpisode != null) {
            currentEpisodeId = comicEpisode.index - 1;
            startEpisode(comicEpisode.id, comicEpisode.index, false, false, true);
            sendUpdateMessage();
        } else {
            loadEpisodePage(tempEpisodeIndex);
            showLoading(R.string.loading_data);
            sendUpdateMessage();
        }
        // Runs on both the cached-episode path and the page-load path.
        incrementPauseCount();
    }

    public void shareContent(String transName, int position) {
        ComicDetailResult.ComicDetail detail = comicDetail;
        // Analytics are skipped until the comic detail has loaded.
        if (detail != null) {
            LogDispatcher.recordRangedEvent(this, transName, AnalyticsUtil.getCategory(detail.type), detail.comicId, position);
        }
    }

    public void recordPlayback() {
        // Requests the first page of comments. The result arrives through eventBus.
        HttpApi.fetchCommentsFirstPage(comicDetail.comicId, eventBus);
    }

    @Override
    protected View createDialogViewByTag(String tag) {
        if ("get_video_url_error_dialog_tag".equals(tag)) {
            ConfirmMessageView messageView = new ConfirmMessageView(this);
            messageView.setMessage(R.string.get_video_url_fail);
            messageView.setConfirmText(R.string.try_again);
            messageView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This retry does not dismiss the dialog before sending message 2.
                    playerHandler.sendEmptyMessage(2);
                }
            });
            messageView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("get_video_url_error_dialog_tag");
                    flushLogsAndNotify();
                    finish();
                }
            });
            return messageView;
        } else if ("video_url_error_dialog_tag".equals(tag)) {
            ConfirmMessageView messageView = new ConfirmMessageView(this);
            messageView.setMessage(R.string.video_url_error);
            // The "try current" button is offered only when a video site is known. Otherwise only
            // the exit button is shown.
            if (videoSite != null) {
                messageView.setConfirmText(R.string.try_current);
                messageView.setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog("video_url_error_dialog_tag");
                        playWithSite(siteIndex2, null);
                    }
                });
            }
            messageView.setCancelText(R.string.try_exit);
            messageView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("video_url_error_dialog_tag");
                    flushLogsAndNotify();
                    finish();
                }
            });

            return messageView;
        } else if ("video_exit_dialog_tag".equals(tag)) {
            ConfirmMessageView messageView = new ConfirmMessageView(this);
            messageView.setMessage(R.string.exit_play);
            messageView.setConfirmText(R.string.exit);
            messageView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("video_exit_dialog_tag");
                    setResult(1013);
                    flushLogsAndNotify();
                    finish();
                }
            });
            messageView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("video_exit_dialog_tag");
                    // Controls are shown again only if playback was in state 2 or 3.
                    if (playState == 2 || playState == 3) {
                        showControls();
                    }
                }
            });
            return messageView;
        } else if ("video_retry_detail_dialog_tag".equals(tag)) {
            ConfirmMessageView messageView = new ConfirmMessageView(this);
            messageView.setMessage(R.string.loading_video_info_fail);
            messageView.setConfirmText(R.string.try_again);
            messageView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("video_retry_detail_dialog_tag");
                    HttpApi.fetchComicDetail(comicId, true, ErrorCodes.VIDEO_DETAIL, videoCallback);
                }
            });
            messageView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("video_retry_detail_dialog_tag");
                    flushLogsAndNotify();
                    finish();
                }
            });
            return messageView;
        } else if ("export_exit_dialog_tag".equals(tag)) {
            ExitDialogView messageView = new ExitDialogView(getApplication());
            messageView.setLeaveClick(closeClickListener);
            // Stay runs finishClickListener, which finishes with result 1013. Leave runs
            // closeClickListener, which calls clearInstance and does not call finish in this
            // class.
            messageView.setStayClick(finishClickListener);
            return messageView;
        } else if ("get_video_episode_error_dialog_tag".equals(tag)) {
            ConfirmMessageView messageView = new ConfirmMessageView(this);
            messageView.setMessage(R.string.loading_episodes_fail);
            messageView.setConfirmText(R.string.try_again);
            messageView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("get_video_episode_error_dialog_tag");
                    // Retries the page holding the 1-based index episodeIndex + 1.
                    loadEpisodePage(episodeIndex + 1);
                }
            });
            messageView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("get_video_episode_error_dialog_tag");
                    // This cancel finishes without calling flushLogsAndNotify, unlike the other
                    // error dialogs.
                    finish();
                }
            });
            return messageView;
        } else if ("definition_confirm_dialog_tag".equals(tag)) {
            ConfirmMessageView messageView = new ConfirmMessageView(this);
            messageView.setTitle(R.string.definition_dialog_title);
            messageView.setMessage(R.string.definition_dialog_secondary_title);
            messageView.setConfirmText(R.string.definition_dialog_confirm);
            messageView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("definition_confirm_dialog_tag");
                    // Confirming opens the wallet for the high-definition purchase. Cancelling
                    // resumes playback instead.
                    showWalletDialog(PlayerActivity.this, 2, "source_video_high_definition");
                }
            });
            messageView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("definition_confirm_dialog_tag");
                    sendPlayMessage();
                }
            });
            return messageView;
        }
        return super.createDialogViewByTag(tag);
    }

    @Override
    protected void onAdDismissed() {
        super.onAdDismissed();
        attachAdView(rootLayout);
    }

    @Override
    protected void onAdError(int type, int id) {
        super.onAdError(type, id);
    }

    @Override
    public boolean onError(int i, int i1) {
        if (playerHandler != null) {
            playerHandler.sendEmptyMessage(25);
        }
        // Returns true so the player treats the error as handled. The handler message is skipped
        // while playerHandler is null.
        return true;
    }

    @Override
    protected void onPayFailed() {
        super.onPayFailed();
        // After a failed payment, the current episode is restarted from the cache. Nothing happens
        // if the cache no longer holds it.
        ComicDetailEpisodesResult.ComicEpisode comicEpisode = EpisodeCache.findEpisodeByIndex(comicDetail.comicId,
            currentEpisodeId2 + 1);
        if (comicEpisode != null) {
            startEpisode(comicEpisode.id, comicEpisode.index, true, false, false);
        }
    }

    @Override
    protected void onUserProfileUpdated() {
        super.onUserProfileUpdated();
        ComicDetailEpisodesResult.ComicEpisode comicEpisode = EpisodeCache.findEpisodeByIndex(comicDetail.comicId,
            currentEpisodeId2 + 1);
        if (comicEpisode != null) {
            startEpisode(comicEpisode.id, comicEpisode.index, true, false, false);
        }
    }

    @Override
    public String getUrlAt(int segmentIndex) {
        // The handler is told the segment index before its URL is returned from currentScript.
        f_2.d("player").d("segment = " + segmentIndex + " | mCurVideoUrls = " + currentScript);
        if (playerHandler != null) {
            // tell the handler which segment is being played
            Message m = playerHandler.obtainMessage(22);
            m.arg1 = segmentIndex;
            playerHandler.sendMessage(m);
        }
        return ScriptUtils.getSegmentUrl(currentScript, segmentIndex);
    }

    @Override
    protected void onLoginFailed(int loginAction) {
        super.onLoginFailed(loginAction);
        // tempEpisodeIndex is already 1-based, so no offset is added here, unlike onPayFailed and
        // onUserProfileUpdated.
        ComicDetailEpisodesResult.ComicEpisode comicEpisode = EpisodeCache.findEpisodeByIndex(comicDetail.comicId,
            tempEpisodeIndex);
        if (comicEpisode != null) {
            startEpisode(comicEpisode.id, comicEpisode.index, true, false, false);
        }
    }

    @Override
    protected void onLoginSucceeded(int loginAction) {
        super.onLoginSucceeded(loginAction);
        // The presenters are refreshed only for login action 1016 with a valid token and a loaded
        // detail.
        if (loginAction == 1016 && UserSession.hasAccessToken()) {
            if (comicDetail != null) {
                refreshPresenters();
            }
        }
        // Action 1020 resets lastErrorCode2 and reloads the page holding tempEpisodeIndex.
        if (loginAction == 1020) {
            lastErrorCode2 = -1;
            loadEpisodePage(tempEpisodeIndex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RequestError eventBean) {
        // Only failures of the like request are shown. Other request errors are ignored here.
        if (eventBean.requestCode == ErrorCodes.LIKE_EPISODE) {
            showToast(getApplicationContext(), R.string.like_episode_failed);
        }
    }
}
