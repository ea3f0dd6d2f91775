/*
 * Drives episode-by-episode audio playback behind a media session. Session commands arrive through
 * the inner callback, which picks the episode from a local download or by loading its data,
 * passing it through the purchase check and fetching a content URL, then hands that source to the
 * Player. Player events come back through the PlayerListener methods, which publish session state
 * to the PlaybackCallback, seek once to a saved position and move on to the next episode when one
 * finishes. The fields for the current book id, episode index, episode count and extras bundle are
 * shared by both paths, and saveHistory and saveProgress read them. Play-time timers start on
 * play, pause on pause or error, and stop when playback stops or the book changes.
 */
package com.sysato.comic.audio.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.book.fiction.R;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.audio.log.PlayTimeUploader;
import com.sysato.comic.audio.log.SoundEffectPlayer;
import com.sysato.comic.audio.models.ApiSoundFictionContentGetContentResult;
import com.sysato.comic.audio.models.AudioBundleHelper;
import com.sysato.comic.db.audio.history.AudioBookHistory;
import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.logics.CloudHistorySync;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.MissionReporter;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;
import analytics.LogDispatcher;
import app.comic.purchase.EpisodePurchase;
import app.cache.EpisodeCache;
import app.buy.event.BuyEpisodeInfoEvent;
import app.buy.event.ShowContentResult;
import app.buy.listener.ShowContentListener;
import app.download.DownloadHelper;
import app.player.callback.EpisodeListListener;
import app.context.SdkApplication;
import app.util.log.Logger;

import java.util.ArrayList;

/**
 * Registers itself on the Player in the constructor, so every player event for this instance lands
 * in the listener methods at the end of the class.
 */
public class PlaybackController implements Player.PlayerListener{

    /**
     * Receives everything the controller publishes: session state, metadata, extras for the chosen
     * episode, and stop and release notices.
     */
    public interface PlaybackCallback {
        void onPlaybackStateUpdated(PlaybackStateCompat newState);
        void onReleased();
        void onCompletion();
        void onMetadataUpdated(MediaMetadataCompat metadata);
        void onExtrasUpdated(Bundle bundle);
        void onStopped();
    }

    PlaybackCallback mCallback;
    Context mAppContext;
    Player mPlayback;
    SoundEffectPlayer mSoundEffectPlayer;
    /**
     * Extras for the episode being played. It stays null until the first episode is chosen, and
     * while it is null saveHistory writes nothing.
     */
    Bundle mExtraBundle;
    /**
     * Index of the current episode within the book. hasPreviousEpisode treats 1 as the first
     * episode, and hasNextEpisode treats the episode count as the last.
     */
    private int mCurIndex;
    private MediaSessionCallback mMediaSessionCallback;
    private int mEpisodeCount;
    /**
     * Set by the first completion event so that repeated events for the same episode skip ahead
     * only once. resetState clears it.
     */
    private boolean mIsCompletionCalled = false;
    /**
     * Set once the saved position has been sought for the current episode. resetState clears it so
     * the next episode can restore its own position.
     */
    private boolean mIsPositionRestored;
    int mDetailId;
    int mEpisodeId;
    final static String TAG = ComicLog.tagFor(PlaybackController.class);

    /**
     * Stores the player's current position in history through the extras bundle. A cloud sync is
     * requested only when the user holds an access token.
     */
    void saveHistory(){
        long position = mPlayback.getPosition();
        ComicLog.logSilent(TAG, "addAudioBookHistory: position = " + position );
        if(mExtraBundle != null){
            AudioBundleHelper.addAudioBookHistory(mAppContext, mExtraBundle, position);
            if(UserSession.hasAccessToken()){
                CloudHistorySync.requestSync();
            }
        }
    }

    /**
     * The sound effects are loaded here so that the unlock sound is ready when a locked episode is
     * reached.
     */
    public PlaybackController(PlaybackCallback callback, Context context, Player playback) {
        mAppContext = context;
        mCallback = callback;
        mPlayback = playback;
        mMediaSessionCallback = new MediaSessionCallback();
        playback.addListener(this);
        mSoundEffectPlayer = new SoundEffectPlayer();
        mSoundEffectPlayer.loadSounds(context);
    }

    /**
     * The two sets differ only in offering PAUSE while playing and PLAY otherwise.
     */
    private long getPlaybackActions() {
        if (mPlayback.isPlaying()) {
            return PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        } else {
            return PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        }
    }

    /**
     * With a count of 10, index 9 has a next episode and index 10 does not.
     */
    private boolean hasNextEpisode() {
        return mEpisodeCount > mCurIndex;
    }

    private boolean hasPreviousEpisode() {
        return mCurIndex > 1;
    }

    /**
     * Pauses the book timer and the episode timer without stopping them, so playing again resumes
     * them rather than starting them afresh.
     */
    private void pauseTimers() {
        PlayTimeUploader.pauseTiming();
        PlayTimeUploader.pauseEpisodeTiming();
    }

    /**
     * Clears the per-episode flags before the player is reset, so the next episode restores its
     * position and handles completion anew.
     */
    private void resetState() {
        ComicLog.logSilent(TAG, "resetState: ");
        mIsPositionRestored = false;
        mIsCompletionCalled = false;
        mPlayback.reset();
    }

    /**
     * Ends the episode timer and reports the position in whole seconds: for example 125999 ms
     * becomes 125.
     */
    final void saveProgress() {
        long progress = mPlayback.getPosition();
        PlayTimeUploader.stopEpisodeTiming(mDetailId, mEpisodeId, (int)(progress/1000));
    }

    /**
     * Stops the book-level timer for the current book id.
     */
    private void clearPlayState(){
        PlayTimeUploader.stopTiming(mDetailId);
    }

    class MediaSessionCallback extends MediaSessionCompat.Callback {

        private MediaSessionCallback() {}

        /**
         * Publishes a buffering state first, then loads one episode at the given index. Every
         * failure path saves progress and history and then stops with a load error.
         */
        private void requestEpisodes(final int start, final Bundle bundle) {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setActions(getPlaybackActions());
            stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1, SystemClock.elapsedRealtime());
            mCallback.onPlaybackStateUpdated(stateBuilder.build());
            EpisodeCache.loadEpisodeRange(mDetailId, mEpisodeCount, start, 1, new EpisodeListListener() {
                       @Override
                       public void onLoadFailed(int start, int length) {
                           ComicLog.logSilent(TAG, "onLoadFail: start = " + start + " | length = " + length);
                           saveProgress();
                           saveHistory();
                           handleStop(PlaybackErrorCode.ERROR_LOAD_EPISODES);
                           mPlayback.reset();
                       }

                       @Override
                       public void onEpisodesLoaded(final int start, final int length, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                           // An empty result is handled the same way as a failed load.
                           if (episodes.size() > 0) {
                               final ComicDetailEpisodesResult.ComicEpisode episode = episodes.get(0);
                               // Recorded before the purchase check, so saveProgress and error
                               // reports in both outcomes refer to this episode.
                               mEpisodeId = episode.id;
                               ShowContentListener showContentListener = new ShowContentListener() {
                                   @Override
                                   public void onShowContent(ShowContentResult showResult) {
                                       // Types 1 and 2 only show the server's message; playback
                                       // continues either way.
                                       if (showResult.type == 1
                                               || showResult.type == 2) {
                                           Toast.makeText(mAppContext, showResult.message, Toast.LENGTH_LONG).show();
                                       }
                                       // The extras are built from the cached copy of the episode,
                                       // looked up by id.
                                       ComicDetailEpisodesResult.ComicEpisode episodeInCache = EpisodeCache.findEpisodeById(mDetailId, episode.id);
                                       Bundle episodeBundle = AudioBundleHelper.putEpisodeArgs(bundle, episodeInCache);
                                       mExtraBundle = episodeBundle;
                                       mCallback.onExtrasUpdated(episodeBundle);

                                       // Only a successful result with data reaches handlePlay. A
                                       // null response, null data or an unsuccessful result reuses
                                       // onLoadFailed with the same range, which stops playback.
                                       HttpApi.fetchSoundFictionContent(episode.id, new ResultListener() {
                                           @Override
                                           public void onResult(final ResponseData content) {
                                               if (content != null && content.data != null) {
                                                   final ApiSoundFictionContentGetContentResult result = (ApiSoundFictionContentGetContentResult) content.data;
                                                   if (result.isSuccess()) {
                                                       String url = result.content;
                                                       ComicLog.logSilent(TAG, "onDataLoadFinished: source = " + url);
                                                       handlePlay(url);
                                                       MissionReporter.reportInstallMission(SdkApplication.getInstance());
                                                   } else {
                                                       onLoadFailed(start, length);
                                                   }
                                               } else {
                                                   onLoadFailed(start, length);
                                               }
                                           }});
                                   }

                                   @Override
                                   public void onBuyEpisodeInfo(BuyEpisodeInfoEvent event) {
                                       EpisodeCache.findEpisodeById(mDetailId, episode.id);
                                       Bundle episodeBundle = AudioBundleHelper.putEpisodeArgs(bundle, episode);
                                       mExtraBundle = episodeBundle;
                                       mCallback.onExtrasUpdated(episodeBundle);
                                       mSoundEffectPlayer.playUnlockSound();
                                       saveProgress();
                                       saveHistory();
                                       handleStop(PlaybackErrorCode.NEED_PAY);
                                   }
                               };
                               EpisodePurchase.openEpisode(mDetailId, episode, showContentListener);
                           } else {
                               onLoadFailed(start, length);
                           }
                       }
                   }

            );
        }



        /**
         * Progress and history are saved before handleStop, so the position is still read from the
         * player before it is stopped.
         */
        @Override
        public void onStop() {
            super.onStop();
            ComicLog.logSilent(TAG, "onStop: state = " + mPlayback.getState());
            saveProgress();
            clearPlayState();
            saveHistory();
            // With a null code the published state comes from the player rather than being an
            // error, and the saves for SERVICE_DESTROY are skipped because they have just run.
            handleStop(null);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            ComicLog.logSilent(TAG, "onCustomAction: action = " + action);
        }

        /**
         * The timers are paused rather than stopped, so a later onPlay resumes the same session.
         */
        @Override
        public void onPause() {
            ComicLog.logSilent(TAG, "onPause: state = " + mPlayback.getState());
            pauseTimers();
            saveHistory();
            handlePause();
        }

        @Override
        public void onPlay() {
            ComicLog.logSilent(TAG, "onPlay: ");
            // Replays the player's current source; handlePlay ignores an empty source, so this
            // does nothing before any episode has been loaded.
            handlePlay(mPlayback.getCurrentSource());
        }

        @Override
        public void onPlayFromMediaId(String mediaId, final Bundle bundle) {
            final int curIndex = AudioBundleHelper.getCurrentIndex(bundle);
            final int detailId = AudioBundleHelper.getComicId(bundle);
            final boolean forceRefresh = AudioBundleHelper.isForceRefresh(bundle);
            ComicLog.logSilent(TAG, "onPlayFromMediaId: " +
                    "mediaId = " + mediaId + " index = " + curIndex
                    + " mCurIndex = " + mCurIndex
                    + " forceRefresh = " + forceRefresh
                    + " isPlaying = " + mPlayback.isPlaying());
            //forceRefresh为true 需直接执行
            if(!forceRefresh){
                // A request for the episode already selected is ignored unless it forces a
                // refresh, so repeated requests do not restart it.
                if (mCurIndex == curIndex && mDetailId == detailId ) {
                    return;
                }
            }

            // Switching while playing: within the same book only the timers pause, but for another
            // book the book timer is stopped and the player is stopped.
            if (mExtraBundle != null && mPlayback.isPlaying()) {
                saveHistory();
                if(mDetailId == detailId){
                    pauseTimers();
                }else{
                    clearPlayState();
                    handleStop(PlaybackErrorCode.NONE);
                }
            }

            // The old episode's timing must be reported here, before mDetailId and later
            // mEpisodeId are replaced.
            if(mExtraBundle != null && mDetailId == detailId) {
                saveProgress();
            }
            resetState();

            mCurIndex = curIndex;
            mDetailId = detailId;
            mEpisodeCount = AudioBundleHelper.getEpisodeCount(bundle);
            //查询是否有下载
            int downloadStatus = DownloadHelper.getAudioStatus(mDetailId,mCurIndex-1);
            Logger.debug("onPlayFromMediaId mDetailId:"+mDetailId+", mCurIndex:"+mCurIndex+", downloadStatus:"+downloadStatus);
            // 2: the episode has been downloaded
            if(downloadStatus==2){
                DownloadAudioBookInfo audioBookInfo = DownloadHelper.findAudioBookByIndex(mDetailId, mCurIndex);
                Logger.debug("onPlayFromMediaId DownloadAudioBookInfo :"+audioBookInfo);
                // A local file is used only when a download record with a non-empty path exists;
                // otherwise the episode is requested from the server as usual.
                if(audioBookInfo!=null&&!TextUtils.isEmpty(audioBookInfo.filePath)){
                    // Extras come from the download record, and the purchase check and content
                    // fetch are skipped.
                    mExtraBundle = AudioBundleHelper.episodeArgsFromDownload(bundle, audioBookInfo);
                    mCallback.onExtrasUpdated(mExtraBundle);
                    handlePlay(audioBookInfo.filePath);
                }else{
                    requestEpisodes(mCurIndex, bundle);
                }

            }else{
                requestEpisodes(mCurIndex, bundle);
            }
        }

        @Override
        public void onSeekTo(long pos) {
            ComicLog.logSilent(TAG, "onSeekTo: pos = " + pos);
            mPlayback.seekTo(pos);
        }

        /**
         * Writes the next index into the current extras and replays through onPlayFromMediaId;
         * that method only logs the media id. For example, index 3 of 5 becomes 4.
         */
        @Override
        public void onSkipToNext() {
            ComicLog.logSilent(TAG, "onSkipToNext: ");
            if (hasNextEpisode()) {
                int nextIndex = mCurIndex + 1;
                // forceRefresh is cleared so a value left in the bundle from an earlier request is
                // not carried into this one; the index differs anyway, so the request is not
                // skipped.
                AudioBundleHelper.putForceRefresh(mExtraBundle, false);
                AudioBundleHelper.putCurrentIndex(nextIndex, mExtraBundle);
                mMediaSessionCallback.onPlayFromMediaId("TEMP_MEDIA_ID", mExtraBundle);
            } else {
                Toast.makeText(mAppContext, R.string.no_next, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Mirrors onSkipToNext: index 4 becomes 3, and index 1 shows a toast instead.
         */
        @Override
        public void onSkipToPrevious() {
            ComicLog.logSilent(TAG, "onSkipToPrevious: ");
            if (hasPreviousEpisode()) {
                int preIndex = mCurIndex - 1;
                AudioBundleHelper.putForceRefresh(mExtraBundle, false);
                AudioBundleHelper.putCurrentIndex(preIndex, mExtraBundle);
                mMediaSessionCallback.onPlayFromMediaId("TEMP_MEDIA_ID", mExtraBundle);
            } else {
                Toast.makeText(mAppContext, R.string.no_pre, Toast.LENGTH_SHORT).show();
            }
        }

    }

    public MediaSessionCompat.Callback getSessionCallback() {
        return mMediaSessionCallback;
    }

    /**
     * Pauses only while playing, so calling it on an idle or stopped player has no effect.
     */
    public void handlePause(){
        ComicLog.logSilent(TAG, "handlePauseRequest: mState = " + mPlayback.getState()
        + " | isPlaying = " + mPlayback.isPlaying());
        if (mPlayback.isPlaying()) {
            mPlayback.pause();
        }
    }

    /**
     * An empty source is ignored. The timers are started only if they are not already running, so
     * resuming continues the current counts.
     */
    public void handlePlay(String url){
        ComicLog.logSilent(TAG, "handlePlayRequest: mState=" + mPlayback.getState());
        if (!TextUtils.isEmpty(url)) {
            mCallback.onReleased();
            mPlayback.play(url);
            if(!PlayTimeUploader.isTiming()) {
                PlayTimeUploader.startTiming();
            }

            if(!PlayTimeUploader.isEpisodeTiming()){
                PlayTimeUploader.startEpisodeTiming();
            }
        }
    }

    /**
     * Only SERVICE_DESTROY saves progress, timing and history here. Other callers save before
     * calling, and the codes are compared by their numeric code.
     */
    public void handleStop(PlaybackErrorCode errorCode) {
        if (errorCode != null) {
            if (PlaybackErrorCode.SERVICE_DESTROY.getCode() == errorCode.getCode()) {
                saveProgress();
                clearPlayState();
                saveHistory();
            }
        }
        ComicLog.logSilent(TAG, "handleStopRequest: mState = " + mPlayback.getState()
                + " error = " + errorCode);
        mPlayback.stop(true);
        mCallback.onStopped();
        // A non-null code makes updatePlaybackState publish STATE_ERROR, so NONE, NEED_PAY and
        // NO_NEXT stops are reported as errors with their message.
        updatePlaybackState(errorCode);
        MissionReporter.reportStartupMission(SdkApplication.getInstance());
    }

    public void release() {
        mSoundEffectPlayer.release();
    }

    /**
     * Update the current media player state, optionally showing an error message.
     *
     * @param error if not null, error message to present to the user.
     */
    public void updatePlaybackState(PlaybackErrorCode error) {
        ComicLog.logSilent(TAG, "updatePlaybackState: mState = " + mPlayback.getState());
        // The position stays unknown unless the player reports it is connected.
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        if (mPlayback != null && mPlayback.isConnected()) {
            position = mPlayback.getPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getPlaybackActions());

        int state = mPlayback.getState();

        //noinspection ResourceType
        if (error != null) {
            state = PlaybackStateCompat.STATE_ERROR;
            PlayTimeUploader.pauseTiming();
            PlayTimeUploader.pauseEpisodeTiming();
            stateBuilder.setErrorMessage(error.getCode(), error.getMessage());
        }
        stateBuilder.setState(state, position, 1, SystemClock.elapsedRealtime());

        mCallback.onPlaybackStateUpdated(stateBuilder.build());
        // onCompletion is signalled to the callback for both playing and paused states, not only
        // when an episode ends.
        if(state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            mCallback.onCompletion();
        }
    }

    /**
     * Playback errors are published as ERROR_PLAYING and reported with the current book and
     * episode ids.
     */
    @Override
    public void onError(String info) {
        ComicLog.logSilent(TAG, "onError: " + info);
        updatePlaybackState(PlaybackErrorCode.ERROR_PLAYING);
        LogDispatcher.reportReadPlayError(mAppContext, mDetailId, mEpisodeId, info);
    }

    @Override
    public void onPlayingMediaUpdated(MediaMetadataCompat metadata) {
        mCallback.onMetadataUpdated(metadata);
    }

    /**
     * The first completion moves to the next episode through the skip path, which runs resetState.
     * At the last episode it shows a toast, saves everything and stops with NO_NEXT.
     */
    @Override
    public void onCompletion() {
        ComicLog.logSilent(TAG, "onCompletion: isCompletionCalled = " + mIsCompletionCalled);
        if(mIsCompletionCalled) return;
        mIsCompletionCalled = true;
        if (hasNextEpisode()) {
            getSessionCallback().onSkipToNext();
        } else {
            Toast.makeText(mAppContext, R.string.no_next, Toast.LENGTH_SHORT).show();
            saveProgress();
            clearPlayState();
            saveHistory();
            handleStop(PlaybackErrorCode.NO_NEXT);
        }
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        ComicLog.logSilent(TAG, "onPlaybackStatusChanged: state = " + state);
        // An error status is published as ERROR_PLAYING; any other status publishes the player's
        // own state.
        if (state == PlaybackStateCompat.STATE_ERROR) {
            updatePlaybackState(PlaybackErrorCode.ERROR_PLAYING);
        } else {
            updatePlaybackState(null);
        }
        // The first PLAYING status after a reset seeks to the saved position, but only when the
        // history record matches both this book and this index. The flag is set only on a match,
        // so a mismatching record is checked again on later PLAYING events. A saved position of 0
        // causes no seek.
        if (state == PlaybackStateCompat.STATE_PLAYING && !mIsPositionRestored) {
            int id = AudioBundleHelper.getComicId(mExtraBundle);
            AudioBookHistory audioBookHistory = HistoryDao.getRecord(id);
            if (audioBookHistory != null) {
                ComicLog.logSilent(TAG, "onPlaybackStatusChanged: audioBookHistory.episode_index = "
                        + audioBookHistory.episodeIndex + " | mCurIndex = " + mCurIndex);
                if (audioBookHistory.episodeIndex == mCurIndex && audioBookHistory.bookId == id) {
                    mIsPositionRestored = true;
                    long position = audioBookHistory.position;
                    if (position > 0) {
                        mPlayback.seekTo(position);
                    }
                }
            }
        }
    }
}
