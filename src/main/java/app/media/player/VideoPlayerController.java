/*
 * Drives one Player through opening, preparing, starting, pausing, seeking and releasing for a
 * playlist of URLs, and renders into a MediaView. Two fields keep apart what the player has
 * reached (playerState) and what callers asked for (targetState). Surface and prepare callbacks
 * start playback only when the target is STARTED, and a seek asked for before the player is ready
 * waits in pendingSeek. Type switches and video-size notices run on the main looper through
 * messageHandler. Opens go through eventHandler: setPlayerType leads to scheduleRefresh, then
 * scheduleOpen, then openVideo, which needs both a URL and a live surface.
 */
package app.media.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import app.video.view.MediaView;

import com.bravovio.util.SafeHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * MediaPlayer helper.
 */
public class VideoPlayerController implements
        Player.OnBufferingUpdateListener, Player.OnCompletionListener,
        Player.OnErrorListener, Player.OnInfoListener, Player.OnPreparedListener,
        Player.OnSeekCompleteListener, Player.OnVideoSizeChangedListener,
        Player.ControlMessageHandler {

    private static final String TAG = "VideoPlayerController";

    /**
     * Used only to reach the audio service, both to request audio focus and to abandon it.
     */
    private Context context;

    /**
     * Current player instance.
     */
    private Player player;

    /**
     * Current state of the player.
     */
    private int playerState = STATE_IDLE;

    /**
     * Internal states.
     */
    private static final int STATE_IDLE = 0;
    /**
     * Set by onError and by a failed open; isInPlaybackState rejects it, so start, pause and
     * seekTo stop calling into the player until openVideo runs again.
     */
    private static final int STATE_ERROR = -1;

    /**
     * Have called prepareAsync().
     */
    private static final int STATE_PREPARING = 1;

    /**
     * Player is ready. Can start playing or switch to other states.
     */
    private static final int STATE_PREPARED = 2;

    /**
     * Have called start() in state PREPARED/PAUSED.
     */
    private static final int STATE_STARTED = 3;

    /**
     * Can call start() to start.
     */
    private static final int STATE_PAUSED = 4;
    /**
     * Have played to end.
     */
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Target state of user intention.
     */
    private int targetState = STATE_IDLE;

    /**
     * renderCallback accepts only events whose host view is this one; it is set through
     * setRenderView.
     */
    private MediaView renderView;

    /**
     * SurfaceHolder / Surface
     */
    private MediaView.VideoViewHost surface = null;

    /**
     * Bound to the non-main looper that last called switchPlayerType or updateVideoSize; while it
     * is null, scheduleRefresh and scheduleOpen do nothing.
     */
    private Handler eventHandler;

    /**
     * hasNext and hasPrevious only compare currentIndex against the length of this playlist.
     */
    private String[] urls;
    /**
     * Kept in parallel with urls; it holds zeros when setPlaylist gets no ids.
     */
    private int[] itemIds;
    /**
     * Handed to setDataSource; openVideo replaces the placeholder value with the listener's URL
     * for currentIndex.
     */
    private String currentUrl;
    private int currentIndex;
    /**
     * Stays -1 until a playlist is set.
     */
    private int currentItemId = -1;

    /**
     * Sent along with every data source.
     */
    private Map<String, String> headers;

    /**
     * A seek in milliseconds that waits for a playback state. 0 means none, so seekTo(0) while not
     * ready only clears an earlier pending seek.
     */
    private int pendingSeek;

    /**
     * Player type passed to the player factory.
     */
    private int playerType = 0;

    /**
     * Playback callback/listener.
     */
    protected PlaybackListener listener;

    /**
     * Last size read from the player. 0 means unknown, which suppresses notifyVideoSize and
     * changes the start rule in onPrepared.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Ratio parts as reported by the player, passed unchanged to renderView.setVideoSize.
     */
    private int sarNum;
    private int sarDen;

    /**
     * Last surface size from onSurfaceChanged; onPrepared compares it with the video size before
     * starting.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Comes from info event 10001 and is applied to the view when it arrives and again when a
     * render view is attached.
     */
    private int videoRotation;

    private final Handler.Callback messageCallback;

    /**
     * Handle messages
     */
    private SafeHandler messageHandler = new SafeHandler(Looper.getMainLooper(),
            // SafeHandler holds its callback weakly: the field keeps it alive with the controller
            messageCallback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Runs on the main looper. what 0 applies the player type carried in arg1, and
                    // what 1 pushes the current video size to the listener and the view. Other
                    // codes are ignored but still reported as handled.
                    switch (msg.what) {
                        case 0:
                            setPlayerType(msg.arg1);
                            break;
                        case 1:
                            notifyVideoSize();
                            break;
                    }
                    return true;
                }
            });

    /**
     * Listening the callbacks of SurfaceHolder.
     */
    private MediaView.VideoViewCallback renderCallback = new MediaView.VideoViewCallback() {

        // Records the surface size, then resumes playback that was asked for. If the target is
        // STARTED and either the view is not playing or the surface now matches the video size,
        // any pending seek is applied and then start is called. Example: with a 1280x720 video and
        // a playing view, a surface change to 1280x720 passes and one to 1920x1080 does not.
        @Override
        public void onSurfaceChanged(@NonNull MediaView.VideoViewHost holder, int format, int width, int height) {
            // Events from the host of another view are logged and dropped; the other two callbacks
            // do the same.
            if (holder.getVideoView() != renderView) {
                Log.e(TAG, "onSurfaceChanged: unmatched render callback\n");
                return;
            }

            surfaceWidth = width;
            surfaceHeight = height;
            boolean isValidState = (targetState == STATE_STARTED);
            boolean hasValidSize = !renderView.isPlaying() || (videoWidth == width && videoHeight == height);
            if (player != null && isValidState && hasValidSize) {
                if (pendingSeek != 0) {
                    seekTo(pendingSeek);
                }
                start();
            }
        }

        @Override
        public void onSurfaceDestroyed(@NonNull MediaView.VideoViewHost host) {
            if (host.getVideoView() != renderView) {
                Log.e(TAG, "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }

            // after we return from this we can't use the surface any more
            surface = null;
            detachSurface();
        }

        // When a player is already open, the new host is wired to it. Without one, an open is
        // queued on eventHandler, and it can succeed now that surface is set.
        @Override
        public void onSurfaceCreated(@NonNull MediaView.VideoViewHost holder, int width, int height) {
            if (holder.getVideoView() != renderView) {
                Log.e(TAG, "onSurfaceCreated: unmatched render callback\n");
                return;
            }

            surface = holder;
            if (player != null) {
                attachSurface(player, holder);
            } else {
                scheduleOpen();
            }
        }

        // Ignored; the video size comes from the player's own onVideoSizeChanged further down.
        @Override
        public void onVideoSizeChanged(@NonNull MediaView.VideoViewHost holder, int width, int height, int sarNum) {
        }
    };

    /**
     * Attaches the view and its callbacks but creates no player; that waits for setPlaylist and a
     * surface.
     */
    @UiThread
    public VideoPlayerController(Context context, MediaView videoView) {
        this.context = context;
        setRenderView(videoView);
    }

    /**
     * Posts what 0, which WeakMessageHandler turns into scheduleOpen and so into a later
     * openVideo. Removing first folds repeated requests into one.
     */
    private void scheduleRefresh() {
        Handler handler = eventHandler;
        if (handler == null) {
            return;
        }
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    /**
     * Posts what 1, which makes WeakMessageHandler call openVideo on the event looper. Earlier
     * queued opens are removed, so only one open runs.
     */
    private void scheduleOpen() {
        Handler handler = eventHandler;
        if (handler == null) {
            return;
        }
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    /**
     * A null host clears the player's display; otherwise the player is registered as the host's
     * surface listener.
     */
    private void attachSurface(Player player, MediaView.VideoViewHost surface) {
        if (player == null) {
            return;
        }
        if (surface == null) {
            player.setDisplay(null);
        } else {
            surface.setSurfaceListener(player);
        }
    }

    private void detachSurface() {
        if (player != null) {
            player.setDisplay(null);
        }
    }

    /**
     * Calls on the main looper never create an event handler. For any other looper, a new
     * WeakMessageHandler replaces the current one unless the current one is already bound to that
     * looper, so the handler follows the most recent worker looper.
     */
    private void ensureHandler(Looper thread) {
        if (thread == Looper.getMainLooper()) {
            return;
        }
        Handler handler = eventHandler;
        if (handler == null || handler.getLooper() != thread) {
            eventHandler = new WeakMessageHandler(this, thread);
        }
    }

    /**
     * Delivers the stored video size on the main looper: directly when already on it, or else as
     * what 1 on messageHandler, replacing a queued notice. A calling thread that has no looper
     * gets no notice.
     */
    private void updateVideoSize() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            return;
        }

        if (looper == Looper.getMainLooper()) {
            notifyVideoSize();
        } else {
            // Besides routing the notice, this also prepares eventHandler for the calling worker
            // looper.
            ensureHandler(looper);
            messageHandler.removeMessages(1);
            messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Holds the controller weakly, so queued messages do not keep it alive; once the controller is
     * collected, its messages are dropped.
     */
    private static class WeakMessageHandler extends Handler {
        private final WeakReference<VideoPlayerController> ownerRef;

        WeakMessageHandler(VideoPlayerController owner, Looper thread) {
            super(thread);
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerController owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            // what 0, from scheduleRefresh, becomes a second queued step through scheduleOpen;
            // what 1 opens the video.
            switch (msg.what) {
                case 0:
                    owner.scheduleOpen();
                    break;
                case 1:
                    owner.openVideo();
                    break;
                default:
                    break;
            };
        }
    }

    /**
     * @return true if currently in a playback state (prepared, playing, paused, etc).
     */
    private boolean isInPlaybackState() {
        // True only for PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED, and only while a player
        // exists.
        return (player != null && playerState != STATE_ERROR && playerState != STATE_IDLE && playerState != STATE_PREPARING);
    }

    /**
     * Sets video path.
     *
     * @param playerType The type of player
     * @param urls       the array of urls
     */
    public void setPlaylist(final int playerType, final String[] urls, final int[] itemIds,
                            int currentIndex, HashMap<String, String> headers, int[] itemIds2, int pendingSeek) {
        // A null list is ignored, and the old playlist stays in place.
        if (urls == null) {
            return;
        }
        // Ids are taken from itemIds2; when it is null, every entry gets id 0 from a new array the
        // size of urls.
        this.itemIds = itemIds2;

        if (itemIds2 == null) {
            this.itemIds = new int[urls.length];
        }

        this.headers = headers;
        this.pendingSeek = pendingSeek;
        this.urls = urls;
        // An index out of range falls back to the first item: with 3 urls, index 5 or -1 selects
        // index 0.
        if (currentIndex < 0 || currentIndex >= urls.length) {
            currentIndex = 0;
        }
        this.currentIndex = currentIndex;
        this.currentUrl = urls[currentIndex];
        this.currentItemId = this.itemIds[currentIndex];


        // Changing the type releases any current player and, when an event handler exists, leads
        // on to openVideo with the newly chosen URL.
        switchPlayerType(playerType);
    }

    /**
     * A full release that also clears targetState, so a later surface or prepare callback does not
     * start playback on its own.
     */
    public void release() {
        releasePlayer(true);
    }

    /**
     * @param cleartargetstate Set to true if we would clear the targetstate, eg if the player has completed playback or a fatal error has occurred.
     */
    public synchronized void releasePlayer(boolean cleartargetstate) {
        // With no player, nothing happens here, not even abandoning audio focus.
        if (player != null) {
            player.setDisplay(null);
            player.reset();
            // Any exception from stop is swallowed, so release always runs after it.
            try {
                player.stop();
            } catch (Exception e) {
                //
            }
            player.release();
            player = null;
            playerState = (STATE_IDLE);
            if (cleartargetstate) {
                targetState = (STATE_IDLE);
            }
            // Focus is abandoned with a null listener, the same null listener openVideo uses when
            // it requests focus.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.abandonAudioFocus(null);
            }
        }
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Type 1 asks the registry for player 1; 0 and any other value fall back to player 0.
     */
    private Player createPlayer() {
        switch (this.playerType) {
            case 1:
                return PlayerRegistry.createPlayer(1);
            case 0:
                return PlayerRegistry.createPlayer(0);
            default:
                return PlayerRegistry.createPlayer(0);
        }
    }

    private void openVideo() {
        // Builds a new player and starts asynchronous preparation, whose result arrives in
        // onPrepared or onError. A call made before a surface exists returns here, and
        // onSurfaceCreated queues the open again.
        if (currentUrl == null || surface == null) {
            return;
        }

        // indicates pending
        if ("{{PENDING}}".equals(currentUrl)) {
            // A placeholder URL is resolved lazily, at open time, through the listener.
            currentUrl = listener.getUrlAt(currentIndex);
        }

        // we shouldn't clear the target state, because somebody might have
        // called start() previously
        releasePlayer(false);

        // A failed request for audio focus is ignored, so it cannot stop the open.
        try {
            AudioManager am = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            //
        }

        try {
            player = createPlayer();

            // All callbacks point to this controller before setDataSource and prepareAsync are
            // called.
            player.setOnPreparedListener(this);
            player.setOnVideoSizeChangedListener(this);
            player.setOnCompletionListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnControlMessageListener(this);
            player.setOnBufferingUpdateListener(this);

            // then must call setDataSource();
            player.setDataSource(currentUrl, headers, currentItemId);

            // surface will be always not null.
            attachSurface(player, surface);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);

            // then must call prepare();
            player.prepareAsync();

            // we don't set the target state here either, but preserve the
            // target state that was there before.
            playerState = STATE_PREPARING;
        } catch (IOException ex) {
            // All four failure types are handled alike: both states become ERROR and onError
            // reports what 1, extra 0. player is null here when creating it threw.
            Log.w(TAG, "Unable to open content: " + currentUrl, ex);
            playerState = STATE_ERROR;
            targetState = STATE_ERROR;
            onError(player, 1, 0);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + currentUrl, ex);
            playerState = STATE_ERROR;
            targetState = STATE_ERROR;
            onError(player, 1, 0);
        } catch (IllegalStateException ex) {
            Log.w(TAG, "Unable to open content: " + currentUrl, ex);
            playerState = STATE_ERROR;
            targetState = STATE_ERROR;
            onError(player, 1, 0);
        } catch (NullPointerException ex) {
            Log.w(TAG, "Unable to open content: " + currentUrl, ex);
            playerState = STATE_ERROR;
            targetState = STATE_ERROR;
            onError(player, 1, 0);
        }
    }

    /**
     * on main thread
     */
    @UiThread
    private void setPlayerType(int type) {
        // Unlike releasePlayer, this leaves targetState and audio focus alone, so a start asked
        // for earlier still applies to the next player.
        playerType = type;

        // The old player is released and the field cleared here. The next openVideo creates a
        // new one.
        if (this.player != null) {
            this.player.release();
            this.player = null;
            playerState = STATE_IDLE;
        }

        // just reset view
        if (renderView != null) {
            // Forces the render view to lay out and redraw for the new player.
            View view = renderView.getView();
            if (!view.isLayoutRequested()) {
                view.requestLayout();
            }
            view.setVisibility(View.INVISIBLE);
            view.setVisibility(View.VISIBLE);
            view.invalidate();
        }

        // Queues the reopen on eventHandler; without an event handler nothing is queued.
        scheduleRefresh();
    }

    public void switchPlayerType(int type) {
        // The type change always runs on the main looper: at once when called there, or else
        // posted as what 0 with the type in arg1, replacing a queued change. From a worker looper
        // this also creates eventHandler, which later carries the reopen. A thread without a
        // looper is ignored.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            return;
        }

        if (looper == Looper.getMainLooper()) {
            setPlayerType(type);
        } else {
            ensureHandler(looper);
            Message msg = messageHandler.obtainMessage(0);
            msg.arg1 = type;
            messageHandler.removeMessages(0);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Pauses back this VideoView.
     */
    public void pause() {
        if (isInPlaybackState()) {
            if (player.isPlaying()) {
                try {
                    player.pause();
                    playerState = STATE_PAUSED;
                } catch (IllegalStateException e) {
                    //
                }
            }
        }
        // Set even when the player is not ready, so that onPrepared and onSurfaceChanged will not
        // start it later.
        targetState = STATE_PAUSED;
    }

    /**
     * @return the duration, or -1 when not in a playback state.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return (int) player.getDuration();
        } else {
            // invalid.
            return -1;
        }
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) player.getCurrentPosition();
        } else {
            // Returns 0 rather than -1 when no position is available.
            return 0;
        }
    }

    public synchronized void seekTo(int msec) {
        if (isInPlaybackState()) {
            // If the seek throws, pendingSeek keeps its old value.
            try {
                player.seekTo(msec);
                pendingSeek = 0;
            } catch (IllegalStateException e) {
                // hmm.. we shouldn't catch it, or caller must check the state.
            }
        } else {
            // 无法播放时也保存起来，下次绘图时确认播放。
            pendingSeek = msec;
        }
    }

    /**
     * Starts playback.
     */
    public void start() {
        // Only a player in a playback state is started now; otherwise onPrepared or
        // onSurfaceChanged acts on the recorded target once the player is ready.
        if (isInPlaybackState()) {
            try {
                player.start();
                playerState = STATE_STARTED;
            } catch (IllegalStateException e) {
                //
            }
        }
        // As in pause, the target is kept even when the player is not ready yet.
        targetState = STATE_STARTED;
    }

    /**
     * If any next video has been set.
     */
    public boolean hasNext() {
        if (urls == null) {
            return false;
        } else if (currentIndex < urls.length - 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If any previous video has been set.
     */
    public boolean hasPrevious() {
        if (urls == null) {
            return false;
        } else if (currentIndex > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives playback events.
     */
    public interface PlaybackListener {
        /**
         * Handles complete notification.
         */
        void onCompletion();

        /**
         * Handles buffering updates.
         */
        void onBufferingUpdate(int percent);

        /**
         * Handles seek completes.
         */
        void onSeekComplete();

        /**
         * Handles video sizes.
         */
        void onVideoSizeChanged(int width, int height);

        /**
         * Gets playback url of index.
         */
        String getUrlAt(int index);

        /**
         * Prepared. Sync and do something...
         */
        void onPrepared();

        /**
         * Handles info events.
         *
         * @return true if you handled, otherwise false.
         */
        boolean onInfo(int what, int extra);

        /**
         * Handles errors.
         *
         * @return true if you handled, otherwise false.
         */
        boolean onError(int what, int extra);
    }

    /**
     * An optional extension; getControlMessage uses it to supply titles.
     */
    public interface TitledPlaybackListener extends PlaybackListener {
        /**
         * Get the title of index of the list.
         *
         * @param index the index of the list.
         */
        String getTitleAt(int index);
    }

    @Override
    public String getControlMessage(int what) {
        // The player's message code is used as a playlist index; a listener without titles yields
        // an empty string.
        if (listener instanceof TitledPlaybackListener) {
            return ((TitledPlaybackListener) listener).getTitleAt(what);
        }
        return "";
    }

    @Override
    public void onCompletion(Player player) {
        // PLAYBACK_COMPLETED still counts as a playback state, so start, seekTo and getDuration
        // keep working with the finished player.
        playerState = (STATE_PLAYBACK_COMPLETED);
        targetState = (STATE_PLAYBACK_COMPLETED);

        if (listener != null) {
            listener.onCompletion();
        }
    }

    /**
     * Sets the percentage of buffering should be shown eg. MediaControllerView
     */
    @Override
    public void onBufferingUpdate(Player player, int percent) {
        // Events from any player other than the current one are dropped.
        if (player != null && player == this.player && listener != null) {
            listener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onVideoSizeChanged(Player mp, int width, int height,
                                   int sar_num, int sar_den) {
        // The callback's arguments are not used: width, height and ratio parts are read back from
        // the player and then delivered through updateVideoSize.
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        sarNum = mp.getVideoSarNum();
        sarDen = mp.getVideoSarDen();

        updateVideoSize();
    }

    private void notifyVideoSize() {
        // Skipped while either dimension is 0 or no view is attached; otherwise the listener gets
        // the width and height, and the view gets the ratio parts.
        if (videoWidth != 0 && videoHeight != 0) {
            if (renderView != null) {
                listener.onVideoSizeChanged(videoWidth, videoHeight);
                renderView.setVideoSize(sarNum, sarDen);
            }
        }
    }

    @Override
    public void onSeekComplete(Player player) {
        if (listener != null) {
            listener.onSeekComplete();
        }
    }

    /**
     * Logs info events and applies rotation changes.
     *
     * @return always true.
     */
    @Override
    public boolean onInfo(Player player, int what, int extra) {
        if (listener != null) {
            // The listener's result is not used; the logging and rotation handling below run
            // either way.
            listener.onInfo(what, extra);
        }

        switch (what) {
            case 3:
                Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");
                break;
            case 700:
                Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                break;
            case 701:
                Log.d(TAG, "MEDIA_INFO_BUFFERING_START:");
                break;
            case 702:
                Log.d(TAG, "MEDIA_INFO_BUFFERING_END:");
                break;
            case 703:
                Log.d(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                break;
            case 800:
                Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
                break;
            case 801:
                Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE:");
                break;
            case 802:
                Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE:");
                break;
            case 901:
                Log.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                break;
            case 902:
                Log.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                break;
            case 10001:
                // The rotation is stored for later views and applied to the current view at once.
                videoRotation = extra;
                Log.d(TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                if (renderView != null) {
                    renderView.setVideoRotation(extra);
                }
                break;
            case 10002:
                Log.d(TAG, "MEDIA_INFO_AUDIO_RENDERING_START:");
                break;
        }

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onPrepared(Player player) {
        // The state must be PREPARED before seekTo and start, or both would treat the player as
        // not ready.
        playerState = STATE_PREPARED;

        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();

        // The seek goes in before any start below, which is why the state must already be
        // PREPARED.
        if (pendingSeek != 0) {
            seekTo(pendingSeek);
        }

        updateVideoSize();

        boolean isValidState = (targetState == STATE_STARTED);
        boolean hasValidSize = (videoWidth != 0 && videoHeight != 0);
        // With a known size and a playing view, starting also needs the surface size to match: a
        // 1920x1080 video on a 1920x1080 surface starts, while on a 1280x720 surface it waits for
        // onSurfaceChanged. A 0x0 size starts on the target alone.
        if (hasValidSize) {
            if (renderView != null && (!renderView.isPlaying() || surfaceWidth == videoWidth && surfaceHeight == videoHeight) && isValidState) {
                start();
            }
        } else if (isValidState) {
            start();
        }

        // The listener is told last, after any seek and start.
        if (listener != null) {
            listener.onPrepared();
        }
    }

    @Override
    public boolean onError(Player player, int what, int extra) {
        Log.d(TAG, "Error: " + what + "," + extra);

        // Both states become ERROR, so the next playback needs a new openVideo. The listener may
        // handle the error, but true is returned either way.
        playerState = (STATE_ERROR);
        targetState = (STATE_ERROR);

        /* If an error handler has been supplied, use it and finish. */
        if (listener != null) {
            if (listener.onError(what, extra)) {
                return true;
            }
        }

        return true;
    }

    private void setRenderView(MediaView view) {
        // A null view is ignored. Otherwise the video size and both states are reset,
        // renderCallback is registered and the stored rotation is applied again.
        if (view == null) {
            return;
        }

        renderView = view;

        videoWidth = 0;
        videoHeight = 0;

        playerState = STATE_IDLE;
        targetState = STATE_IDLE;

        View dumpableRenderView = view.getView();
        // Centers the view at its own size; these layout params assume a FrameLayout parent.
        dumpableRenderView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        renderView.setCallback(renderCallback);
        renderView.setVideoRotation(videoRotation);
    }

}
