package com.sysato.comic.audio.playback;

import android.support.v4.media.MediaMetadataCompat;

/**
 * The audio player PlaybackController drives. States are PlaybackStateCompat.STATE_* values and
 * positions are milliseconds.
 */
public interface Player {

    interface PlayerListener {
        void onError(String info);

        /** The source is prepared; the metadata carries its duration. */
        void onPlayingMediaUpdated(MediaMetadataCompat metadata);

        /** The source played to its end. */
        void onCompletion();

        void onPlaybackStatusChanged(int state);
    }

    long getPosition();

    boolean isPlaying();

    /** Drops the current source; getState() is STATE_NONE afterwards. */
    void reset();

    /** Starts url (a web address or a local file path), or resumes it when it is the current one. */
    void play(String url);

    void pause();

    void stop(boolean releasePlayer);

    void seekTo(long position);

    int getState();

    /** True while a source is prepared, so that its position means something. */
    boolean isConnected();

    String getCurrentSource();

    void addListener(PlayerListener listener);
}
