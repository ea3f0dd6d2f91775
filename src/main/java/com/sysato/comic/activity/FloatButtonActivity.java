/*
 * Hosts a floating, rotating playback badge over the screen and keeps it in step with audio from
 * MusicService. onCreate builds a MediaBrowserCompat for that service and onStart connects it. On
 * connection, connectToSession attaches a MediaControllerCompat to the activity and registers a
 * callback. The callback turns session extras into the badge's poster and click target, and
 * playback states into badge visibility, rotation and hint text. It then forwards each event to
 * protected hooks that subclasses can override. Depending on shouldDisconnectOnStop, the browser
 * is released in onStop or only in onDestroy, and setContentView puts subclass content inside the
 * shared float-button layout.
 */
package com.sysato.comic.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import app.context.SdkConfig;
import app.download.DownloadHelper;
import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.audio.MusicService;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.audio.models.AudioBundleHelper;
import com.sysato.comic.audio.playback.PlaybackErrorCode;
import com.sysato.comic.models.ComicDetailEpisodesResult;

public class FloatButtonActivity extends ComicBaseActivity {

    private static final String TAG = ComicLog.tagFor(FloatButtonActivity.class);

    private FrameLayout contentView;
    private SimpleDraweeView floatImage;
    private ImageView floatImageBg;
    private TextView hintText;

    private ObjectAnimator rotationAnimator;

    /**
     * Poster URI shown most recently. It is compared against new extras to skip reloading the same
     * image, and it is restored over the loading or error drawables when playback resumes or
     * payment is needed.
     */
    private String lastImageUri = null;

    private MediaBrowserCompat mediaBrowser;
    /**
     * Set when connect is requested and cleared on disconnect, so repeated onStart calls do not
     * reconnect an already connected browser.
     */
    private boolean connected;

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            ComicLog.logSilent(TAG, "onConnected");
            try {
                // Runs once the browser reaches the service; any RemoteException while building
                // the controller is logged and the badge stays as it was.
                connectToSession(mediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                ComicLog.logErrorWithThrowable(TAG, e, "could not connect media controller");
            }
        }
    };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onExtrasChanged(Bundle extras) {
            // The badge is updated before the subclass hook runs, so overrides already see the new
            // poster and tag.
            updateFloatData(extras);
            FloatButtonActivity.this.onExtrasChanged(extras);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            FloatButtonActivity.this.onMetadataChanged(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updatePlaybackState(state);
            FloatButtonActivity.this.onPlaybackStateChanged(state);
        }
    };

    private View.OnClickListener floatImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the session extras that updateFloatData attached, so the click opens
            // whichever comic and episode the session last reported.
            Bundle extras = (Bundle) v.getTag();
            ComicDetailEpisodesResult.ComicEpisode episode = AudioBundleHelper.getEpisode(extras);
            // With neither a network connection nor Wi-Fi, a downloaded detail is opened locally.
            // Otherwise the link is built and handled.
            if (!SdkConfig.networkConnected && !SdkConfig.mobileConnected) {
                int comicId = AudioBundleHelper.getComicId(extras);
                if (DownloadHelper.buildAudioComicDetail(comicId) != null) {
                    openAudioBookWithExtras(comicId, episode.index, extras);
                    return;
                }
            }
            // This path is reached whenever some connection is available, or when offline with no
            // downloaded detail for this comic.
            String audioBookUri = buildAudioBookUrl(AudioBundleHelper.getComicId(extras), episode.index, true);
            ComicLog.logSilent(TAG, "mFloatImageClickListener onClick: audioBookUri = " + audioBookUri);
            handleUrl(audioBookUri);
        }
    };

    /**
     * Subclasses returning false keep the session link through onStop and release it in onDestroy
     * instead.
     */
    protected boolean shouldDisconnectOnStop() {
        return true;
    }

    protected void onSessionConnected() {}

    protected void onExtrasChanged(Bundle extras) {}

    protected void onMetadataChanged(MediaMetadataCompat metadata) {}

    protected void onPlaybackStateChanged(PlaybackStateCompat state) {}

    private void disconnectBrowser() {
        // The callback is unregistered from whatever controller is attached to the activity before
        // the browser connection itself is dropped.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }

        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
            connected = false;
        }
    }

    private void hideFloatImage() {
        floatImage.setVisibility(View.GONE);
        floatImageBg.setVisibility(View.GONE);
        pauseRotation();
    }

    private void hideHintText() {
        hintText.setVisibility(View.GONE);
    }

    private void initViews() {
        contentView = (FrameLayout) findViewById(R.id.content_view);
        floatImage = (SimpleDraweeView) findViewById(R.id.float_image);
        floatImageBg = (ImageView) findViewById(R.id.float_image_bg);
        hintText = (TextView) findViewById(R.id.hint_text);
    }

    /**
     * Inside AudioBookActivity the badge is always hidden, whatever needRotate says.
     */
    private void showFloatImage(boolean needRotate) {
        if (!(this instanceof AudioBookActivity)) {
            floatImage.setVisibility(View.VISIBLE);
            floatImageBg.setVisibility(View.VISIBLE);
            if (needRotate) {
                startRotation();
            } else {
                pauseRotation();
            }
        } else {
            hideFloatImage();
        }
    }

    /**
     * Payment hints use the red background; other hints such as the error text use the normal
     * background.
     */
    private void showHintText(boolean isNeedPay, int resId) {
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(resId);
        if (isNeedPay) {
            hintText.setBackgroundResource(R.drawable.audio_book_hint_red_bg);
        } else {
            hintText.setBackgroundResource(R.drawable.audio_book_hint_bg);
        }
    }

    private void startRotation() {
        if (rotationAnimator == null) {
            // Created lazily once and reused: one linear turn from 0 to 359 degrees every 10000
            // ms, restarting from 0 forever.
            rotationAnimator = ObjectAnimator.ofFloat(floatImage, "rotation", 0f, 359f);
            rotationAnimator.setInterpolator(new LinearInterpolator());
            rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotationAnimator.setDuration(10000);
        }
        // API 19以上支持Pause操作
        if (Build.VERSION.SDK_INT >= 19) {
            if (!rotationAnimator.isRunning()) {
                rotationAnimator.start();
            } else if (rotationAnimator.isPaused()) {
                rotationAnimator.resume();
            }
        } else {
            // Before API 19 a paused animator was cancelled instead, so calling start here begins
            // a fresh turn from 0 degrees.
            if (!rotationAnimator.isRunning()) {
                rotationAnimator.start();
            }
        }
    }

    private void pauseRotation() {
        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            // API 19以上支持Pause操作
            if (Build.VERSION.SDK_INT >= 19) {
                rotationAnimator.pause();
            } else {
                // Cancelling stops the turn where it is; the next startRotation starts again from
                // the first frame.
                rotationAnimator.cancel();
            }
        }
    }

    private void updateFloatData(Bundle extras) {
        if (extras == null) {
            return;
        }
        ComicLog.logSilent(TAG, "updateFloatData: call");
        String posterUrl = AudioBundleHelper.getPosterUrl(extras);
        // The click listener and tag are refreshed on every non-null extras, even when the poster
        // itself is not replaced below.
        floatImage.setOnClickListener(floatImageClickListener);
        floatImage.setTag(extras);
        final PlaybackStateCompat state = getController().getPlaybackState();
        // 播放出错并且错误码为当前播放或者加载剧集出错时，不更新Image
        if (state == null || state.getState() != PlaybackStateCompat.STATE_ERROR ||
                (state.getErrorCode() != PlaybackErrorCode.ERROR_PLAYING.getCode() &&
                        state.getErrorCode() != PlaybackErrorCode.ERROR_LOAD_EPISODES.getCode())) {
            // A null poster or one equal to lastImageUri leaves the image untouched. For example,
            // two extras updates with the same poster URL load it only once.
            if (posterUrl != null && !posterUrl.equals(lastImageUri)) {
                lastImageUri = posterUrl;
                floatImage.setImageURI(posterUrl);
            }
        }
    }

    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        // NONE, PAUSED and STOPPED hide everything. PLAYING and BUFFERING show a spinning badge,
        // with the poster or the loading drawable respectively. ERROR shows a still badge whose
        // content depends on the error code.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                hideFloatImage();
                hideHintText();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                floatImage.setImageURI(lastImageUri);
                showFloatImage(true);
                hideHintText();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                floatImage.setImageResource(R.drawable.audio_loading);
                showFloatImage(true);
                hideHintText();
                break;
            case PlaybackStateCompat.STATE_ERROR:
                // Playing or episode-loading errors swap in the error drawable with the
                // normal-background hint. NEED_PAY keeps the poster and shows the red payment
                // hint. NO_NEXT hides the badge, and any other error code leaves the views
                // unchanged.
                if (state.getErrorCode() == PlaybackErrorCode.ERROR_PLAYING.getCode()
                        || state.getErrorCode() == PlaybackErrorCode.ERROR_LOAD_EPISODES.getCode()) {
                    showFloatImage(false);
                    floatImage.setImageResource(R.drawable.audio_error);
                    showHintText(false, R.string.audio_book_float_error);
                } else if (state.getErrorCode() == PlaybackErrorCode.NEED_PAY.getCode()) {
                    floatImage.setImageURI(lastImageUri);
                    showHintText(true, R.string.audio_book_float_need_pay);
                    showFloatImage(false);
                } else if (state.getErrorCode() == PlaybackErrorCode.NO_NEXT.getCode()) {
                    hideFloatImage();
                    hideHintText();
                }
                break;
            default:
                ComicLog.logSilent(TAG, "Unhandled state ", state.getState());
        }
    }

    /**
     * Connect to the MediaBrowserService.
     */
    private synchronized void connectBrowser() {
        // Both the guard and the method lock keep connect from being requested twice. Calling
        // disconnect first puts the browser in its disconnected state, the only state in which
        // connect may be called.
        if (!connected) {
            if (mediaBrowser != null) {
                mediaBrowser.disconnect();
                mediaBrowser.connect();
                connected = true;
            }
        }
    }

    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat mediaController = getController();
        // A controller already attached to the activity is reused; a new one is built from the
        // session token only when none exists.
        if (mediaController == null) {
            mediaController = new MediaControllerCompat(FloatButtonActivity.this, token);
            setController(mediaController);
        }
        MediaControllerCompat.setMediaController(this, mediaController);
        mediaController.registerCallback(controllerCallback);

        // Pushes the current state and extras straight into the views, because the callback
        // reports only later changes.
        updatePlaybackState(mediaController.getPlaybackState());

        Bundle extras = mediaController.getExtras();
        if (extras != null) {
            ComicLog.logSilent(TAG, "connectToSession: " + extras.toString());
            updateFloatData(extras);
        }

        // Subclass hook, invoked after the badge reflects the session.
        onSessionConnected();
    }

    public MediaControllerCompat getController() {
        // The controller is stored on the activity through MediaControllerCompat, so this returns
        // null until connectToSession or setController has run.
        return MediaControllerCompat.getMediaController(this);
    }

    public void setController(MediaControllerCompat controller) {
        MediaControllerCompat.setMediaController(this, controller);
    }

    @Override
    protected void clearInstance() {
        super.clearInstance();
        MediaControllerCompat controller = getController();
        ComicLog.logSilent(TAG, "exitApp: controller = " + controller);
        if (controller != null) {
            PlaybackStateCompat playbackState = controller.getPlaybackState();
            // Playback is stopped on exit unless it is already stopped; without a controller or a
            // playback state nothing is sent.
            if (playbackState != null && playbackState.getState() != PlaybackStateCompat.STATE_STOPPED) {
                controller.getTransportControls().stop();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComicLog.logSilent(TAG, "onCreate: ");
        // Only builds the browser; the connection itself starts in onStart.
        mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), connectionCallback, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!shouldDisconnectOnStop()) {
            disconnectBrowser();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        connectBrowser();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (shouldDisconnectOnStop()) {
            disconnectBrowser();
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(R.layout.activity_float_button_view);
        initViews();
        // The subclass layout is inflated into content_view, and the badge starts hidden until a
        // playback state arrives.
        LayoutInflater.from(this).inflate(layoutResID, contentView, true);
        hideFloatImage();
    }

    @Override
    public void setContentView(View view) {
        // Unlike the resource overload, the View overloads do not hide the badge here.
        super.setContentView(R.layout.activity_float_button_view);
        initViews();
        contentView.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(R.layout.activity_float_button_view);
        initViews();
        contentView.addView(view, params);
    }

}
