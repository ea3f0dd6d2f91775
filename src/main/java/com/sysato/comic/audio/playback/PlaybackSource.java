package com.sysato.comic.audio.playback;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bravovio.web.HostTable;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.audio.models.AudioBundleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Player on the platform MediaPlayer. A new source is prepared asynchronously (STATE_BUFFERING)
 * and starts once prepared; every state change is passed to the listeners. Web addresses go through
 * the web layer's host setting (HostTable.rewrite).
 */
public class PlaybackSource implements Player, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = ComicLog.tagFor(PlaybackSource.class);

    private final Context context;
    private final List<PlayerListener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private String currentSource;
    private boolean prepared;
    private int state = PlaybackStateCompat.STATE_NONE;

    public PlaybackSource(Context context) {
        this.context = context.getApplicationContext();
    }

    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
        return mediaPlayer;
    }

    private void setState(int newState) {
        state = newState;
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onPlaybackStatusChanged(newState);
        }
    }

    @Override
    public long getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        currentSource = null;
        state = PlaybackStateCompat.STATE_NONE;
    }

    @Override
    public void play(String url) {
        if (url == null) {
            return;
        }
        if (url.equals(currentSource) && mediaPlayer != null) {
            // The same source resumes where it is; one still preparing starts when prepared.
            if (prepared && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            }
            return;
        }
        MediaPlayer player = getMediaPlayer();
        player.reset();
        prepared = false;
        currentSource = url;
        try {
            // the web layer's host setting applies to the audio address too
            player.setDataSource(HostTable.rewrite(url));
            player.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (Exception e) {
            ComicLog.logSilent(TAG, "play: " + e);
            currentSource = null;
            setState(PlaybackStateCompat.STATE_ERROR);
            for (PlayerListener listener : new ArrayList<>(listeners)) {
                listener.onError(String.valueOf(e.getMessage()));
            }
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void stop(boolean releasePlayer) {
        if (mediaPlayer != null) {
            if (prepared) {
                mediaPlayer.stop();
            } else {
                mediaPlayer.reset();
            }
            if (releasePlayer) {
                mediaPlayer.release();
                mediaPlayer = null;
                currentSource = null;
            }
        }
        prepared = false;
        currentSource = null;
        state = PlaybackStateCompat.STATE_STOPPED;
    }

    @Override
    public void seekTo(long position) {
        if (prepared) {
            mediaPlayer.seekTo((int) position);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isConnected() {
        return prepared;
    }

    @Override
    public String getCurrentSource() {
        return currentSource;
    }

    @Override
    public void addListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onPlayingMediaUpdated(AudioBundleHelper.buildMediaMetadata(mp.getDuration()));
        }
        mp.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(PlaybackStateCompat.STATE_PAUSED);
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        currentSource = null;
        setState(PlaybackStateCompat.STATE_ERROR);
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onError("what=" + what + " extra=" + extra);
        }
        return true;
    }
}
