/*
 * Keeps a media-style playback notification in step with the music service's session and turns
 * taps on its buttons into transport controls. The constructor builds a MediaControllerCompat from
 * the service's session token, along with broadcast PendingIntents for each button.
 * startNotification reads the current state and extras, posts the notification in the foreground,
 * registers the controller callback and registers itself for the button actions. While started,
 * controllerCallback rebuilds the notification on each extras or state change and removes it on a
 * none, stopped or no-next state. onReceive maps each action to a transport control, and
 * stopNotification reverses what startNotification set up.
 */
package com.sysato.comic.audio.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import app.context.SdkApplication;
import app.image.ImageLoader;

import com.book.fiction.R;
import com.sysato.comic.activity.AudioBookActivity;
import com.sysato.comic.audio.MusicService;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.audio.log.SoundEffectPlayer;
import com.sysato.comic.audio.log.ThemeColorUtil;
import com.sysato.comic.audio.models.AudioBundleHelper;
import com.sysato.comic.audio.playback.PlaybackErrorCode;
import com.sysato.comic.models.ComicDetailEpisodesResult;

public class MediaNotificationReceiver extends BroadcastReceiver {

  private static final String TAG = ComicLog.tagFor(MediaNotificationReceiver.class);

  private final MusicService service;

  private final NotificationManager notificationManager;
  /**
   * Token the current mediaController was built from; updateMediaController compares it with the
   * service's token to detect a replaced session.
   */
  private MediaSessionCompat.Token sessionToken;
  private MediaControllerCompat mediaController;
  private MediaControllerCompat.TransportControls transportControls;
  /**
   * Last playback state and extras seen; createNotification returns null until both are set.
   */
  private PlaybackStateCompat playbackState;
  private Bundle metadata;

  private final int accentColor;

  private final PendingIntent pauseIntent;
  private final PendingIntent playIntent;
  private final PendingIntent previousIntent;
  private final PendingIntent nextIntent;
  private final PendingIntent stopIntent;
  /**
   * True between a successful startNotification and stopNotification; it gates callback
   * registration, the foreground state and whether late artwork gets posted.
   */
  private boolean started = false;

  private SoundEffectPlayer soundEffectPlayer;

  /**
   * Builder of the most recent notification; an artwork load that finishes for any older builder
   * is dropped by comparing against this.
   */
  private NotificationCompat.Builder currentBuilder;

  private final MediaControllerCompat.Callback controllerCallback =
      new MediaControllerCompat.Callback() {
        @Override
        public void onExtrasChanged(Bundle extras) {

          ComicLog.logSilent(TAG, "onExtrasChanged: ");
          metadata = extras;
          Notification notification = createNotification();
          if (notification != null) {
            // Id 412 is shared by startForeground and every notify and cancel call here, so each
            // post replaces the single foreground notification.
            notificationManager.notify(412, notification);
          }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
          playbackState = state;
          ComicLog.logSilent(TAG, "onPlaybackStateChanged: ", state);
          // A NO_NEXT error code ends the notification even when the state itself is not none or
          // stopped.
          if (state.getState() == PlaybackStateCompat.STATE_NONE
              || state.getState() == PlaybackStateCompat.STATE_STOPPED
              || state.getErrorCode() == PlaybackErrorCode.NO_NEXT.getCode()) {
            stopNotification();
          } else {
            Notification notification = createNotification();
            if (notification != null) {
              notificationManager.notify(412, notification);
            }
          }
        }


        @Override
        public void onSessionDestroyed() {
          ComicLog.logSilent(TAG, "Session was destroyed, resetting to the new session token");

          try {
            // Rebinds to whatever token the service now holds; the old callback is unregistered
            // first and the new one registered only while started.
            updateMediaController();
          } catch (RemoteException e) {
            ComicLog.logErrorWithThrowable(TAG, e, "could not connect media controller");
          }
        }
      };

  public MediaNotificationReceiver(MusicService service) throws RemoteException {
    this.service = service;

    updateMediaController();
    accentColor =
        ThemeColorUtil.getThemeColor(service, R.attr.colorPrimary, Color.DKGRAY);
    notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    String pkg = service.getPackageName();


    // All five share request code 100 but differ in action, so the system keeps them as separate
    // PendingIntents. FLAG_CANCEL_CURRENT replaces any left by an earlier instance.
    // From API 31 a PendingIntent has to say whether it is mutable; these never change.
    final int flags =  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    pauseIntent =
        PendingIntent.getBroadcast(
            service,
            100,
            new Intent("com.book.fiction.pause").setPackage(pkg),
            flags);
    playIntent =
        PendingIntent.getBroadcast(
            service,
            100,
            new Intent("com.book.fiction.play").setPackage(pkg),
            flags);
    previousIntent =
        PendingIntent.getBroadcast(
            service,
            100,
            new Intent("com.book.fiction.prev").setPackage(pkg),
            flags);
    nextIntent =
        PendingIntent.getBroadcast(
            service,
            100,
            new Intent("com.book.fiction.next").setPackage(pkg),
            flags);
    stopIntent =
        PendingIntent.getBroadcast(
            service,
            100,
            new Intent("com.book.fiction.stop").setPackage(pkg),
            flags);

    // Cancel all notifications to handle the case where the Service was killed
    // and restarted by the system.
    if (null != notificationManager) {
      notificationManager.cancelAll();
    }

    soundEffectPlayer = new SoundEffectPlayer();
    // Loaded with the application instance; used in onReceive to play the unlock sound.
    soundEffectPlayer.loadSounds(SdkApplication.getInstance());
  }

  /**
   * Adds the previous, play/pause and next actions that the playback state allows. Returns the
   * index of the play/pause action.
   */
  private int addPlayPauseAction(NotificationCompat.Builder builder) {
    ComicLog.logSilent(TAG, "updatePlayPauseAction");
    long actions = playbackState.getActions();
    int compactIndex = 0;
    String label;
    int icon;
    PendingIntent intent;
    if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
      builder.addAction(
          com.book.fiction.R.drawable.ic_skip_previous_white_24dp,
          service.getString(com.book.fiction.R.string.label_previous),
          previousIntent);
      // The returned index counts only the optional previous button, so play/pause sits at 0 or 1;
      // for example, actions that include skip-to-previous give index 1, which createNotification
      // shows in the compact view.
      compactIndex++;
    }
    // Any state other than playing, such as paused, buffering or error, shows the play button.
    if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
      label = service.getString(com.book.fiction.R.string.label_pause);
      icon = com.book.fiction.R.drawable.uamp_ic_pause_white_24dp;
      intent = pauseIntent;
    } else {
      label = service.getString(com.book.fiction.R.string.label_play);
      icon = com.book.fiction.R.drawable.uamp_ic_play_arrow_white_24dp;
      intent = playIntent;
    }
    builder.addAction(new NotificationCompat.Action(icon, label, intent));
    if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
      builder.addAction(
          com.book.fiction.R.drawable.ic_skip_next_white_24dp, service.getString(com.book.fiction.R.string.label_next), nextIntent);
    }
    return compactIndex;
  }



  private PendingIntent createContentIntent(Bundle metadata) {
    Intent openUI = new Intent(service, AudioBookActivity.class);
    Bundle bundle = metadata;
    // Writes the comic id and episode index under fixed keys into the same Bundle object as
    // metadata, since bundle is not a copy.
    bundle.putInt("cartoon_id", AudioBundleHelper.getComicId(metadata));
    bundle.putInt("episode_index", AudioBundleHelper.getCurrentIndex(metadata));
    openUI.putExtras(bundle);

    // Request code 100 with FLAG_CANCEL_CURRENT means each new notification cancels the previous
    // content PendingIntent, so an older notification's tap no longer carries stale extras.
    return PendingIntent.getActivity(
        service, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

  }

  private Notification createNotification() {
    ComicLog.logSilent(TAG, "createNotification: mMetadata = " + metadata);

    // A null return means nothing is posted: callers check for it and skip notify or
    // startForeground.
    if (null == playbackState || null == metadata) {
      return null;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Notification channels exist only from API 26; below that the channel id given to the
      // builder has no effect.
      createNotificationChannel();
    }
    NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(service, "com.book.fiction.MUSIC_CHANNEL_ID");
    // Recording the builder here marks any earlier builder's pending artwork load as stale.
    currentBuilder = notificationBuilder;
    int playPauseButtonPosition = addPlayPauseAction(notificationBuilder);
    ComicDetailEpisodesResult.ComicEpisode episode = AudioBundleHelper.getEpisode(metadata);
    ComicLog.logSilent(TAG, "createNotification: episode = " + episode);

    // Without an episode no notification is built, and the actions already added to this builder
    // are discarded with it.
    if (null == episode) {
      return null;
    }

    androidx.media.app.NotificationCompat.MediaStyle style =
        new androidx.media.app.NotificationCompat.MediaStyle();
    style.setShowActionsInCompactView(playPauseButtonPosition);
    // Both the cancel button and swiping the notification away send stopIntent, which onReceive
    // turns into a playback stop plus stopNotification.
    style.setShowCancelButton(true);
    style.setCancelButtonIntent(stopIntent);

    style.setMediaSession(sessionToken);

    notificationBuilder.setStyle(style);
    notificationBuilder.setDeleteIntent(stopIntent);

    notificationBuilder.setColor(accentColor);
    notificationBuilder.setSmallIcon(com.book.fiction.R.drawable.ic_firebase_notification);
    notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    // Rebuilds after state changes re-post under the same id; only the first post makes a sound or
    // vibrates.
    notificationBuilder.setOnlyAlertOnce(true);

    notificationBuilder.setContentIntent(createContentIntent(metadata));

    notificationBuilder.setContentTitle(AudioBundleHelper.getComicName(metadata));
    notificationBuilder.setContentText(episode.title);

    // Marks the notification ongoing only while playing, so a paused one can be swiped away. While
    // not started, which includes the call from startNotification before started is set, it calls
    // stopForeground instead.
    updateNotificationPlaybackState(notificationBuilder);
    String artUrl = AudioBundleHelper.getPosterUrl(metadata);
    if (!TextUtils.isEmpty(artUrl)) {
      // Artwork loads asynchronously: the notification returned now has no large icon, and a
      // second notify follows when the bitmap arrives.
      loadArtAndNotify(artUrl, notificationBuilder);
    }


    return notificationBuilder.build();
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private void createNotificationChannel() {

    // An existing channel is left untouched, so changing the name, description or importance here
    // does not reach devices that already have it.
    if (null != notificationManager.getNotificationChannel("com.book.fiction.MUSIC_CHANNEL_ID")) {
      // The user has already created the notification channel, we don't overwrite their
      // preferences.
      return;
    }

    // Create the notification channel
    NotificationChannel notificationChannel =
        new NotificationChannel(
            "com.book.fiction.MUSIC_CHANNEL_ID",
            service.getString(com.book.fiction.R.string.notification_channel),
            NotificationManager.IMPORTANCE_LOW
        );

    notificationChannel.setDescription(
        service.getString(com.book.fiction.R.string.notification_channel_description));
    notificationManager.createNotificationChannel(notificationChannel);
  }

  private void loadArtAndNotify(String artUrl, NotificationCompat.Builder builder) {

    ImageLoader.loadAsync(
        artUrl,
        new ImageLoader.ImageCallback() {
          @Override
          public void onLoaded(String key, Bitmap bitmap) {
            ComicLog.logSilent(TAG, "fetchBitmapFromURLAsync: set bitmap to ", artUrl);
            // The icon is set on the builder either way, but the builder is only posted if it is
            // still current.
            builder.setLargeIcon(bitmap);
            // Skips the post if the notification was stopped or a newer builder replaced this one,
            // so late art cannot bring back a removed notification or overwrite newer text.
            if (!started || builder != currentBuilder) {
              return;
            }

            notificationManager.notify(
                412,
                builder.build());
          }
        });
  }

  private void updateNotificationPlaybackState(NotificationCompat.Builder builder) {
    ComicLog.logSilent(
        TAG, "updateNotificationPlaybackState. mPlaybackState=" + playbackState);
    if (null != playbackState && started) {
      builder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    } else {
      ComicLog.logSilent(TAG, "updateNotificationPlaybackState. cancelling notification!");

      service.stopForeground(true);
    }
  }

  private void updateMediaController() throws RemoteException {
    MediaSessionCompat.Token freshToken = service.getSessionToken();
    // Rebinds only when a token appeared or changed; an unchanged token, or null both times, keeps
    // the existing controller and its callback.
    if (sessionToken == null && freshToken != null || sessionToken != null && !sessionToken
        .equals(freshToken)) {
      if (mediaController != null) {
        mediaController.unregisterCallback(controllerCallback);
      }

      sessionToken = freshToken;
      if (freshToken != null) {
        mediaController = new MediaControllerCompat(service, sessionToken);
        transportControls = mediaController.getTransportControls();
        // While not started the callback stays unregistered; startNotification registers it later.
        if (started) {
          mediaController.registerCallback(controllerCallback);
        }
      }
    }
  }

  public void destroy() {
    // Only frees the sound player; the notification must be stopped separately, which
    // MusicService.onDestroy does just before calling this.
    soundEffectPlayer.release();
  }

  /**
   * Posts the notification and starts tracking the session to keep it
   * updated.
   */
  public void startNotification() {
    ComicLog.logSilent(TAG, "startNotification: mStarted = " + started);
    if (!started) {
      // State and extras are read directly here because the callback that would deliver them is
      // not yet registered.
      playbackState = mediaController.getPlaybackState();
      metadata = mediaController.getExtras();
      Notification notification = createNotification();
      ComicLog.logSilent(TAG, "startNotification: notification = " + notification);
      if (null != notification) {
        // Callback and receiver are registered only if a notification could be built; otherwise
        // started stays false and a later call tries again.
        mediaController.registerCallback(controllerCallback);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.book.fiction.next");
        filter.addAction("com.book.fiction.pause");
        filter.addAction("com.book.fiction.play");
        filter.addAction("com.book.fiction.prev");
        // stop_cast is accepted by the filter but has no case in onReceive, so it ends up at the
        // unknown-action warning.
        filter.addAction("com.book.fiction.stop_cast");
        filter.addAction("com.book.fiction.stop");

        // From API 33 a receiver registered at run time has to say whether other apps may send
        // to it; only the notification's own PendingIntents (sent as this app) do.
        if (Build.VERSION.SDK_INT >= 33) {
          service.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          service.registerReceiver(this, filter);
        }

        // Runs after registration, so taps on the just-posted notification already reach
        // onReceive.
        service.startForeground(412, notification);
        ComicLog.logSilent(TAG, "startNotification: startForeground");
        started = true;
      }
    }
  }

  public void stopNotification() {
    if (started) {
      // Cleared first, so artwork loads that finish after this point are dropped instead of
      // re-posting the notification.
      started = false;
      mediaController.unregisterCallback(controllerCallback);
      try {
        notificationManager.cancel(412);
        // unregisterReceiver throws IllegalArgumentException if this receiver is not registered;
        // catching it lets stopForeground still run.
        service.unregisterReceiver(this);
      } catch (IllegalArgumentException ignored) {

      }
      service.stopForeground(true);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    ComicLog.logSilent(TAG, "onReceive: action = " + action);
    if (action == null) {
      return;
    }

    // Read fresh from the controller rather than the cached field, which is only updated while
    // started.
    PlaybackStateCompat state = mediaController.getPlaybackState();

    switch (action) {
      case "com.book.fiction.pause":
        transportControls.pause();
        break;
      case "com.book.fiction.play":
        // In an error state play is not sent: a NEED_PAY error plays the unlock sound, and any
        // other error is silently ignored.
        if (null != state && state.getState() == PlaybackStateCompat.STATE_ERROR) {
          if (state.getErrorCode() == PlaybackErrorCode.NEED_PAY.getCode()) {
            ComicLog.logSilent(TAG, "onReceive: ");
            soundEffectPlayer.playUnlockSound();
          }
          return;
        } else {
          transportControls.play();
        }
        break;
      case "com.book.fiction.prev":
        transportControls.skipToPrevious();
        break;
      case "com.book.fiction.next":
        transportControls.skipToNext();
        break;
      case "com.book.fiction.stop":
        transportControls.stop();
        // Also removes the notification directly, instead of relying only on the stopped state the
        // callback would see.
        stopNotification();
        break;
      default:
        ComicLog.logWarn(TAG, "Unknown intent ignored. Action=", action);
    }
  }
}
