/*
 * Runs audio playback as a media browser service: onCreate builds a MediaSessionCompat, connects a
 * PlaybackController's session callback to it, publishes the session token and then creates the
 * MediaNotificationReceiver. The controller reports back through the PlaybackCallback methods,
 * which copy extras, metadata and playback state onto the session and switch the session's active
 * flag and the notification on or off. The browse tree is a single root with no children.
 * onDestroy stops and releases the controller, then the notification receiver, then the session.
 */
package com.sysato.comic.audio;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.audio.notification.MediaNotificationReceiver;
import com.sysato.comic.audio.playback.PlaybackController;
import com.sysato.comic.audio.playback.PlaybackErrorCode;
import com.sysato.comic.audio.playback.PlaybackSource;

import java.util.ArrayList;
import java.util.List;

public class MusicService extends MediaBrowserServiceCompat implements
    PlaybackController.PlaybackCallback {

  private static final String TAG = ComicLog.tagFor(MusicService.class);

  private MediaSessionCompat mediaSession;
  private PlaybackController playbackController;
  /**
   * Created at the end of onCreate, after the session token is set, because its constructor reads
   * that token from this service to build a media controller.
   */
  private MediaNotificationReceiver notificationReceiver;

  /**
   * Only used to publish the initial state in onCreate; later states arrive from the controller
   * through onPlaybackStateUpdated.
   */
  private PlaybackStateCompat.Builder stateBuilder;

  @Override
  public void onExtrasUpdated(Bundle extras) {
    mediaSession.setExtras(extras);
  }

  @Override
  public void onMetadataUpdated(MediaMetadataCompat metadata) {
    mediaSession.setMetadata(metadata);
  }

  @Override
  public void onCompletion() {
    ComicLog.logSilent(TAG, "onNotificationRequired: ");
    // Starts the media notification, which also puts the service in the foreground; once it is
    // showing, further calls do nothing.
    notificationReceiver.startNotification();
  }

  @Override
  public void onStopped() {
    ComicLog.logSilent(TAG, "onPlaybackStop: ");
    // The session is deactivated before the notification is removed; stopNotification also takes
    // the service out of the foreground.
    mediaSession.setActive(false);
    notificationReceiver.stopNotification();
  }

  @Override
  public void onPlaybackStateUpdated(PlaybackStateCompat newState) {
    mediaSession.setPlaybackState(newState);
  }

  @Override
  public void onReleased() {
    ComicLog.logSilent(TAG, "onPlaybackStart: ");
    mediaSession.setActive(true);
    // Starting the service by intent keeps it running independently of bound browser clients; from
    // API 26 the system then expects startForeground within a short time, which in this code is
    // called in MediaNotificationReceiver.startNotification.
    ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), MusicService.class));
  }

  @Nullable
  @Override
  public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
      @Nullable Bundle rootHints) {
    ComicLog.logSilent(TAG, "onGetRoot: clientPackageName = " + clientPackageName);
    // Every client gets the same root, whatever its package or uid, with null extras.
    return new BrowserRoot("media_root_id", null);
  }

  @Override
  public void onLoadChildren(@NonNull String parentId,
      @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
    ComicLog.logSilent(TAG, "onLoadChildren: parentId = " + parentId);
    // Any parentId yields an empty list, so clients can connect but find no items to browse.
    List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
    result.sendResult(mediaItems);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ComicLog.logSilent(TAG, "onCreate: ");

    // The MediaSessionCompat is the primary way of communicating with a
    // MediaControllerCompat
    mediaSession = new MediaSessionCompat(this, MusicService.class.getSimpleName());

    stateBuilder = new PlaybackStateCompat.Builder();
    // Until the controller reports a real state, the session advertises only play and play/pause.
    stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE);
    mediaSession.setPlaybackState(stateBuilder.build());

    PlaybackSource source = new PlaybackSource(this);
    playbackController = new PlaybackController(this, this, source);
    // Transport controls sent to the session, including those from the notification's own media
    // controller, reach the PlaybackController through this callback.
    mediaSession.setCallback(playbackController.getSessionCallback());

    // MediaNotificationReceiver finds the session through getSessionToken, so this must happen
    // before that receiver is created below.
    setSessionToken(mediaSession.getSessionToken());
    // Handles media buttons and transport controls
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
        | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

    playbackController.updatePlaybackState(null);
    try {
      notificationReceiver = new MediaNotificationReceiver(this);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    ComicLog.logSilent(TAG, "onDestroy: ");
    // Playback is stopped with a service-destroy code and released first, then the notification is
    // removed and the receiver's sound player freed; the session goes last because the receiver's
    // media controller was built from its token.
    playbackController.handleStop(PlaybackErrorCode.SERVICE_DESTROY);
    playbackController.release();
    notificationReceiver.stopNotification();
    notificationReceiver.destroy();
    mediaSession.release();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    ComicLog.logSilent(TAG, "onTaskRemoved: ");
    // Swiping the app out of recents asks the service to stop; once no clients are bound,
    // onDestroy runs the cleanup.
    stopSelf();
  }
}
