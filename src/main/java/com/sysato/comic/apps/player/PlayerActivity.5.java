package com.sysato.comic.apps.player;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;
import com.book.fiction.R;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.player.VideoInfoResult;
import com.sysato.comic.models.player.VideoSite;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdMiniInterstitial;
import com.bravovio.ad.AdPreCinema;
import com.bravovio.ad.BannerAd;
import com.bravovio.ad.media.AdIpEntranceView;
import com.bravovio.script.ScriptResult;
import com.bravovio.script.ScriptUtils;
import com.bravovio.util.ParamsBuilder;

import app.context.SdkConfig;
import app.media.player.VideoPlayerController;
import app.selection.MemberChecker;
import app.player.callback.EpisodeListListener;
import app.player.callback.PlayerCallback;
import app.player.callback.ToggleListener;
import app.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONObject;

public class PlayerActivity extends EpisodeBuyActivity
		implements VideoPlayerController.PlaybackListener, VideoPlayerController.TitledPlaybackListener,
		EpisodeListListener, ToggleListener {

	private static final String logTag = ComicLog.buildTag("PlayerActivity");
	private HashMap<String, String> requestParams;
	private ConstraintLayout rootLayout;
	private VideoInfoResult.VideoInfo videoInfo;
	private VideoSite videoSite;
	private int videoId;
	private int episodeIndex;
	private int screenOrientation;
	private String pendingUrl;
	private VideoPlayerController episodeLoader;
	private PlayerHandler playerHandler;
	private int playState;
	private int episodeOffset;
	private String[] episodeUrls;
	private int[] qualityIds;
	private int pendingEpisodeOffset;
	private long detailTimestamp;
	private int bufferingMessageRes;
	private int bufferPercent;
	private int openCount;
	private AdPreCinema adLayout;
	private int lastOrientation = -1;
	private LogEntry pendingLog;
	private AdMiniInterstitial adManager;
	private int backupIndex;
	private boolean adShown;
	public int screenWidth;
	private boolean isSeeking;
	private int segmentIndex;
	private int siteIndex2 = -1;
	private int[] segmentEnds;
	private boolean isAdLoading;
	private int lastSelectedIndex = -1;
	private int episodeGroup;
	private boolean adPlaying;
	private int adjustPosition = -1;
	private int adjustTarget = -1;
	private PlayerCallback adController;
	private int loadRetries;
	private long readStartTime;
	private LinearLayout adContainer2;
    private boolean controlsLocked;
	private ImageView controlLockButton;
	private View actionBar;
	private View bottomLayout;
	private int currentUrlDuration;
	private SlidingTabLayout tabLayout;
	private ViewPager viewPager;
	private TextView commentCountText;
	private boolean hasNextEpisode;
    public boolean autoNext = true;
	private boolean firstPlay = true;
	private BannerAd adBanner;
	private boolean hasScript;
    private PlayerPageFragment pagerAdapter;
    private boolean isHighDefinition;
    private RelativeLayout commentLayout;
    private boolean adDisabled;
    private int pageIndex = 0;
    private LinearLayout appBarLayout;
    private int adState;
    private AdIpEntranceView adEntrance;
    private BottomPanel bottomPanel;
    private Animation bottomInAnim;
    private Animation bottomShowAnimation;

    private void setupViewPager() {
        pagerAdapter = new PlayerPageFragment(getSupportFragmentManager());
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 5 keeps neighbouring pages alive when switching tabs. The pager and the tab
        // strip are both set to pageIndex so they start in sync.
        viewPager.setOffscreenPageLimit(5);
        tabLayout.setViewPager(viewPager);
        viewPager.setCurrentItem(pageIndex);
        tabLayout.setCurrentTab(pageIndex);
        updateTabIcon();
    }

    private class LooperThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			playerHandler = new PlayerHandler();
			// The flag is consumed once so playback queued before the handler existed starts
			// exactly once. Looper.prepare must come first because the handler binds to this
			// thread's looper.
			if (needsHandlerInit) {
				needsHandlerInit = false;
				Logger.tag("player").d("run");
				startPlayback();
			}
			Looper.loop();
		}
	}

    private void showControls() {
        if (controlsDisabled) return;
		// The lock button stays reachable even while the controls are locked.
		controlLockButton.setVisibility(View.VISIBLE);
		if (controlsLocked) return;
		if (actionBar.getVisibility() == View.GONE) {
			actionBar.setVisibility(View.VISIBLE);
            actionBar.startAnimation(bottomInAnim);
		}
		if (bottomLayout.getVisibility() == View.GONE) {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.startAnimation(bottomShowAnimation);
		}
		handler.post(updateProgressRunnable);
		// Each call re-arms the three-second auto-hide instead of stacking hide tasks.
		handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 3000L);
    }


    private Runnable adDismissRunnable = new Runnable() {
        @Override
        public void run() {
            restoreAfterAd();
        }
    };
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            initAds();
        }
    };
	private Runnable checkAdRunnable = new Runnable() {
		@Override
		public void run() {
			showPauseAd();
		}
	};
    private Runnable autoPlayTask = new Runnable() {
        @Override
        public void run() {
            toggleAdView(true);
        }
    };
    private boolean controlsDisabled = false;

    private void showPauseAd() {
        // Pause ads are only tried on Wi-Fi and for non-members. A view with no ad is discarded
        // before it is attached.
        if (!SdkConfig.wifiConnected) return;
        if (MemberChecker.isMember()) return;
        adManager = new AdMiniInterstitial(PlayerActivity.this);
        adManager.setPosition("player");
        adManager.loadIfAllowed();
        if (!adManager.hasAd()){
            adManager = null;
            return;
        }
        adShown = false;
        rootLayout.addView(adManager);
        adManager.setListener(new AdListener2() {
            @Override
            public void onAdStateChanged(int vendor, boolean rewarded) {
                handler.post(autoPlayTask);
            }

            @Override
            public void onAdMessage(String s) {
                handleUrl(s);
            }

            @Override
            public void onAdFailed(int vendor, int errorType) {
                handler.post(autoPlayTask);
            }

            @Override
            public void onAdReceived(int vendor) {
            }

            @Override
            public void onAdClosed(int vendor) {
            }

            @Override
            public void onAdClicked(int vendor) {
            }
        });
    }

	private Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};

	private View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			closeGuide();
		}
	};

	/*
	 * Shows the pause button once playback runs.
	 */
	private Runnable playRunnable = new Runnable() {
		@Override
		public void run() {
			playButton.setImageResource(R.drawable.pause_btn_new);
			if (adBanner != null) {
				adBanner.hide();
			}
		}
	};

    private Runnable showPlayIconRunnable = new Runnable() {

        @Override
        public void run() {
            playButton.setImageResource(R.drawable.play_btn_select_new);
        }

    };

	private Runnable enableDownloadTask = new Runnable() {
		@Override
		public void run() {
			nextButton.setEnabled(hasNextEpisode);
		}
	};

	public static class LogEntry {
		private String action;
		private String extra;
		private long startTime;
		private long endTime;
		private int result;

		public JSONObject toJson() {
            // The formatter is created on first use. "t" is the elapsed milliseconds between start
            // and end.
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            }
		    ParamsBuilder pb = ParamsBuilder.create();
			if (!TextUtils.isEmpty(action)) {
				pb.putString("action", action);
			}
			if (!TextUtils.isEmpty(extra)) {
				pb.putString("extra", extra);
			}
			pb.putString("s",
                    dateFormat.format(new Date(startTime)));
			pb.putLong("t", endTime - startTime);
			pb.putInt("ret", result);
			return pb.build();
		}
	}

	private void pausePlayback() {
		Logger.tag("player").d("doPause mState = " + playState);
        // Only a playing (2) or paused (3) player is paused. The position is saved before the
        // state changes so a later resume or reconnect starts from it.
        if (playState != 2 &&
            playState != 3) return;

			recordReadTime();
			episodeLoader.pause2();
			episodeOffset = episodeLoader.getCurrentPosition2();
			playState = 3;

			playerHandler.removeMessages(49);
			handler.post(showPlayIconRunnable);
			handler.post(updateProgressRunnable);
    }

	private void showPreCinemaAd(final String vendorId) {
        // Only one pre-roll ad view is created. It loads only on Wi-Fi.
        if (adLayout != null) return;
		if (SdkConfig.wifiConnected) {
            adLayout = new AdPreCinema(this);
			adLayout.setVideoId(videoId);
            adLayout.setPreferredVendor(vendorId);
			adLayout.setPosition("player");
			adLayout.load();
            adLayout.setVisibility(View.INVISIBLE);
		}
		
		if (adLayout != null && adLayout.hasAd()) {
			if (adBanner != null) {
                adDisabled = true;
				// The banner is disabled while the pre-roll ad is on screen.
				adBanner.setDisabled(true);
			}
			
			rootLayout.addView(adLayout);
			
			adLayout.setListener(new AdListener2() {
				
				@Override
				public void onAdReceived(int vendor) {
					adLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdMessage(String s) {
					handleUrl(s);
				}


				@Override
				public void onAdClosed(int vendor) {

				}

				@Override
				public void onAdClicked(int vendor) {
					Logger.tag("player").d("vendor = " + vendor);
					adLayout.setVisibility(View.VISIBLE);
					startPlayback();
				}

				@Override
				public void onAdStateChanged(int vendor, boolean rewarded) {
					Logger.tag("player").d("vendor = " + vendor + " | reward = " + rewarded);
					if (adLayout == null) return;
					restoreAfterAd();
					adPlaying = false;
                    isAdLoading = true;
                    handler.post(adDismissRunnable);
                    handler.post(checkAdRunnable);
				}
				
				@Override
				public void onAdFailed(int vendor, int errorType) {
					Logger.tag("player").d("vendor = " + vendor);
					// Playback starts before the null check, so a failure still starts the video
					// even after the ad view was cleared.
					startPlayback();
					if (adLayout == null) return;
					adPlaying = false;
					handler.post(adDismissRunnable);
					handler.post(reloadRunnable);
					handler.post(checkAdRunnable);
				}
			});
		} else {
			// With no ad, playback starts at once and the normal ad setup runs instead.
			Logger.tag("player").d("mAdPreCinemaView == null");
			adPlaying = false;
			startPlayback();

			restoreAfterAd();
			initAds();
			showPauseAd();
		}
	}

    /*
     * Remembers the loading message and shows it unless an ad is playing.
     */
    private void showLoading(int resId) {
        // The message is stored even while an ad plays, so it can be shown after the ad.
        bufferingMessageRes = resId;
        pendingUrl = null;
        if (adPlaying) return;
        handler.post(showErrorTask);
    }

	private void resumePlayback() {
		Logger.tag("player").d("mState = " + playState);
        if (playState != 2 &&
                playState != 3) return;
		initRecordStartTime();
		episodeLoader.start2();
		playState = 2;
		// Removing message 49 before sending it keeps only one copy queued.
		playerHandler.removeMessages(49);
		playerHandler.sendEmptyMessage(49);
		handler.post(playRunnable);
	}

	private void initRecordStartTime() {
		// The read start time is set only while it is still zero, so repeated resumes keep the
		// first start time.
		if (readStartTime == 0) {
            readStartTime = System.currentTimeMillis();
        }
        ComicLog.logSilent(logTag, "initRecordReadTime: " + readStartTime);
	}

	private void resumeAd() {
        if (adManager != null) {
            adShown = true;
            adManager.showIfReady();
        }
	}

	private void openPlayUrl() {
		openCount++;
		episodeLoader.setPlaylist(lastOrientation, episodeUrls,
				qualityIds, segmentIndex, requestParams, segmentEnds, episodeOffset);
		recordAction(backupIndex >= 0 ? "open_backup" : "open_url",
				String.format(Locale.CHINA, "%d, %s", openCount, episodeUrls[segmentIndex]));
	}

	private void reportComic() {
		if (comicDetail == null)
			return;
		HttpApi.fetchRewardList(comicDetail.comicId, 2, eventBus);
	}

	private void recordEvent(String action) {
		recordAction(action, null);
	}

	private void loadVideoSite(final int siteIndex, final ScriptResult vu) {
		Logger.log("siteIndex = " + siteIndex + " vu = " + vu);
		
		// Sources are only loaded in states -1, 0 and 1. Once playback is running or paused, this
		// call does nothing.
		switch (playState) {
		case -1:
		case 0:
		case 1:
			break;

		default:
			return;
		}

		if (videoInfo == null || videoSite == null) return;
		siteIndex2 = siteIndex;
		
		if (videoSite != null && videoSite.sites != null
				&& siteIndex >= 0 && siteIndex < videoSite.sites.length) {
			final VideoSite.Site site = videoSite.sites[siteIndex];
			if (hasScript) return;
			
			if (vu != null && vu.urls != null) {
				episodeUrls = vu.urls;
				qualityIds = vu.durations;
				if (vu.headers != null) {
					requestParams = new HashMap<String, String>();
					int length = vu.headers.length;
					// headers come as name/value pairs
					for (int i = 0; i + 1 < length; i += 2) {
						// A trailing name without a value is dropped. Each stored value gets a
						// leading space.
						requestParams.put(vu.headers[i],
								" " + vu.headers[i + 1]);
					}
				} else {
					requestParams = null;
				}
				if (vu.bytes != null) {
					this.segmentEnds = vu.bytes;
				} else {
					this.segmentEnds = null;
				}
				boolean softDecoder = isSourceUsable(vu);
				handler.post(updateSectionRunnable);
				clearUiFlag(1);
				// Open attempts are counted per source, so the counter and the backup index
				// restart here.
				openCount = 0;
				backupIndex = -1;
				connectSource(softDecoder);
			} else {
				boolean definition = isHighDefinition;
				// hasScript blocks further site loads until the script result arrives. episodeUrls
				// is cleared so no stale URLs are opened meanwhile.
				hasScript = true;
				
				Bundle extra = new Bundle();
				extra.putInt("extra_video_id", videoId);
		        extra.putInt("extra_episode_id", episodeIndex);
		        extra.putInt("site_index", siteIndex2);
		        extra.putBoolean("definition", definition);
		        showLoading(R.string.loading_video_data);
				ScriptUtils.executeAsync(site.script, definition, 
				        scriptCallback, extra);
				
				episodeUrls = null;
				recordAction("get_url", site.type);
			}
			return;
		}
		
		// A site index outside the site list falls through to the next source.
		playNextSource();
	}

    private void initScreenWidth() {
        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
    }

	private void recordAction(String action, String extra) {
		boolean valid = isApiAllowed(action);
		if (!valid) return;
		
		LogEntry log = new LogEntry();
		log.action = action;
		log.extra = extra;
		log.startTime = System.currentTimeMillis();
		// Only the latest entry is kept. Each call replaces the previous one, and endTime and
		// result stay zero until set elsewhere.
		pendingLog = log;
	}

    private void showDetailPanel() {
        if (adEntrance != null) {
            adEntrance.setVisibility(View.GONE);
            adEntrance.avatar.setVisibility(View.GONE);
            adEntrance.ripple.setVisibility(View.GONE);
            adEntrance.title.setVisibility(View.GONE);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

	private void connectSource(boolean softDecoder) {
		Logger.log("softDecoder = " + softDecoder);
		final int softDecoder1 = softDecoder ? 1 : 0;

        if (adPlaying) return;

		if (videoSite == null || videoSite.sites == null
				|| siteIndex2 < 0 || siteIndex2 >= videoSite.sites.length) {
			playNextSource();
			return;
		}
		showLoading(R.string.loading_new_connect);

		final int urlCount = episodeUrls != null ? episodeUrls.length : 0;
		if (urlCount > 0) {
			playState = 1;
			
			// An out-of-range segment index restarts from the first URL rather than failing on the
			// array lookups below.
			if (segmentIndex < 0 || segmentIndex >= urlCount) {
				segmentIndex = 0;
			}
			// skip segments that lie entirely before the resume position
			while (segmentIndex < episodeUrls.length - 1) {
				// Worked example: durations {60000, 60000, 30000} with a resume offset of 130000
				// end at segment 2 with offset 10000 and 120000 added to pendingEpisodeOffset. The
				// last segment is never skipped, and a segment with a non-positive duration stops
				// the skipping.
				if (qualityIds[segmentIndex] > 0
						&& episodeOffset >= qualityIds[segmentIndex]) {
					pendingEpisodeOffset += qualityIds[segmentIndex];
					episodeOffset -= qualityIds[segmentIndex];
					segmentIndex++;
				} else
					break;
			}
			handler.post(updateProgressRunnable);
			currentUrlDuration = qualityIds[segmentIndex];
			// -1 means no decoder mode has been chosen yet. The playlist is opened directly only
			// when the mode is unchanged. A changed mode posts initCastRunnable instead and opens
			// nothing here.
			if (lastOrientation == - 1
					|| lastOrientation == softDecoder1) {
				lastOrientation = softDecoder1;
				
				episodeLoader.setPlaylist(softDecoder1, episodeUrls,
						qualityIds, segmentIndex, requestParams, segmentEnds, episodeOffset);
				recordAction(backupIndex >= 0 ? "open_backup" : "open_url",
                        episodeUrls[segmentIndex]);
			} else {
				lastOrientation = softDecoder1;
                handler.post(initCastRunnable);
			}
		} else {
			playNextSource();
		}
	}

	private void bindViews() {
		commentLayout = (RelativeLayout) findViewById(R.id.detail_root);
		appBarLayout = (LinearLayout) findViewById(R.id.detail_app_bar);
		tabLayout = (SlidingTabLayout) findViewById(R.id.detail_tab);
		viewPager = (ViewPager) findViewById(R.id.detail_view_pager);
        commentCountText = (TextView) findViewById(R.id.cartoon_free_for_time);
    }



	private void switchEpisode(int indexOffset) {
        Logger.tag("player").d(indexOffset);
        // indexOffset is used directly as an index into qualityIds, so it must lie within that
        // array.
        if (indexOffset < 0 || segmentIndex < 0) return;
			playState = 1;
			int oldIndex = this.segmentIndex;
			this.segmentIndex = indexOffset;
			bufferPercent = 0;
			episodeOffset = 0;
			currentUrlDuration = qualityIds[indexOffset];
			// Moving forward adds the durations of the passed segments to pendingEpisodeOffset.
			// For example, durations {60000, 60000, 30000} going from 0 to 2 add 120000.
			if (oldIndex < indexOffset) {
				if (oldIndex >= 0) {
					while (oldIndex < indexOffset) {
                        this.pendingEpisodeOffset += qualityIds[oldIndex++];
					}
				}
			} else if (oldIndex > indexOffset) {
				// Moving back subtracts the same durations. A segment with a non-positive duration
				// is not subtracted; it is recorded in adjustPosition instead, and the lowest such
				// index wins because the walk runs downward.
				while (--oldIndex >= indexOffset) {
					if (qualityIds[oldIndex] <= 0) {
						adjustPosition = oldIndex;
					} else {
                        pendingEpisodeOffset -= qualityIds[oldIndex];
					}
				}
			}
			hasNextEpisode = false;
			handler.post(enableDownloadTask);
			handler.post(updateSectionRunnable);
			handler.post(updateProgressRunnable);
			handler.post(updateSectionRunnable);
			
			showLoading(R.string.loading_new_connect);
			Logger.tag("player").d("mTotalPosition = " + pendingEpisodeOffset + " | mAdjustTotalPosition = " + adjustPosition);
	}
	
	private void releaseController() {
		if (adController != null) {
			adController.onPlay();
		}
	}

	public static void start3(ComicBaseActivity a, int detail_id) {
        Intent intent = new Intent();
        intent.setClass(a, PlayerActivity.class);
        intent.putExtra("detail_id", detail_id);
        // Request code 1000 identifies this player's result in the calling activity.
        a.startActivityForResult(intent, 1000);
        a.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

	private void resetSeekState() {
		handler.removeCallbacks(seekRunnable);
		resetAdjustPosition();
		lastSelectedIndex = -1;
		switch (playState) {
                case 2:
                case 3:
                    scheduleAutoHide();
                    showControls();
				break;
		}
	}

	/**
	 * seek play position.
	 * 
	 * @param msec
	 *            the position in milli seconds.
	 */
	private void seekTo(int msec) {
        // While isSeeking is set, only the stored position changes and the player is not asked to
        // seek. An IllegalStateException from the player is ignored.
        if (playState != 2 && playState != 3) return;
		loadRetries = msec;
		try {
			bufferPercent = 0;
			episodeOffset = msec;
			if (!isSeeking) {
				episodeLoader.seekTo2(msec);
			}
			handler.post(updateProgressRunnable);
			handler.post(updateSeekPreviewRunnable);
		} catch (IllegalStateException e) {
		}
	}

	private void setupTabListener() {
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabReselect(int t) {
                // Reselecting tab 1 toggles autoNext. The controller gets 0 when autoNext is on
                // and 1 when it is off.
                if (t == 1) {
                    autoNext = !autoNext;
                    if (adController != null) {
                        adController.onSeek(autoNext ? 0 : 1);
                    }
                    updateTabIcon();
                }
            }

            @Override
            public void onTabSelect(int t) {
                switch (t) {
                    case 1:
                        hideCommentInput();
                        showDetailPanel();
                        share("select_episode");
                        break;
                    case 2:
                        // The interact event is sent only when switching to tab 2 from another
                        // tab, not on the initial selection.
                        if (pageIndex != t)
                            share("interact");
                        break;
                }
                pageIndex = t;
            }
        });
    }

	private void seekForward() {
        if (playState != 2 && playState != 3) return;

		if (lastSelectedIndex < 0) {
			// The step is one percent of the current URL's duration, using integer division:
			// 300000 ms gives 3000 ms. Further presses are ignored while a seek is pending.
			episodeGroup = currentUrlDuration / 100;
			lastSelectedIndex = episodeOffset + episodeGroup;

			handler.removeCallbacks(seekRunnable);
			// The actual seek runs 500 ms later through seekRunnable. resetSeekState clears
			// lastSelectedIndex to -1 so the next press starts a new step.
			handler.postDelayed(seekRunnable, 500);

			showControls();

			cancelAutoHide();
		}
	}

    private boolean hasAdjustment() {
        return adState != 0;
    }

	private void seekBackward() {
        if (playState != 2 && playState != 3) return;

		if (lastSelectedIndex < 0) {
			// The backward step is the negated one percent, so 300000 ms gives -3000 ms.
			episodeGroup = -currentUrlDuration / 100;
			lastSelectedIndex = episodeOffset + episodeGroup;

			handler.removeCallbacks(seekRunnable);
			handler.postDelayed(seekRunnable, 500);

			showControls();

			cancelAutoHide();
		}
	}

	// Restarts the entrance ripple every three seconds.
	private void startTipLoop() {
        adEntrance.ripple.startRipple();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adEntrance.ripple.stopRipple();
            }
        }, 1100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTipLoop();
            }
        }, 3000);
	}

	private void reloadPlayback() {
		episodeLoader.setPlaylist(lastOrientation, episodeUrls,
				qualityIds, segmentIndex, requestParams, segmentEnds, episodeOffset);
		refreshControlState();
        recordAction(backupIndex >= 0 ? "open_backup" : "open_url",
                episodeUrls[segmentIndex]);
	}
	
	private boolean isUrlIndexInvalid(int urlIndex) {
		Logger.tag("player").d("urlIndex = " + urlIndex
				+ " | mPlayUrls = " + Arrays.toString(episodeUrls));
		if (episodeUrls == null) return false;
		if (episodeUrls.length < 1) {
			return false;
		}
		// A single URL counts as invalid for any index, while null or empty lists never do.
		if (episodeUrls.length == 1) {
			return true;
		}
		if (urlIndex < 0 || urlIndex >= episodeUrls.length) return true;
		return false;
	}

	private void requestProgressUpdate() {
		// playerHandler is null until the looper thread has created it.
		if (playerHandler == null) return;
		playerHandler.removeMessages(37);
		playerHandler.sendEmptyMessage(37);
	}

	private void resetAdjustPosition() {
		adjustTarget = -1;
		handler.post(updateSeekPreviewRunnable);
	}

}
