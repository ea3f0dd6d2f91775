/*
 * Adapts android.media.MediaPlayer to the Player interface and forwards its callbacks through
 * WeakListener to the notify methods of AbstractPlayer. A URL source goes to MediaPlayer with
 * optional headers, and a DataSource2 source is wrapped in DataSourceAdapter. For URL sources,
 * prepareAsync also starts a PrepareTask that sends a probe HTTP request in the background and
 * reports error -1000 if the probe fails, unless onPrepared, release or a newer prepareAsync
 * cancels it first. Queries and the start, pause, seek and stop calls catch IllegalStateException
 * and fall back to 0, false or doing nothing.
 */
package app.media.player;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import app.util.log.Logger;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SystemPlayer extends AbstractPlayer {

    /**
     * One listener instance serves every MediaPlayer callback for the player's whole life and is
     * reattached after each reset and release.
     */
    private final WeakListener listener;

    private final MediaPlayer mediaPlayer;

    /**
     * Set by setDataSource and read by PrepareTask on its background thread to build the probe
     * request.
     */
    public Map<String, String> headers;

    /**
     * Taken only in the constructor and in setDisplay; setDisplay also holds the instance monitor,
     * as release does, so its released check cannot interleave with release.
     */
    private final Object lock = new Object();

    /**
     * Set once by release and never cleared; setDisplay skips the MediaPlayer once it is true.
     */
    private boolean released = false;

    /**
     * Upper byte bound for the probe's Range header; 0 or less sends no Range.
     */
    public int startOffset;

    /**
     * Non-null only while the source came from a DataSource2; in that state prepareAsync starts no
     * probe.
     */
    private MediaDataSource mediaDataSource;

    /**
     * Latest probe task, kept so that prepareAsync, onPrepared and release can cancel it.
     */
    private PrepareTask prepareTask;
    private String dataSourceUrl;

    public SystemPlayer() {
        synchronized (lock) {
            mediaPlayer = new MediaPlayer();
        }
        // STREAM_MUSIC is the default until setAudioStreamType is called.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // The listener must exist before attachListeners, which registers it for all seven
        // callback types.
        listener = new WeakListener(this);
        attachListeners();
    }

    /**
     * 挂载事件监听器
     */
    private void attachListeners() {
        // 开始监听不同的事件
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnBufferingUpdateListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnSeekCompleteListener(listener);
        mediaPlayer.setOnVideoSizeChangedListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnInfoListener(listener);
    }

    /**
     * Closing the adapter closes the wrapped DataSource2; a close error is only printed. Clearing
     * the field lets later URL sources be probed again.
     */
    private void releaseDataSource() {
        if (mediaDataSource != null) {
            try {
                mediaDataSource.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaDataSource = null;
        }
    }

    /**
     * MediaPlayer's int milliseconds are widened to long; 0 is returned when the current state
     * does not allow the call.
     */
    @Override
    public long getCurrentPosition() {
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            Logger.printStackTrace(e);
        }
        return 0;
    }

    @Override
    public long getDuration() {
        try {
            return mediaPlayer.getDuration();
        } catch (IllegalStateException e) {
            Logger.printStackTrace(e);
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        try {
            return mediaPlayer.getVideoHeight();
        } catch (IllegalStateException ignored) {
            // ignored
        }
        return 0;
    }

    /**
     * The sample aspect ratio is fixed at 1:1, matching the 1, 1 that WeakListener passes on a
     * size change.
     */
    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoWidth() {
        try {
            return mediaPlayer.getVideoWidth();
        } catch (IllegalStateException ignored) {
            // ignored
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            Logger.printStackTrace(e);
        }
        return false;
    }

    @Override
    public synchronized void pause() {
        try {
            mediaPlayer.pause();
        } catch (IllegalStateException ignored) {
            // ignored
        }
    }

    /**
     * Native preparation is requested first; if MediaPlayer throws IllegalStateException, the
     * method exits before the old probe is cancelled or a new one is started.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        mediaPlayer.prepareAsync();
        if (prepareTask != null) {
            TaskRunner.cancel(prepareTask);
        }
        if (mediaDataSource == null) {
            TaskRunner.execute("player", prepareTask = new PrepareTask());
        }
    }

    /**
     * Marks the player released before anything else, so that setDisplay stops touching the
     * MediaPlayer, then cancels a pending probe so it cannot report an error afterwards, and
     * closes any media data source.
     */
    @Override
    public synchronized void release() {
        released = true;
        mediaPlayer.release();
        if (prepareTask != null) {
            TaskRunner.cancel(prepareTask);
        }
        releaseDataSource();
        resetListeners();
        attachListeners();
    }

    /**
     * A reset error is logged, not thrown; dropping the data source means the next URL prepare is
     * probed again.
     */
    @Override
    public void reset() {
        try {
            mediaPlayer.reset();
        } catch (IllegalStateException e) {
            Logger.printStackTrace(e);
        }
        releaseDataSource();
        resetListeners();
        attachListeners();
    }

    /**
     * The cast keeps only the low 32 bits, so 2,147,483,648 ms becomes -2,147,483,648.
     */
    @Override
    public void seekTo(long msec) {
        try {
            mediaPlayer.seekTo((int) msec);
        } catch (IllegalStateException ignored) {
            // ignored
        }
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        mediaPlayer.setAudioStreamType(streamtype);
    }

    /**
     * Stores url and headers for the prepare probe and sets startOffset to 0. The headers reach
     * MediaPlayer through the two-argument setDataSource, looked up by reflection. If that
     * overload does not exist, only the path is set and the headers are not sent. IO and runtime
     * exceptions thrown inside the invoked method are passed on to the caller.
     */
    public void setDataSource(String path, Map<String, String> headers) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        this.dataSourceUrl = path;
        this.headers = headers;
        this.startOffset = 0;
        if (mediaPlayer != null) {
            // the media is fetched through the web layer's host setting, as every other request
            path = com.bravovio.web.HostTable.rewrite(path);
            try {
                // The overload is looked up as a public method taking String and Map. An
                // invocation failure whose cause is neither IOException nor RuntimeException is
                // swallowed, and so is IllegalAccessException, and in both cases no data source is
                // set.
                Method m = mediaPlayer.getClass().getMethod("setDataSource", String.class, Map.class);
                m.invoke(mediaPlayer, path, headers);
            } catch (NoSuchMethodException e) {
                mediaPlayer.setDataSource(path);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
            } catch (IllegalAccessException ignored) {
                // ignored
            }
        }
    }

    /**
     * Both monitors are held so release cannot run between the released check and the MediaPlayer
     * call.
     */
    @Override
    public synchronized void setDisplay(SurfaceHolder sh) {
        synchronized (lock) {
            if (!released) try {
                mediaPlayer.setDisplay(sh);
            } catch (IllegalArgumentException ignored) {
                // ignored
            }
        }
    }

    /**
     * Control messages are not supported here; the handler is discarded.
     */
    @Override
    public void setOnControlMessageListener(ControlMessageHandler listener) {

    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public synchronized void start() {
        try {
            mediaPlayer.start();
        } catch (IllegalStateException ignored) {
            // ignored
        }
    }

    @Override
    public synchronized void stop() {
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException ignored) {
            // ignored
        }
    }

    /**
     * Order matters: the two-argument overload resets startOffset to 0, so the given offset is
     * stored after it; for example 4096 passed here survives as 4096.
     */
    @Override
    public void setDataSource(String path, Map<String, String> headers, int startOffset) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        this.dataSourceUrl = path;
        this.headers = headers;
        setDataSource(path, headers);
        this.startOffset = startOffset;
    }

    /**
     * Requires API 23. Any earlier adapter is closed before the new one replaces it, and a
     * non-null adapter stops prepareAsync from probing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void setDataSource(DataSource2 source) {
        releaseDataSource();
        mediaDataSource = new DataSourceAdapter(source);
        mediaPlayer.setDataSource(mediaDataSource);
    }

    /**
     * Runs on the TaskRunner queue named "player" and only checks that the URL answers;
     * MediaPlayer does its own loading.
     */
    private class PrepareTask extends BackgroundTask {

        /**
         * Built on first run with a 3 s connect timeout and 2 s read and write timeouts; each
         * prepareAsync creates a new task and so a new client.
         */
        private OkHttpClient httpClient;

        /**
         * Nothing is reported once the task has been cancelled; otherwise the error goes through
         * listener.onError, reaching notifyOnError with what -1000 and extra -1.
         */
        @Override
        protected void onFailure() {
            super.onFailure();
            if (isCancelled()) {
                return;
            }
            listener.onError(mediaPlayer, -1000, -1);
        }

        @Override
        protected void doInBackground() {
            if (httpClient == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(3, TimeUnit.SECONDS);
                builder.readTimeout(2, TimeUnit.SECONDS);
                builder.writeTimeout(2, TimeUnit.SECONDS);
                httpClient = builder.build();
            }
            // With no URL stored, the task fails at once.
            if (TextUtils.isEmpty(dataSourceUrl)) {
                onFailure();
                return;
            }

            // Only URLs beginning with http are probed; any other path, such as a local file, ends
            // the task with no error.
            if (dataSourceUrl.startsWith("http") || dataSourceUrl.startsWith("https")) {
                Request.Builder builder;
                try {
                    // Request.Builder.url throws IllegalArgumentException for a URL it cannot
                    // parse, which counts as failure.
                    builder = new Request.Builder()
                            .url(dataSourceUrl)
                            .cacheControl(CacheControl.FORCE_NETWORK);
                } catch (IllegalArgumentException e) {
                    onFailure();
                    return;
                }

                // Caller headers replace the three defaults entirely; they are not merged.
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        builder.addHeader(entry.getKey(), entry.getValue());
                    }
                } else {
                    builder.addHeader("Connection", "keep-alive");
                    builder.addHeader("User-Agent", System.getProperty("http.agent"));
                    builder.addHeader("Accept", "*/*");
                }
                // Identity encoding is always requested, so the probe asks for an uncompressed
                // body.
                builder.addHeader("Accept-Encoding", "identity");
                if (startOffset > 0) {
                    // With startOffset 1000 the header value is "bytes= 0-1000".
                    builder.addHeader("Range", "bytes= 0-" + startOffset);
                }
                Request request = builder.build();
                try {
                    // The response is closed at once because only its status is used: a status
                    // outside 200–299, a network error or a timeout each count as failure.
                    Response response = httpClient.newCall(request).execute();
                    response.close();
                    if (!response.isSuccessful()) {
                        onFailure();
                    }
                } catch (IOException e) {
                    onFailure();
                }
            }

        }
    }

    /**
     * Passes every call unchanged to the wrapped DataSource2, so MediaPlayer reads the source
     * through it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static class DataSourceAdapter extends MediaDataSource {

        private final DataSource2 source;

        public DataSourceAdapter(DataSource2 source) {
            this.source = source;
        }

        @Override
        public void close() throws IOException {
            this.source.close();
        }

        @Override
        public long getSize() throws IOException {
            return this.source.getSize();
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            return this.source.readAt(position, buffer, offset, size);
        }
    }

    /*
     * Weak listener class for MediaPlayer events
     */
    private class WeakListener implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

        /**
         * Each callback first checks this reference and drops the event once the player has been
         * collected.
         */
        public final WeakReference<SystemPlayer> owner;

        public WeakListener(SystemPlayer owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer player, int percent) {
            SystemPlayer p = owner.get();
            if (p == null) {
                return;
            }
            notifyOnBufferingUpdate(percent);
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            SystemPlayer p = owner.get();
            if (p == null) {
                return;
            }
            notifyOnCompletion();
        }

        /**
         * The result of notifyOnError goes back to MediaPlayer; it is false when the owner is
         * gone.
         */
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            SystemPlayer p = owner.get();
            //  If we return true, onCompletion will not be called
            return p != null && notifyOnError(what, extra);
        }

        /**
         * Returns false without notifying when the owner is gone.
         */
        @Override
        public boolean onInfo(MediaPlayer player, int what, int extra) {
            SystemPlayer p = owner.get();
            return p != null && notifyOnInfo(what, extra);
        }

        /**
         * Cancelling the probe here stops a slow probe failure from being reported after
         * preparation has already succeeded.
         */
        @Override
        public void onPrepared(MediaPlayer player) {
            SystemPlayer p = owner.get();
            if (p == null) {
                return;
            }
            if (prepareTask != null) {
                TaskRunner.cancel(prepareTask);
            }

            notifyOnPrepared();
        }

        @Override
        public void onSeekComplete(MediaPlayer player) {
            SystemPlayer p = owner.get();
            if (p == null) {
                return;
            }
            notifyOnSeekComplete();
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
            SystemPlayer p = owner.get();
            if (p == null) {
                return;
            }
            // The native callback gives no sample aspect ratio, so 1:1 is passed, consistent with
            // getVideoSarNum and getVideoSarDen.
            notifyOnVideoSizeChanged(width, height, 1, 1);
        }
    }
}
