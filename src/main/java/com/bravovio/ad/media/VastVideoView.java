/*
 * Requests a VAST ad, follows wrapper redirects to the inline response, plays the chosen video
 * file through a MediaPlayer on a SurfaceView, and draws a countdown bar with a skip control over
 * it. loadAd posts the request, responseCallback either follows another wrapper URI or picks a
 * media path and calls showAd, and showAd hands off to preparePlayer, whose prepared callback
 * starts playback and two once-a-second runnables for the bar and the quartile beacons.
 * Completion, skip or close, playback errors, timeouts and failed responses mostly end in
 * releaseResources, which stops the player and sends one timing report built by TrackingStats. The
 * callbacks share vastResult, wrapperResults, mediaPath, playing and loadFinished, so the order in
 * which they set and clear these fields matters.
 */
package com.bravovio.ad.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravovio.ad.AdDrawables;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdTracker;
import com.bravovio.ad.StringResIds;
import com.bravovio.ad.modules.ApiVastAdResult;
import com.bravovio.ad.modules.ApiVastAdResult.Creative;
import com.bravovio.ad.modules.ApiVastAdResult.MediaFile;
import com.bravovio.ad.modules.ApiVastAdResult.TrackingEvent;
import com.bravovio.util.BodyEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;
import com.bravovio.web.WebLoader;
import app.image.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class VastVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Caller's ad id, handed back unchanged in every listener callback.
     */
    private int adId;
    /**
     * Text sizes in pixels; a negative constructor argument falls back to 16dp for textSize and
     * 12dp for smallTextSize.
     */
    private int textSize;
    private int smallTextSize;
    private int horizontalPadding;
    private int verticalPadding;
    private int skipHorizontalPadding;
    private int skipVerticalPadding;
    /**
     * Seconds of play after which skipping becomes available with a countdown; starts at 10 and is
     * replaced by a positive skip offset from the response.
     */
    private int skipOffsetSeconds;
    /**
     * Once true, skip clicks are accepted and the bar shows the skip label; only the constructor
     * sets it to false.
     */
    private boolean skipAvailable;
    /**
     * Seconds after which skipping is enabled without a countdown; zero disables this path.
     */
    private int forceSkipSeconds;
    private String skipString;
    /**
     * Wall-clock seconds at which the last onPrepared ran; the skip countdown measures from here,
     * not from the player position.
     */
    private int startTimeSeconds;
    /**
     * Ad length in seconds, from the creative duration or, when that is zero, from the player in
     * onPrepared.
     */
    private int durationSeconds;
    /**
     * Milliseconds added to the player position in every elapsed-time calculation; each shown
     * assignment sets it to zero.
     */
    private int playOffsetMillis;
    private boolean cacheMedia;
    /**
     * Playback position in milliseconds saved by pause; onPrepared seeks there and, when it is
     * above zero, treats the start as a resume and sends no impressions.
     */
    private int seekPosition;
    /**
     * Set when a player is ready to start but no surface exists yet; surfaceCreated then calls
     * startPlayer.
     */
    private boolean pendingPlay;
    private AdListener2 adListener;
    private String vastVendor;
    private String adUrl;

    private ApiVastAdResult vastResult;
    /**
     * Wrapper responses in the order they were followed; used to stop repeated redirects and to
     * send each wrapper's error, impression, tracking and click URLs.
     */
    private ArrayList<ApiVastAdResult> wrapperResults;
    private String adPosition;
    /**
     * Passed into the tracking body of the ad request; -1 until setVideoId is called.
     */
    private int videoId = -1;
    /**
     * Media file remembered when the response arrived without a local copy; releaseResources
     * preloads it and tryShowCachedAd looks up its cached path.
     */
    private MediaFile mediaFile;
    /**
     * Either a local cache path or a remote URL; fallbackOnError tells them apart by the "http"
     * prefix.
     */
    private String mediaPath;
    private SurfaceView videoSurface;
    private TextView countdownText;
    private TextView skipText;
    private View skipBackground;
    private ImageView closeIcon;
    /**
     * Skip area width and bar height in pixels, worked out in onMeasure; barHeight is fixed at the
     * first measure, skipAreaWidth only grows.
     */
    private int skipAreaWidth;
    private int barHeight;

    private ImageView companionImage;
    /**
     * Bitmap size of the companion image and its position and size on screen, computed in
     * onMeasure and applied in onLayout.
     */
    private int imageWidth;
    private int imageHeight;
    private int imageX;
    private int imageY;
    private int imageDisplayWidth;
    private int imageDisplayHeight;

    /**
     * Video size used for letterboxing; zero on either side makes onMeasure fill the whole view.
     */
    private int videoWidth;
    private int videoHeight;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    /**
     * True from onPrepared until pause or a new preparePlayer; time and quartile code read the
     * player position only while it is set.
     */
    private boolean playing;
    /**
     * Marks that the load either timed out or produced a result, so a late response or a late
     * timeout does nothing more.
     */
    private boolean loadFinished = false;
    private boolean autoShow = true;
    /**
     * True after a start from position zero; pause and resume beacons are sent only once it is
     * set.
     */
    private boolean hasStarted = false;
    private TrackingStats tracking;
    /**
     * Ensures the TrackingStats report is sent at most once for this view.
     */
    private boolean eventReported = false;

    /**
     * Seconds per unit when reading "h:m:s"-style duration strings from right to left: seconds,
     * minutes, hours, days.
     */
    private static final int[] DURATION_UNITS = {1, 60, 3600, 86400};

    public VastVideoView(Context context, int adId, int textSize, int smallTextSize) {
        super(context);
        this.adId = adId;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Negative sizes mean "use the default"; applyDimension converts the dp values into pixels
        // for the current screen density.
        if (textSize < 0)
            this.textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
        else
            this.textSize = textSize;
        if (smallTextSize < 0)
            this.smallTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
        else
            this.smallTextSize = smallTextSize;
        horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
        verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, metrics);
        skipHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
        skipVerticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
        skipOffsetSeconds = 10;
        skipAvailable = false;
        forceSkipSeconds = 0;
        this.setBackgroundColor(0xFF000000);
        cacheMedia = false;
        playing = false;
        loadFinished = false;
        autoShow = true;
        hasStarted = false;
        setupViews(context);
        this.setVisibility(View.GONE);
        // Records initTime, the base for most timing offsets in the report; if AdManager is not
        // ready yet nothing is recorded.
        markEvent(EVENT_INIT);
    }

    /**
     * Runs on the view's message queue once per second after onPrepared and reposts itself until
     * removed, updating the remaining time and the skip control.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && playing && countdownText != null && skipText != null) {
                Context context = getContext();
                // Remaining time in whole seconds: with durationSeconds 30 and a position of 12500
                // ms, 12 seconds have played, so 18 remain and the countdown is formatted as 0
                // minutes, 18 seconds.
                int time = (playOffsetMillis + mediaPlayer.getCurrentPosition()) / 1000;
                time = durationSeconds - time;
                if (time < 0)
                    time = 0;
                countdownText.setText(context.getString(StringResIds.countdown, time / 60, time % 60));
                if (!skipAvailable) {
                    // Skip timing uses wall-clock seconds since playback started plus the saved
                    // seek position, so a resumed ad keeps the time it had already played.
                    int currentSeconds = (int) (System.currentTimeMillis() / 1000) - startTimeSeconds
                            + seekPosition / 1000;
                    // The forced skip turns on once elapsed time passes forceSkipSeconds plus one,
                    // for example at 7 seconds when forceSkipSeconds is 5.
                    if (forceSkipSeconds > 0 && currentSeconds > forceSkipSeconds + 1) {
                        skipAvailable = true;
                        // The skip label switches from the small countdown size to the normal size
                        // once skipping is allowed.
                        skipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        if (TextUtils.isEmpty(skipString))
                            skipText.setText(StringResIds.skip);
                        else
                            skipText.setText(skipString);
                        skipText.setVisibility(View.VISIBLE);
                        skipBackground.setVisibility(View.VISIBLE);
                        closeIcon.setVisibility(View.VISIBLE);
                    } else if (skipOffsetSeconds > 0 && (skipOffsetSeconds < durationSeconds || currentSeconds > skipOffsetSeconds + 1)) {
                        // Seconds left before skipping: offset 10 with 4 seconds elapsed gives 6;
                        // zero or less enables skip.
                        int skipLeftSeconds = skipOffsetSeconds - currentSeconds;
                        skipText.setVisibility(View.VISIBLE);
                        skipBackground.setVisibility(View.VISIBLE);
                        if (skipLeftSeconds <= 0) {
                            skipAvailable = true;
                            skipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            if (TextUtils.isEmpty(skipString))
                                skipText.setText(StringResIds.skip);
                            else
                                skipText.setText(skipString);
                            closeIcon.setVisibility(View.VISIBLE);
                        } else {
                            skipText.setText(context.getString(StringResIds.skipCountdown, skipLeftSeconds));
                        }
                    }
                }
            }
            // Reposts even when nothing was updated, so the loop keeps running across brief
            // non-playing states until a removeCallbacks stops it.
            postDelayed(this, 1000);
        }
    };
    /**
     * Posted from onCompletion; sends completion beacons with the played time, tells the listener
     * the ad closed, then tears everything down.
     */
    private Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            // send complete
            if (vastResult != null) {
                AdTracker.sendCompleted(getContext(), vastVendor, vastResult.adId, getPlayedTime(),
                        adPosition);
                // Completion URLs are gathered from every wrapper and then the inline creative.
                AdTracker.sendOtherUrls(getTrackingUrls(TRACK_COMPLETE));
            }
            AdManager.recordShowTime(getContext(), null, 3);
            if (adListener != null) {
                adListener.onAdClosed(adId, true);
            }
            markEvent(EVENT_COMPLETE);
            releaseResources();
        }
    };
    private int lastPlayedSeconds = -1;
    /**
     * Fires each quartile beacon once when played time crosses a quarter, half and three quarters
     * of durationSeconds; it stops reposting when the player is gone or the duration is unknown.
     */
    private Runnable quartileTracker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && durationSeconds > 0) {
                if (playing) {
                    // Played seconds are compared with the value from the previous tick, so a
                    // beacon fires only on the tick that crosses its mark.
                    int playedSeconds = (playOffsetMillis + mediaPlayer.getCurrentPosition()) / 1000;
                    // With durationSeconds 30 the marks are 7, 15 and 22; a tick moving from 6 to
                    // 7 sends the first-quartile URLs.
                    if (crossedThreshold(lastPlayedSeconds, playedSeconds, durationSeconds / 4)) {
                        AdTracker.sendOtherUrls(getTrackingUrls(TRACK_FIRST_QUARTILE));
                    }
                    if (crossedThreshold(lastPlayedSeconds, playedSeconds, durationSeconds / 2)) {
                        AdTracker.sendOtherUrls(getTrackingUrls(TRACK_MID_POINT));
                    }
                    if (crossedThreshold(lastPlayedSeconds, playedSeconds, durationSeconds * 3 / 4)) {
                        AdTracker.sendOtherUrls(getTrackingUrls(TRACK_THIRD_QUARTILE));
                    }
                    // Saved only while playing, so a paused tick does not move the comparison
                    // point.
                    lastPlayedSeconds = playedSeconds;
                }
                postDelayed(this, 1000);
            }
        }
    };
    /**
     * Posted 2 seconds after loadAd when autoShow is on and 5 seconds after each startPlayer; it
     * fails the ad if neither a result nor a prepared player has marked the load finished.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // onPrepared and a failed response set loadFinished first, which turns this into a
            // no-op.
            if (loadFinished)
                return;
            loadFinished = true;
            if (vastResult != null) {
                // Reports the inline error URL, each wrapper's error URL and the no-ad impression
                // URL before failing.
                AdTracker.sendOtherUrl(vastResult.error);
                if (wrapperResults != null) {
                    for (ApiVastAdResult wrapper : wrapperResults) {
                        if (wrapper != null && wrapper.wrapper != null)
                            AdTracker.sendOtherUrl(wrapper.wrapper.error);
                    }
                }
                AdTracker.sendOtherUrl(vastResult.noAdImpression);
            }
            if (adListener != null) {
                adListener.onAdFailed(adId, 0);
            }
            markEvent(EVENT_TIMEOUT);
            releaseResources();
        }
    };
    /**
     * Receives every VAST response, from loadAd and from each followed wrapper, and either follows
     * the next wrapper or settles the ad as shown or failed.
     */
    private ResultListener responseCallback = new ResultListener() {
        @Override
        public void onResult(ResponseData response) {
            // A retry happens only when addWrapper accepts the response as a wrapper with a new,
            // non-empty redirect URI.
            boolean canRetry = false;
            if (response != null && response.data instanceof ApiVastAdResult) {
                ApiVastAdResult result = (ApiVastAdResult) response.data;
                if (addWrapper(result)) {
                    canRetry = true;
                }
            }
            if (canRetry) {
                // Follows the redirect with a GET, 5 second timeout and the same callback; the
                // chain stops at a non-wrapper response or at a URI already seen.
                HttpRequest req = HttpRequest.newGetRequest(((ApiVastAdResult) response.data).wrapper.vastAdTagUri)
                        .setTimeout(5);
                setUserAgent(req);
                WebLoader.loadWithFlags(req, ApiVastAdResult.class, responseCallback, 0, null);
                return;
            }
            // From here the response is final, so the pending load timeout is cancelled before
            // deciding.
            removeCallbacks(timeoutRunnable);
            recordEvent(EVENT_GET_AD_RESULT, response);
            if (response != null && response.data instanceof ApiVastAdResult) {
                ApiVastAdResult result = (ApiVastAdResult) response.data;
                // 正确获取到了ad信息，播放视频
                if (result.creatives != null && result.creatives.length > 0) {
                    // Only the first creative is used; the cache picks which of its media files to
                    // play.
                    MediaFile mediaFile = AdMediaCache.selectMediaFile(result.creatives[0]);
                    // The timeout already failed the ad, so this late answer only reports errors
                    // and preloads the media for a later ad.
                    if (loadFinished) {
                        // 已经超时，不接受广告
                        AdTracker.sendOtherUrl(result.error);
                        if (wrapperResults != null) {
                            for (ApiVastAdResult wrapper : wrapperResults) {
                                if (wrapper != null && wrapper.wrapper != null)
                                    AdTracker.sendOtherUrl(wrapper.wrapper.error);
                            }
                        }
                        AdTracker.sendOtherUrl(result.noAdImpression);
                        // preload the ad
                        AdMediaCache.preloadMedia(mediaFile);
                        return;
                    }
                    if (mediaFile != null) {
                        if(!AdMediaCache.isCached(mediaFile)){
                            // 取视频media
                            String mediaPath = AdMediaCache.getCachedPath(mediaFile);
                            if (mediaPath == null) {
                                // 未缓存的ad，处理时根据option选择
                                if (!cacheMedia) {
                                    // 不缓存时直接播放网络上的文件
                                    mediaPath = AdMediaCache.getMediaUrl(mediaFile);
                                }
                                VastVideoView.this.mediaFile = mediaFile;
                            }
                            if (mediaPath != null) {
                                if (adListener != null) {
                                    adListener.onAdReceived(adId);
                                }
                                // 记录广告信息
                                vastResult = result;
                                VastVideoView.this.mediaPath = mediaPath;
                                durationSeconds = getTotalDuration();
                                playOffsetMillis = 0;
                                seekPosition = 0;
                                // The creative's skip offset wins over the response-level
                                // interval; only positive values replace the current settings.
                                int skipInterval = parseSkipOffset(result);
                                if (skipInterval > 0)
                                    setSkipInterval(skipInterval);
                                if (result.forceSkipInterval > 0)
                                    setForceSkipInterval(result.forceSkipInterval);
                                // Without autoShow the ad is kept ready and waits for
                                // tryShowCachedAd.
                                if (autoShow) {
                                    showAd();
                                }
                                return;
                            }
                        }
                    }
                } else {
                    // A response with no creatives counts as no ad: inline and wrapper error URLs
                    // and the no-ad impression are reported.
                    AdTracker.sendOtherUrl(result.error);
                    if (wrapperResults != null) {
                        for (ApiVastAdResult wrapper : wrapperResults) {
                            if (wrapper != null && wrapper.wrapper != null)
                                AdTracker.sendOtherUrl(wrapper.wrapper.error);
                        }
                    }
                    AdTracker.sendOtherUrl(result.noAdImpression);
                }
            }
            // 没有取到广告
            loadFinished = true;
            if (adListener != null) {
                adListener.onAdFailed(adId, 0);
            }
            releaseResources();
        }
    };

    /**
     * Shorthand for recording an event that carries no data.
     */
    private void markEvent(int event) {
        recordEvent(event, null);
    }

    /**
     * Stores the time of each event as milliseconds since initTime or, for playback events, since
     * the latest play start; nothing is kept while AdManager is not ready.
     */
    private void recordEvent(int event, Object data) {
        if (!AdManager.isReady())
            return;
        if (tracking == null) {
            tracking = new TrackingStats();
        }
        long current = System.currentTimeMillis();
        switch (event) {
            case EVENT_INIT:
                tracking.initTime = current;
                break;
            case EVENT_SEND_AD_REQUEST:
                tracking.webUrl = adUrl;
                tracking.webStart = (int) (current - tracking.initTime);
                break;
            case EVENT_GET_AD_RESULT:
                tracking.webEnd = (int) (current - tracking.initTime);
                // webResult is -1 for a missing or non-VAST response, 0 for a response without
                // creatives, else the creative count.
                if (data == null || !(data instanceof ApiVastAdResult)) {
                    tracking.webResult = -1;
                } else {
                    Creative[] creatives = ((ApiVastAdResult) data).creatives;
                    if (creatives == null || creatives.length <= 0)
                        tracking.webResult = 0;
                    else
                        tracking.webResult = creatives.length;
                }
                break;
            case EVENT_START_PLAY:
                tracking.playUrl = mediaPath;
                tracking.playStartMillis = current;
                break;
            case EVENT_MEDIA_PLAY_ERROR:
                tracking.errorTime = (int) (current - tracking.initTime);
                break;
            case EVENT_TIMEOUT:
                tracking.timeoutTime = (int) (current - tracking.initTime);
                break;
            case EVENT_PREPARED:
                // Prepared, skip, complete and close times are measured from the latest
                // startPlayer call, so a retry after an error restarts their base.
                tracking.preparedTime = (int) (current - tracking.playStartMillis);
                break;
            case EVENT_SKIPED:
                tracking.skipTime = (int) (current - tracking.playStartMillis);
                tracking.playedTime = getPlayedTime();
                break;
            case EVENT_COMPLETE:
                tracking.completeTime = (int) (current - tracking.playStartMillis);
                tracking.playedTime = getPlayedTime();
                break;
            case EVENT_CLOSED:
                tracking.closeTime = (int) (current - tracking.playStartMillis);
                tracking.playedTime = getPlayedTime();
                break;
            case EVENT_RESUME:
                tracking.resumeTime = (int) (current - tracking.initTime);
                break;
            case EVENT_PAUSE:
                tracking.pauseTime = (int) (current - tracking.initTime);
                break;
        }
    }

    /**
     * Sends the timing report at most once; the argument is the VAST ad id, not the view's adId
     * field.
     */
    private void sendTracking(String adId) {
        if (!AdManager.isReady())
            return;
        if (tracking == null || eventReported)
            return;
        // toString returns null until both the request and its response were recorded, so a view
        // that never loaded sends nothing.
        String str = tracking.toString();
        if(TextUtils.isEmpty(str))
            return;
        eventReported = true;
        AdTracker.sendErrorTrack(getContext(), vastVendor, adId, tracking.toString(), adPosition);
    }

    private int getDurationTimeMillis() {
        return durationSeconds * 1000;
    }

    /**
     * Played time in whole seconds; a failing getCurrentPosition is ignored and leaves only the
     * offset.
     */
    private int getPlayedTime() {
        int time = playOffsetMillis / 1000;
        if (mediaPlayer != null && playing) {
            try {
                time += mediaPlayer.getCurrentPosition() / 1000;
            } catch (Exception e) {
            }
        }
        return time;
    }

    /**
     * Same as getPlayedTime but in milliseconds.
     */
    private int getPlayedTimeMillis() {
        int time = playOffsetMillis;
        if (mediaPlayer != null && playing) {
            try {
                time += mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
            }
        }
        return time;
    }

    /**
     * True only when the value moves from below the threshold to at or above it; with a threshold
     * of 0, the first tick after the initial -1 matches.
     */
    private static boolean crossedThreshold(int previous, int current, int threshold) {
        return previous < threshold && current >= threshold;
    }

    /**
     * Returns 0 for null or any text Integer.parseInt rejects, such as "" or "abc".
     */
    private static int parseIntSafe(String str) {
        if (str == null)
            return 0;
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return 0;
    }

    /**
     * Ad length in seconds from the first creative's duration string, or 0 when it is missing.
     */
    private int getTotalDuration() {
        if (vastResult != null && vastResult.creatives != null && vastResult.creatives[0] != null
                && vastResult.creatives[0].duration != null)
            return parseDurationSeconds(vastResult.creatives[0].duration);
        return 0;
    }

    /**
     * Stores a wrapper response and returns true only when its redirect URI is non-empty and not
     * already stored; for A to B to A, the second A is rejected and handled as the final response.
     */
    private boolean addWrapper(ApiVastAdResult result) {
        if (result != null && result.wrapper != null) {
            if (TextUtils.isEmpty(result.wrapper.vastAdTagUri)) {
                return false;
            }
            boolean same = false;
            if (wrapperResults == null) {
                wrapperResults = new ArrayList<>();
            } else {
                for (ApiVastAdResult wrapper : wrapperResults) {
                    if (wrapper != null && wrapper.wrapper != null
                            && result.wrapper.vastAdTagUri.equals(wrapper.wrapper.vastAdTagUri))
                        same = true;
                }
            }
            if (!same) {
                wrapperResults.add(result);
                return true;
            }
        }
        return false;
    }

    /**
     * Shared end path for the skip button and closeAd; a skip click before skipping is available
     * is ignored, a close always proceeds.
     */
    private void handleSkipOrClose(boolean isSkip) {
        if (isSkip && !skipAvailable) {
            return;
        }
        if (vastResult != null) {
            if (isSkip) {
                AdTracker.sendSkipped(getContext(), vastVendor, vastResult.adId,
                        getPlayedTime(), adPosition);
                AdTracker.sendOtherUrl(vastResult.skipBeacon);
                AdTracker.sendOtherUrls(getTrackingUrls(TRACK_SKIP));
                markEvent(EVENT_SKIPED);
            } else {
                AdTracker.sendClosed(getContext(), vastVendor, vastResult.adId,
                        getPlayedTime(), adPosition);
                markEvent(EVENT_CLOSED);
            }
        }
        // The show time is recorded only when skipping had become available, whichever way the ad
        // ended here.
        if (skipAvailable) {
            AdManager.recordShowTime(getContext(), null, 3);
        }
        if (adListener != null) {
            adListener.onAdClosed(adId, true);
        }
        releaseResources();
    }

    /**
     * Handles a failed playback: a local file is deleted and replaced once by the remote URL,
     * otherwise the ad is reported closed with errors and failed.
     */
    private void fallbackOnError() {
        // Only a local path is retried; a failing remote URL goes straight to the failure report.
        if (vastResult != null && mediaPath != null && !mediaPath.startsWith("http")) {
            // 如果存在问题可能是cache文件有问题，删除
            removeCallbacks(quartileTracker);
            removeCallbacks(progressUpdater);
            removeCallbacks(timeoutRunnable);
            // Listeners are cleared before stop and release so the dead player cannot call back
            // into this view.
            if (mediaPlayer != null) {
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnPreparedListener(null);
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            MediaFile mediaFile = AdMediaCache.selectMediaFile(vastResult.creatives[0]);
            if (mediaFile != null && !AdMediaCache.isCached(mediaFile)) {
                // 尝试删除坏掉的缓存文件
                String cacheFile = AdMediaCache.getCachedPath(mediaFile);
                if (cacheFile != null) {
                    File file = new File(cacheFile);
                    if (file.exists())
                        file.delete();
                }
                // 尝试播放网络上的文件
                String mediaPath = AdMediaCache.getMediaUrl(mediaFile);
                this.mediaFile = mediaFile;
                // Retries only when the remote URL differs from the path that just failed; since
                // the new path starts with "http", a second error skips the retry and fails the
                // ad.
                if (mediaPath != null && !mediaPath.equals(this.mediaPath)) {
                    this.mediaPath = mediaPath;
                    durationSeconds = getTotalDuration();
                    playOffsetMillis = 0;
                    seekPosition = 0;
                    showAd();
                    return;
                }
            }
        }
        // Failure reporting sends a close beacon, the inline error URLs and each wrapper's error
        // URL before notifying the listener.
        if (vastResult != null) {
            AdTracker.sendClosed(getContext(), vastVendor, vastResult.adId,
                    getPlayedTime(), adPosition);
            AdTracker.sendOtherUrls(vastResult.inlineErrors);
            if (wrapperResults != null) {
                for (ApiVastAdResult wrapper : wrapperResults) {
                    if (wrapper != null && wrapper.wrapper != null)
                        AdTracker.sendOtherUrl(wrapper.wrapper.error);
                }
            }
        }
        if (adListener != null) {
            adListener.onAdFailed(adId, 0);
        }
        markEvent(EVENT_MEDIA_PLAY_ERROR);
        releaseResources();
    }

    /**
     * Puts the ad on screen and starts loading the player; returns false, changing nothing, when
     * there is no result or media path.
     */
    private boolean showAd() {
        if (vastResult != null && mediaPath != null) {
            // 显示video表面
            if (videoSurface == null) {
                videoSurface = new SurfaceView(getContext());
                videoSurface.setZOrderMediaOverlay(true);
                SurfaceHolder holder = videoSurface.getHolder();
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                holder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        // The holder may arrive after preparePlayer ran, so a pending start is
                        // completed here.
                        surfaceHolder = holder;
                        if (mediaPlayer != null) {
                            try {
                                mediaPlayer.setDisplay(holder);
                            } catch (IllegalStateException e) {
                            }
                            if (pendingPlay) {
                                // A start that cannot set the data source is routed to the error
                                // fallback.
                                if (startPlayer(mediaPlayer, mediaPath)) {
                                    pendingPlay = false;
                                } else {
                                    fallbackOnError();
                                }
                            }
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        // Clearing the holder makes the next preparePlayer or resume wait for
                        // surfaceCreated again.
                        surfaceHolder = null;
                    }
                });
                videoSurface.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleClick(false);
                    }
                });
                // Inserted at index 0 so the bar views added in setupViews come later in the child
                // order.
                addView(videoSurface, 0);
            }
            if (vastResult.imageUrl != null && !TextUtils.isEmpty(vastResult.imageUrl)) {
                if (companionImage == null) {
                    companionImage = new ImageView(getContext());
                    companionImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleClick(true);
                        }
                    });
                    addView(companionImage);
                }
                // The companion stays invisible until its bitmap loads, so measure and layout
                // ignore it until then.
                companionImage.setVisibility(View.INVISIBLE);
                ImageLoader.loadAsync(vastResult.imageUrl, companionImageCallback);
            }
            setVisibility(View.VISIBLE);
            Context context = getContext();
            int time = this.durationSeconds;
            if (time < 0)
                time = 0;
            // Shows the full ad length before play starts, using the same minutes and seconds
            // format as the progress updater.
            countdownText.setText(context.getString(StringResIds.countdown, time / 60, time % 60));
            preparePlayer();
            return true;
        }
        return false;
    }

    /**
     * Reads the first creative's skip offset as a duration string and falls back to the response's
     * skipInterval when that gives zero.
     */
    private static int parseSkipOffset(ApiVastAdResult result) {
        if (result.creatives[0].skipOffset != null) {
            int skipInterval = parseDurationSeconds(result.creatives[0].skipOffset);
            if (skipInterval > 0)
                return skipInterval;
        }
        return result.skipInterval;
    }

    /**
     * Reads up to four colon-separated fields from the right as seconds, minutes, hours and days:
     * "00:01:30" gives 30 + 60 + 0 = 90, and "45" gives 45.
     */
    private static int parseDurationSeconds(String str) {
        String[] parts = str.split(":");
        int count = 0;
        for (int i = parts.length - 1, j = 0; i >= 0 && j < DURATION_UNITS.length; i--, j++) {
            count += parseIntSafe(parts[i]) * DURATION_UNITS[j];
        }
        return count;
    }

    /**
     * Appends to list the URL of each tracking event of the first creative whose name matches the
     * requested kind, keeping their order.
     */
    private static void collectTrackingUrls(Creative[] creatives, ArrayList<String> list, int event) {
        if (creatives == null || creatives.length <= 0 || creatives[0] == null)
            return;
        TrackingEvent[] trackingEvents = creatives[0].trackingEvents;
        if (trackingEvents != null) {
            for (TrackingEvent trackingEvent : trackingEvents) {
                if (trackingEvent != null) {
                    switch (event) {
                        case TRACK_START:
                            if ("start".equals(trackingEvent.event)) {
                                list.add(trackingEvent.url);
                            }
                            break;
                        case TRACK_FIRST_QUARTILE:
                            if ("firstQuartile".equals(trackingEvent.event)) {
                                list.add(trackingEvent.url);
                            }
                            break;
                        case TRACK_MID_POINT:
                            if ("midpoint".equals(trackingEvent.event)) {
                                list.add(trackingEvent.url);
                            }
                            break;
                        case TRACK_THIRD_QUARTILE:
                            if ("thirdQuartile".equals(trackingEvent.event)) {
                                list.add(trackingEvent.url);
                            }
                            break;
                        case TRACK_COMPLETE:
                            if ("complete".equals(trackingEvent.event)) {
                                list.add(trackingEvent.url);
                            }
                            break;
                        case TRACK_PAUSE:
                            if ("pause".equals(trackingEvent.event)) {
                                list.add(trackingEvent.url);
                            }
                            break;
                        case TRACK_RESUME:
                            if ("resume".equals(trackingEvent.event)) {
                                list.add(trackingEvent.url);
                            }
                            break;
                        case TRACK_SKIP:
                            if ("skip".equals(trackingEvent.event)) {
                                list.add(trackingEvent.url);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Wrapper URLs come first in the order the wrappers were followed, then the inline creative's;
     * returns null rather than an empty array when none match.
     */
    private String[] getTrackingUrls(int event) {
        ArrayList<String> list = new ArrayList<>();
        if (wrapperResults != null) {
            for (ApiVastAdResult result : wrapperResults) {
                if (result != null && result.wrapper != null) {
                    collectTrackingUrls(result.wrapper.creatives, list, event);
                }
            }
        }
        if (vastResult != null) {
            collectTrackingUrls(vastResult.creatives, list, event);
        }
        if (!list.isEmpty())
            return list.toArray(new String[list.size()]);
        return null;
    }

    /**
     * Builds the bottom bar: the countdown at normal size, and the skip label, its background and
     * close icon hidden until skipping applies.
     */
    private void setupViews(Context context) {
        removeAllViews();
        countdownText = new TextView(context);
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setTextColor(0xFFFFFFFF);
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        countdownText.setShadowLayer(2, 0, 0, 0x7f000000);
        countdownText.setText(context.getString(StringResIds.countdown, 0, 0));
        addView(countdownText);
        skipBackground = new View(context);
        skipBackground.setBackgroundResource(AdDrawables.skipBackground);
        skipBackground.setVisibility(View.INVISIBLE);
        addView(skipBackground);
        skipText = new TextView(context);
        skipText.setGravity(Gravity.CENTER);
        skipText.setTextColor(0xFFFFFFFF);
        skipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        skipText.setShadowLayer(2, 0, 0, 0x7f000000);
        // At this point skipOffsetSeconds still holds the constructor default, since setters run
        // after construction.
        skipText.setText(context.getString(StringResIds.skipCountdown, skipOffsetSeconds));
        skipText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSkipOrClose(true);
            }
        });
        skipText.setVisibility(View.INVISIBLE);
        addView(skipText);
        closeIcon = new ImageView(context);
        closeIcon.setImageResource(AdDrawables.closeIcon);
        closeIcon.setVisibility(View.INVISIBLE);
        addView(closeIcon);
    }

    private void setUserAgent(HttpRequest req) {
        // Sends the platform's http.agent system property as the User-Agent on ad and wrapper
        // requests.
        req.addHeader("User-Agent", System.getProperty("http.agent"));
    }

    /**
     * Replaces any existing player with a new one wired to this view's callbacks, then starts
     * loading at once if a surface exists or marks the start as pending.
     */
    private void preparePlayer() {
        if (vastResult == null || mediaPath == null)
            return;
        if (mediaPlayer != null) {
            // Listeners are cleared before release so the old player cannot report into the new
            // session.
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        if (Build.VERSION.SDK_INT >= 3) {
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = width;
                    videoHeight = height;
                    requestLayout();
                }
            });
        }
        if (surfaceHolder != null) {
            pendingPlay = false;
            try {
                mediaPlayer.setDisplay(surfaceHolder);
            } catch (IllegalStateException e) {
            }
            // A failed start goes to the error fallback and skips the size setup below.
            if (!startPlayer(mediaPlayer, mediaPath)) {
                fallbackOnError();
                return;
            }
        } else {
            pendingPlay = true;
        }
        // The media file's declared size drives layout until the player reports the real size.
        MediaFile mediaFile = AdMediaCache.selectMediaFile(vastResult.creatives[0]);
        videoWidth = mediaFile.width;
        videoHeight = mediaFile.height;
        requestLayout();
    }

    /**
     * Common teardown: preloads a remembered media file, stops and releases the player, cancels
     * all runnables and sends the timing report.
     */
    private void releaseResources() {
        if (mediaFile != null)
            AdMediaCache.preloadMedia(mediaFile);
        // The VAST ad id is captured before vastResult is cleared, since the report needs it and
        // later clicks or shows must see no ad.
        String vastId = vastResult == null ? null : vastResult.adId;
        vastResult = null;
        removeCallbacks(quartileTracker);
        removeCallbacks(progressUpdater);
        removeCallbacks(timeoutRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        sendTracking(vastId);
    }

    // 设置数据源并异步准备，超过5秒未准备好按超时处理
    private boolean startPlayer(MediaPlayer player, String path) {
        if (player != null && path != null) {
            postDelayed(timeoutRunnable, 5000);
            markEvent(EVENT_START_PLAY);
            try {
                player.setDataSource(path);
                player.prepareAsync();
                return true;
            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                // Returning false lets the caller choose the fallback; the posted timeout is not
                // cancelled here.
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Callbacks from a player this view has already replaced are ignored.
        if (mediaPlayer != mp)
            return false;
        // fallbackOnError clears this player's completion listener before returning, so returning
        // false does not lead to a completion report.
        fallbackOnError();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayer != mp)
            return;
        // Completion work runs later on the view's message queue rather than inside the player
        // callback.
        post(completeRunnable);
    }

    /**
     * Letterboxes the surface inside the view, sizes the companion image relative to view width
     * and measures the bar text.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (videoSurface != null) {
            int videoWidth = this.videoWidth;
            int videoHeight = this.videoHeight;
            if (videoWidth == 0 || videoHeight == 0) {
                videoWidth = width;
                videoHeight = height;
            }
            if (width > 0 && height > 0) {
                int surfaceWidth = width;
                int surfaceHeight = height;
                // Keeps the video aspect ratio: a 1080x1920 view with 1920x1080 video gives
                // 1080*1080 < 1920*1920, so the height becomes 1080*1080/1920 = 607 and the
                // surface is 1080x607.
                if (width * videoHeight > height * videoWidth) {
                    surfaceWidth = height * videoWidth / videoHeight;
                } else {
                    surfaceHeight = width * videoHeight / videoWidth;
                }
                videoSurface.measure(MeasureSpec.makeMeasureSpec(surfaceWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(surfaceHeight, MeasureSpec.EXACTLY));
            }
        }
        if (vastResult != null && companionImage != null && companionImage.getVisibility() == View.VISIBLE) {
            // Companion position and width are fractions of the view width from the response; the
            // height keeps the bitmap's aspect ratio.
            imageX = (int) (vastResult.positionX * width);
            imageY = (int) (vastResult.positionY * width);
            imageDisplayWidth = (int) (vastResult.width * width);
            imageDisplayHeight = imageDisplayWidth * imageHeight / imageWidth;
        }
        if (countdownText != null && skipText != null) {
            int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = widthSpec;
            countdownText.measure(widthSpec, heightSpec);
            skipText.measure(widthSpec, heightSpec);
            // Bar height is fixed at the first measure; the skip area width grows when the label
            // widens, for example when the countdown text becomes the larger skip label.
            if (barHeight <= 0 || skipAreaWidth <= 0) {
                barHeight = Math.max(countdownText.getMeasuredHeight(), skipText.getMeasuredHeight()
                        + skipVerticalPadding * 2);
                skipAreaWidth = skipText.getMeasuredWidth() + skipHorizontalPadding * 2;
            } else if (skipAreaWidth < skipText.getMeasuredWidth() + skipHorizontalPadding * 2) {
                skipAreaWidth = skipText.getMeasuredWidth() + skipHorizontalPadding * 2;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Centers the surface, places the countdown at bottom left and the skip area at bottom right
     * inside a bar of barHeight pixels.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (videoSurface != null) {
            int width = r - l;
            int height = b - t;
            int w = videoSurface.getMeasuredWidth();
            int h = videoSurface.getMeasuredHeight();
            videoSurface.layout((width - w) / 2, (height - h) / 2,
                    (width + w) / 2, (height + h) / 2);
        }
        if (countdownText != null && skipText != null) {
            int x = horizontalPadding;
            // y is the bottom of the bar; each view is centered vertically within it.
            int y = (b - t) - verticalPadding;
            int w = countdownText.getMeasuredWidth();
            int h = countdownText.getMeasuredHeight();
            countdownText.layout(x, y - (barHeight + h) / 2,
                    x + w, y - (barHeight - h) / 2);
            // The skip label, icon and background are laid out only once the background is
            // visible.
            if (skipBackground.getVisibility() != View.VISIBLE)
                return;
            x = (r - l) - verticalPadding;
            w = skipText.getMeasuredWidth();
            h = skipText.getMeasuredHeight();
            if (skipAvailable) {
                // When skip is available the label and a textSize square icon are centered
                // together in the skip area; the right margin uses verticalPadding.
                x -= (w + skipAreaWidth + textSize) / 2;
                skipText.layout(x, y - (barHeight + h) / 2,
                        x + w, y - (barHeight + h) / 2 + h);
                x += w;
                // 关闭图标为textSize大小的正方形
                w = textSize;
                h = textSize;
                closeIcon.layout(x, y - (barHeight + h) / 2,
                        x + w, y - (barHeight + h) / 2 + h);
            } else {
                x -= (w + skipAreaWidth) / 2;
                skipText.layout(x, y - (barHeight + h) / 2,
                        x + w, y - (barHeight + h) / 2 + h);
            }
            skipBackground.layout((r - l) - verticalPadding - skipAreaWidth, y - barHeight,
                    (r - l) - verticalPadding, y);
        }
        if (companionImage != null && companionImage.getVisibility() == View.VISIBLE) {
            companionImage.layout(imageX, imageY,
                    imageX + imageDisplayWidth,
                    imageY + imageDisplayHeight);
        }
    }

    /**
     * Starts playback once the current player is prepared; a zero seek position means a first
     * start, which sends impressions and start beacons and notifies the listener.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mediaPlayer != mp) {
            return;
        }
        removeCallbacks(timeoutRunnable);
        markEvent(EVENT_PREPARED);
        // 开始播放
        loadFinished = true;
        // Resets the wall-clock base for the skip countdown on every prepare, including resumes,
        // which add the seek position back.
        startTimeSeconds = (int) (System.currentTimeMillis() / 1000);
        playing = true;
        if (durationSeconds <= 0)
            durationSeconds = mediaPlayer.getDuration() / 1000;
        mediaPlayer.start();
        if (seekPosition > 0) {
            mediaPlayer.seekTo(seekPosition);
        } else {
            hasStarted = true;
            // Impressions go out for the inline ad and then for every followed wrapper.
            AdTracker.sendShow(getContext(), vastVendor, vastResult.adId, adPosition);
            AdTracker.sendOtherUrls(vastResult.impressions);
            if (wrapperResults != null) {
                for (ApiVastAdResult result : wrapperResults) {
                    if (result != null && result.wrapper != null) {
                        AdTracker.sendOtherUrls(result.wrapper.impressions);
                    }
                }
            }
            AdTracker.sendOtherUrls(getTrackingUrls(TRACK_START));
            if (adListener != null) {
                adListener.onAdDisplayed(adId);
            }
        }
        // Both loops start on each prepare; pause removes them and a resume prepare posts them
        // again.
        post(progressUpdater);
        post(quartileTracker);
    }

    public void setAdListener(AdListener2 listener) {
        this.adListener = listener;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public void setAdPosition(String adPosition) {
        this.adPosition = adPosition;
    }

    public void setAutoShow(boolean autoShow) {
        this.autoShow = autoShow;
    }

    public void setCacheMediaFile(boolean cache) {
        cacheMedia = cache;
    }

    /**
     * Set the playing time after which skipping is made available at once,
     * without a countdown.
     *
     * @param time Playing time in seconds
     */
    public void setForceSkipInterval(int time) {
        forceSkipSeconds = time;
    }

    /**
     * Set the playing time after which the ad can be skipped. A countdown is
     * shown until then.
     *
     * @param time Playing time in seconds
     */
    public void setSkipInterval(int time) {
        skipOffsetSeconds = time;
    }

    /**
     * Set the skip string to show when the video allows skipping.
     *
     * @param skipString The skip string that replaces the default skip text.
     */
    public void setSkipString(String skipString) {
        this.skipString = skipString;
    }

    public void setVastVendor(String vastVendor) {
        this.vastVendor = vastVendor;
    }

    /**
     * Sent inside the tracking body of the ad request.
     */
    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    /**
     * Sends the ad request as a POST with the encoded tracking body; the 2 second load timeout is
     * armed only with autoShow.
     */
    public void loadAd() {
        markEvent(EVENT_SEND_AD_REQUEST);
        HttpRequest req = HttpRequest.newPostRequest(adUrl).setTimeout(5)
                .setBody(BodyEncoder.encode(AdTracker.buildTrackBody(getContext(),
                        videoId, null, -1, null, adPosition)));
        setUserAgent(req);
        WebLoader.loadWithFlags(req, ApiVastAdResult.class, responseCallback, 0, null);
        // 设置超时
        loadFinished = false;
        removeCallbacks(timeoutRunnable);
        if (autoShow)
            postDelayed(timeoutRunnable, 2000);
    }

    /**
     * Shows the companion image only when a bitmap arrives; its size feeds the height calculation
     * in onMeasure.
     */
    private ImageLoader.ImageCallback companionImageCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onLoaded(String s, Bitmap bitmap) {
            if (bitmap != null) {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                companionImage.setImageBitmap(bitmap);
                companionImage.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Releases the player entirely rather than pausing it, keeping only the position in
     * seekPosition for resume.
     */
    public void pause() {
        removeCallbacks(quartileTracker);
        removeCallbacks(progressUpdater);
        removeCallbacks(timeoutRunnable);
        playing = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
                seekPosition = mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
            }
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The pause beacon with position goes out only after a real start; the pause tracking URLs
        // are sent regardless.
        if (vastResult != null && hasStarted) {
            AdTracker.sendPause(getContext(), vastVendor, vastResult.adId,
                    seekPosition / 1000, adPosition);
        }
        markEvent(EVENT_PAUSE);
        AdTracker.sendOtherUrls(getTrackingUrls(TRACK_PAUSE));
    }

    /**
     * Rebuilds a player for a paused ad and restarts it; onPrepared seeks back to seekPosition
     * instead of sending start beacons.
     */
    public void resume() {
        markEvent(EVENT_RESUME);
        AdTracker.sendOtherUrls(getTrackingUrls(TRACK_RESUME));
        if (vastResult != null && hasStarted) {
            AdTracker.sendResume(getContext(), vastVendor, vastResult.adId,
                    seekPosition / 1000, adPosition);
        }
        // Only acts while an ad is loaded and the player was released by pause.
        if (vastResult != null && mediaPlayer == null) {
            playing = false;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            if (Build.VERSION.SDK_INT >= 3) {
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        videoWidth = width;
                        videoHeight = height;
                        requestLayout();
                    }
                });
            }
            if (surfaceHolder != null) {
                pendingPlay = false;
                try {
                    mediaPlayer.setDisplay(surfaceHolder);
                } catch (IllegalStateException e) {
                }
                if (!startPlayer(mediaPlayer, mediaPath)) {
                    fallbackOnError();
                }
            } else {
                pendingPlay = true;
            }
        }
    }

    /**
     * Turns on skipping at once from any thread by posting to the view's queue; it also hides the
     * countdown.
     */
    public void showSkipNow() {
        if (!skipAvailable) {
            post(new Runnable() {
                @Override
                public void run() {
                    skipAvailable = true;
                    skipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    if (TextUtils.isEmpty(skipString))
                        skipText.setText(StringResIds.skip);
                    else
                        skipText.setText(skipString);
                    skipText.setVisibility(View.VISIBLE);
                    skipBackground.setVisibility(View.VISIBLE);
                    closeIcon.setVisibility(View.VISIBLE);
                    countdownText.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * For ads loaded without autoShow: swaps in the cached file when the cache now holds the
     * remembered media, then shows the ad; returns false when autoShow is on or no ad is ready.
     */
    public boolean tryShowCachedAd() {
        if (autoShow)
            return false;
        if (mediaFile != null) {
            String mediaPath = AdMediaCache.getCachedPath(mediaFile);
            if (mediaPath != null) {
                this.mediaPath = mediaPath;
                mediaFile = null;
            }
        }
        return showAd();
    }

    /**
     * Opens the first creative's click-through and sends click tracking; while the companion is
     * visible only clicks on it count.
     */
    public boolean handleClick(boolean fromCompanionImage) {
        if (vastResult == null) {
            return false;
        }
        if (companionImage != null && companionImage.getVisibility() == View.VISIBLE && !fromCompanionImage) {
            return false;
        }
        Creative creative = vastResult.creatives[0];
        if (creative != null && creative.clickThrough != null) {
            String url = creative.clickThrough.trim();
            // An http-style target opens through an ACTION_VIEW activity; anything else is handed
            // to the listener as a message.
            if (url.startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (Exception e) {
                }
            } else if (adListener != null) {
                adListener.onAdMessage(creative.clickThrough);
            }
            // Click beacons are sent even if starting the activity failed; wrapper click URLs
            // follow the inline ones.
            AdTracker.sendClick(getContext(), vastVendor, vastResult.adId,
                    getPlayedTime(), adPosition);
            AdTracker.sendOtherUrls(creative.clickTrackings);
            if (wrapperResults != null) {
                for (ApiVastAdResult wrapperResult : wrapperResults) {
                    if (wrapperResult != null && wrapperResult.wrapper != null && wrapperResult.wrapper.creatives != null) {
                        for (Creative wrapperCreative : wrapperResult.wrapper.creatives) {
                            AdTracker.sendOtherUrls(wrapperCreative.clickTrackings);
                        }
                    }
                }
            }
            if (adListener != null) {
                adListener.onAdClicked(adId);
            }
        }
        // Returns true whenever an ad is loaded and the click was accepted, even when the creative
        // has no click-through.
        return true;
    }

    /**
     * Closes the ad without requiring skip availability.
     */
    public void closeAd() {
        handleSkipOrClose(false);
    }

    /**
     * Timing record for one view; -1 marks a value never recorded, and toString turns the recorded
     * ones into a JSON object.
     */
    private static class TrackingStats {

        public long initTime = -1;
        public int webResult;
        public int webStart = -1;
        public int webEnd = -1;
        public String webUrl;
        public String playUrl;
        public long playStartMillis = -1;
        public int errorTime = -1;
        public int timeoutTime = -1;
        public int preparedTime = -1;
        public int skipTime = -1;
        public int completeTime = -1;
        public int closeTime = -1;
        public int playedTime = -1;
        public int pauseTime = -1;
        public int resumeTime = -1;

        @Override
        public String toString() {
            // No report unless both the request start and the response time exist.
            if (webStart < 0 || webEnd < 0)
                return null;
            StringBuilder sb = new StringBuilder();
            if (initTime >= 0) {
                SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.CHINA);
                sb.append("\"init_time\":\"");
                sb.append(formatter.format(new Date(initTime)));
                sb.append("\",");
            }
            if (webStart >= 0) {
                sb.append("\"web_url\":\"");
                sb.append(webUrl);
                sb.append("\",");
                sb.append("\"web_start\":");
                sb.append(webStart);
                sb.append(",");
            }
            if (webEnd >= 0) {
                sb.append("\"web_end\":");
                sb.append(webEnd);
                sb.append(",");
                if (webResult < 0) {
                    sb.append("\"web_result\":");
                    sb.append("null");
                    sb.append(",");
                } else if (webResult > 0) {
                    sb.append("\"web_result\":\"");
                    sb.append("get ad");
                    sb.append("\",");
                } else {
                    sb.append("\"web_result\":\"");
                    sb.append("no ad");
                    sb.append("\",");
                }
            }
            if (pauseTime >= 0) {
                sb.append("\"pause\":");
                sb.append(pauseTime);
                sb.append(",");
            }
            if (resumeTime >= 0) {
                sb.append("\"resume\":");
                sb.append(resumeTime);
                sb.append(",");
            }
            if (playStartMillis >= 0) {
                sb.append("\"play_url\":\"");
                sb.append(playUrl);
                sb.append("\",");
                sb.append("\"play\":");
                sb.append((int) (playStartMillis - initTime));
                sb.append(",");
            }
            if (errorTime >= 0) {
                sb.append("\"error\":");
                sb.append(errorTime);
                sb.append(",");
            }
            if (timeoutTime >= 0) {
                sb.append("\"timeout\":");
                sb.append(timeoutTime);
                sb.append(",");
            }
            if (preparedTime >= 0) {
                sb.append("\"prepared\":");
                sb.append(preparedTime);
                sb.append(",");
            }
            if (skipTime >= 0) {
                sb.append("\"skip\":");
                sb.append(skipTime);
                sb.append(",");
                sb.append("\"played_time\":");
                sb.append(playedTime);
                sb.append(",");
            }
            if (completeTime >= 0) {
                sb.append("\"complete\":");
                sb.append(completeTime);
                sb.append(",");
                sb.append("\"played_time\":");
                sb.append(playedTime);
                sb.append(",");
            }
            if (closeTime >= 0) {
                sb.append("\"close\":");
                sb.append(closeTime);
                sb.append(",");
                sb.append("\"played_time\":");
                sb.append(playedTime);
                sb.append(",");
            }
            // Drops the trailing comma of the last field and wraps the rest in braces.
            return String.format("{%s}", sb.substring(0, sb.length() - 1));
        }
    }

    /**
     * Event ids for recordEvent; only their distinctness matters, as they are used as switch
     * labels.
     */
    private static final int EVENT_INIT = 0;
    private static final int EVENT_SEND_AD_REQUEST = 1;
    private static final int EVENT_GET_AD_RESULT = 2;
    private static final int EVENT_START_PLAY = 3;
    private static final int EVENT_MEDIA_PLAY_ERROR = 4;
    private static final int EVENT_TIMEOUT = 5;
    private static final int EVENT_PREPARED = 6;
    private static final int EVENT_COMPLETE = 8;
    private static final int EVENT_CLOSED = 9;
    private static final int EVENT_SKIPED = 7;
    private static final int EVENT_RESUME = 10;
    private static final int EVENT_PAUSE = 11;

    // VAST tracking event kinds
    private static final int TRACK_START = 0;
    /**
     * Each kind is matched in collectTrackingUrls to one VAST tracking event name.
     */
    private static final int TRACK_FIRST_QUARTILE = 1;
    private static final int TRACK_MID_POINT = 2;
    private static final int TRACK_THIRD_QUARTILE = 3;
    private static final int TRACK_COMPLETE = 4;
    private static final int TRACK_PAUSE = 5;
    private static final int TRACK_RESUME = 6;
    private static final int TRACK_SKIP = 7;
}
