/*
 * Loads one unlock-tip clip into a SoundPool that plays on the voice-call stream with at most two
 * streams at once. It plays the clip once at full volume on request.
 */
package com.sysato.comic.audio.log;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.book.fiction.R;

public class SoundEffectPlayer {

    private SoundPool soundPool;
    private SparseIntArray soundIds;

    public static final int LOCK_PLAY_ID = 1;

    public SoundEffectPlayer() {
        soundPool = new SoundPool(2, AudioManager.STREAM_VOICE_CALL, 5);
        soundIds = new SparseIntArray();
    }

    public void loadSounds(Context context) {
        if (soundIds == null) {
            soundIds = new SparseIntArray();
        }
        // SoundPool loads asynchronously, so loadSounds must run before playUnlockSound, and the
        // clip may not be ready on the very next call.
        soundIds.put(LOCK_PLAY_ID, soundPool.load(context, R.raw.unlocktips, 1));
    }

    public void playUnlockSound() {
        if (soundPool != null && soundIds != null) {
            int soundId = soundIds.get(LOCK_PLAY_ID);
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    public void release() {
        if (soundPool != null && soundIds != null) {
            soundPool.stop(soundIds.get(LOCK_PLAY_ID));
            soundPool.release();
        }
    }
}
