/*
 * Runs the novel reader screen: it loads one chapter's text, from the network or from a downloaded
 * copy, shows it in a paged BookReadView, and surrounds it with menus for the table of contents,
 * font size, simplified or traditional text, themes, brightness, likes, rewards and episode
 * purchase. onCreate reads the ids, resolves the comic detail, binds views and then goes through
 * showGuideOrRestore and resumeAtLastEpisode to loadEpisode. loadEpisode either renders a
 * downloaded chapter or calls loadChapterContent, whose HTTP callback hands the chapter to
 * BookChapterUtils; that class's callback ends in showBookContent. The fields episodeId,
 * episodeIndex and loadState are shared by all of these steps, and loadState decides which late
 * callbacks are still rendered. Reading time is added up on touches and uploaded on each chapter
 * change and on destroy, and a back press can show an interstitial ad before the screen closes.
 */
package com.sysato.comic.apps.book;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.activity.RewardActivity;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.apps.book.view.BookReadView;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.CloudHistorySync;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.MissionReporter;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.logics.book.BookChapterUtils;
import com.sysato.comic.logics.book.ReaderThemeConfig;
import com.sysato.comic.logics.push.PushMessageManager;
import com.sysato.comic.models.ApiCartoonsRecommendResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.book.BookChapterResult;
import com.sysato.comic.models.buy.BuyEpisodeInfoResult;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.sysato.comic.view.SimpleDraweeViewWithShadow;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.InterstitialAdView;
import com.bravovio.web.RequestError;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.adapter.EpisodeListAdapter;
import analytics.AnalyticsUtil;
import analytics.LogDispatcher;
import app.cache.EpisodeCache;
import app.buy.event.BuyEpisodeFailed;
import app.buy.event.BuyEpisodeSuccess;
import app.buy.event.ShowContentResult;
import app.buy.ui.PayClickEvent;
import app.buy.ui.PurchaseOptionsView;
import app.config.ErrorCodes;
import app.download.DownloadHelper;
import app.player.callback.EpisodeListListener;
import app.selection.AppUtils;
import app.selection.ClickThrottle;
import app.selection.EpisodeUtils;
import app.selection.GoodCommentUtils;
import app.selection.MemberChecker;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 小说阅读界面
 */
public class BookReadActivity extends EpisodeBuyActivity implements BookReadView.OnTapListener {
    /**
     * Tag passed to every ComicLog.logSilent call in this screen.
     */
    private static final String TAG5 = ComicLog.buildTag("BookReadActivity");


    /**
     * Swatch view ids. Position i is tagged with THEME_INDEXES[i], and applyTheme indexes
     * themeIcons with ReaderThemeConfig's theme index. The order here must therefore follow the
     * config's theme order.
     */
    private static final int[] THEME_COLOR_IDS = {R.id.white_round_image_view
            , R.id.brown_round_image_view, R.id.grey_round_image_view
            , R.id.green_round_image_view, R.id.black_round_image_view};

    /**
     * Tags for the swatches. bindViews loops over THEME_COLOR_IDS.length and reads this array at
     * the same index, so it must be at least as long.
     */
    private static final int[] THEME_INDEXES = {0, 1, 2, 3, 4};

    /**
     * Stays null until loadRecommendations gets a response. showBookContent and the recommendation
     * page both check it for null and for size greater than 0.
     */
    private List<ApiCartoonsRecommendResult.ApiCartoonsRecommend> recommendList;

    /**
     * Moved between 0 and FONT_SIZE_MAX by the two font buttons. refreshFontSize then replaces it
     * with the index stored in ReaderThemeConfig, so the config holds the real value.
     */
    private int fontSizeLevel = 1;

    /**
     * 正在读的漫画详情里的id
     */
    private int detailId;
    /**
     * 正在阅读的章节id
     */
    private int episodeId;
    /**
     * Chapter text restored from saved instance state. It is used once, when a chapter response
     * arrives without data, and is then set to null.
     */
    private String savedContent;
    /**
     * 正在阅读的章节index
     */
    private int episodeIndex = 1;

    /**
     * 当前阅读进度
     */
    private int lastPosition = 0;

    /**
     * 服务器返回的整章数据
     */
    private BookChapterResult chapterResult;

    /**
     * Set to null whenever a new chapter load starts. The purchase and ad callbacks pass it to
     * BookChapterUtils.loadChapter only when it is non-null.
     */
    private BookChapterResult pendingChapterResult;

    /**
     * Holds the detail built from downloaded files by DownloadHelper in loadDetail. Its episode
     * list can replace the comic detail's episodes.
     */
    private ComicDetailResult comicDetailResult;

    private ImageView[] themeIcons;
    private TextView simplifiedFontView;
    private TextView traditionalFontView;
    private ImageView bigFontIcon;
    private ImageView smallFontIcon;
    private TextView fontSizeView;

    private TextView statusTitleView;
    private TextView recommendTitleView;

    /**
     * The in and out animations for these layouts set their final visibility in
     * menuAnimationListener.onAnimationEnd.
     */
    private View topMenuLayout, bottomMenuLayout, secondMenuLayout, autoPayLayout;

    /**
     * 菜单动画结束前不再切换菜单
     */
    private boolean canToggleMenu = true;

    private RelativeLayout readFrameLayout;
    private View guideView;

    private TextView topEpisodeTitleView;
    private ImageView catalogueIcon;
    private ImageView rewardIcon;
    private ImageView settingIcon;
    private TextView systemTimeView;
    private TextView percentView;
    private TextView secondaryEpisodeView;

    private ImageView likeIcon;
    private TextView likeCountView;

    private ImageView batteryImage;
    private ImageView batteryBgImage;

    private BookChapterUtils bookChapterUtils;
    private BookReadView bookReadView;

    private Switch autoPaySwitch;
    private ConstraintLayout recommendItemLayouts[];


    private View recommendLayout;

    private TextView tocTitleView;
    private TextView tocStatusView;
    private RecyclerView tocList;

    private PurchaseOptionsView purchaseView;

    /**
     * 是否保存写进度
     */
    private boolean keepProgress = true;

    /**
     * 最大字号等级
     */
    private static final int FONT_SIZE_MAX = 6;

    /**
     * 是否使用简体
     */
    private boolean isSimplifiedFont = false;

    private static final int STATE_GET_CHAPTER = 1;
    private static final int STATE_GET_CHAPTER_FINISH = 0;

    /**
     * 章节加载状态：0 加载完成； 1 加载中
     */
    private int loadState = -1;

    /**
     * Character offset restored from saved state. showBookContent applies it once, only when it is
     * greater than 0, and then resets it to -1.
     */
    private int savedCharOffset = -1;

    /**
     * Theme index applied last. The starting value -1 makes the first applyTheme call select an
     * icon and colour the status texts.
     */
    private int themeIndex = -1;

    /**
     * Stays -1 until loadDetail accepts the ids. onBuyFailed does nothing while it is still -1.
     */
    protected int currentEpisodeId = -1;

    /**
     * True once the exit interstitial has been shown. A later back press then closes the ad
     * instead of showing it again. loadAd sets it back to false.
     */
    private boolean adShown;

    private Animation leftInAnimation;

    private Animation leftOutAnimation;

    /**
     * Target index used by next, previous, jump and resume before loadEpisode runs.
     */
    private int tempEpisodeIndex = -1;

    private SeekBar brightnessSeekBar;

    private FrameLayout missionAdContainer;

    private FrameLayout adContainer;

    /**
     * Exit interstitial. It stays null until loadAd creates it, and scheduleAdShow posts a new
     * load only while it is null.
     */
    private InterstitialAdView adView2;

    /**
     * 阅读章节进入时间
     */
    private long lastReadTimeMillis;

    /**
     * Six separate Animation instances. The listener tells them apart by identity, so the second
     * bottom-in animation is a separate load of the same resource and not a shared object.
     */
    private Animation topInAnimation, topOutAnimation, bottomInAnimation, bottomOutAnimation,//
            secondaryBottomInAnimation, secondaryBottomOutAnimation;

    /**
     * 阅读时长
     */
    private long readDurationMillis;
    private View cartoonLayout;
    private View tocLayout;
    private View errorLayout;
    private TextView errorText;
    private View loadingView;

    private TextView followSystemView;
    /**
     * Scales the battery fill image to the charge level. For example, a level of 45 with a 40 px
     * background drawable gives a fill width of 40 × 0.45 = 18 px. The height is copied from the
     * background.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action) && Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // The "level" extra is read as a percentage. A missing extra gives 0 and an
                    // empty fill.
                    int level = intent.getIntExtra("level", 0);
                    float currentValue = (float) level / 100;
                    int with = batteryBgImage.getDrawable().getIntrinsicWidth();
                    int height = batteryBgImage.getDrawable().getIntrinsicHeight();
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) batteryImage.getLayoutParams();
                    layoutParams.width = (int) (with * currentValue);
                    layoutParams.height = height;
                    batteryImage.requestLayout();
                }
            }
        }
    };
    /**
     * Counts chapter changes, plus one from onCreate. handleBackPress passes it to
     * shouldShowFavoriteDialog and resets it to 0 when that dialog path is taken.
     */
    private int adCounter = 0;

    /**
     * 章节内容加载回调
     */
    private ResultListener chapterContentCallback = new ResultListener() {
        @Override
        public void onResult(ResponseData responseData) {
            ComicLog.logSilent(TAG5, "onDataLoadFinished: ");
            // Only chapter-content responses are handled here. Any other response code is dropped
            // without a visible change.
            if (ErrorCodes.GET_BOOK_CHAPTER_CONTENT == responseData.code) {
                ComicLog.logSilent(TAG5, "onDataLoadFinished: GET_BOOK_CHAPTER_CONTENT");
                int chapterId = responseData.extras.getInt("book_episode_id", -1);
                // Drops responses for a chapter the reader has already left. For example, if
                // chapter 12 was requested and the user jumped to 13 before the reply came, the
                // reply for 12 is ignored.
                if (episodeId != chapterId) {
                    return;
                }
                if (null != responseData.data) {
                    // chapterResult is replaced even when the response reports failure. A failed
                    // result shows the retry layout instead of text.
                    chapterResult = (BookChapterResult) responseData.data;
                    if (!chapterResult.isSuccess()) {
                        showErrorLayout();
                    } else {
                        // Renders only while a load is in progress. handleBackPress sets loadState
                        // to 2 during a load, so a reply that arrives after that is stored but not
                        // shown.
                        if (loadState == STATE_GET_CHAPTER) {
                            BookChapterUtils.loadChapter(chapterResult, false, chapterLoadListener);
                            updateEpisodeTitle();
                            updateSecondaryEpisodeTitle();
                            updateLikeState(episodeId);
                        }
                    }
                } else {
                    // A response without data falls back to text restored from saved state. If
                    // there is none, the retry layout is shown.
                    if (!TextUtils.isEmpty(savedContent)) {
                        ComicLog.logSilent(TAG5, "onDataLoadFinished: mSaveContent not null");
                        loadingView.setVisibility(View.GONE);
                        // Restored text goes straight to the view at lastPosition. This skips
                        // BookChapterUtils and leaves loadState unchanged.
                        bookReadView.loadChapter(savedContent, lastPosition);
                        savedContent = null;
                        updateEpisodeTitle();
                        updateSecondaryEpisodeTitle();
                        updateLikeState(episodeId);
                    } else {
                        showErrorLayout();
                    }
                }

            }
        }
    };

    /**
     * Used when an already shown chapter is rebuilt, for example after a font mode change. The
     * text is applied only when the chapter has finished loading, so an in-flight load is not
     * overwritten.
     */
    private BookChapterUtils.ChapterCallback chapterPageListener = new BookChapterUtils.ChapterCallback() {
        @Override
        public void onContentLoaded(String content) {
            if (!TextUtils.isEmpty(content) && loadState == STATE_GET_CHAPTER_FINISH) {
                bookReadView.setChapterName(content);
            }
        }
    };

    /**
     * Receives the built chapter text after a fresh load. showBookContent decides whether to
     * render it, based on loadState.
     */
    private BookChapterUtils.ChapterCallback chapterLoadListener = new BookChapterUtils.ChapterCallback() {
        @Override
        public void onContentLoaded(String content) {
            ComicLog.logSilent(TAG5, "onLoadChapter: ");
            showBookContent(content);
        }
    };

    /**
     * Listener for the exit interstitial. Only display, close and message events do anything.
     */
    private AdListener2 adListener2 = new AdListener2() {
        @Override
        public void onAdReceived(int code) {
        }

        @Override
        public void onAdDisplayed(int code) {
            // comicDetail is non-null here, because onCreate finishes the activity when loadDetail
            // fails and no ad is created in that case.
            HttpApi.postCartoonVendor(comicDetail.comicId, AdManager.vendorKeyAt(code), "interstitial");
        }

        @Override
        public void onAdClicked(int code) {

        }

        @Override
        public void onAdFailed(int code, int msg) {

        }

        @Override
        public void onAdClosed(int code, boolean adUse) {
            // Closing the interstitial ends the reader with the 1015 result.
            finishWithResult();
        }

        @Override
        public void onAdMessage(String msg) {
            // Messages from the ad are passed to handleUrl as in-app routes.
            handleUrl(msg);
        }
    };

    /**
     * 刷新时间
     */
    private void startClockUpdate() {
        // The Runnable posts itself again every 5000 ms. The clock keeps updating until the
        // handler's callbacks are removed.
        final int interval = 5000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                systemTimeView.setText(AppUtils.getCurrentTimeString());
                handler.postDelayed(this, interval);
            }
        }, interval);
    }


    /**
     * 阅读时同步更新Activity底部视图中百分比数字的回调接口
     */
    public interface ProgressUpdateListener {
        /**
         * 更新百分比数字
         */
        void onUpdate();
    }

    /**
     * BookReadView calls this while the reader turns pages. The percentage comes from the shared
     * BookChapterUtils and is formatted as a float with R.string.progress.
     */
    private ProgressUpdateListener progressListener = new ProgressUpdateListener() {
        @Override
        public void onUpdate() {
            if (bookChapterUtils != null) {
                float progress = bookChapterUtils.getProgress();
                percentView.setText(getResources().getString(R.string.progress, progress));
            }
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the menu dialog first. The analytics report is sent only when a comic detail
            // is loaded.
            showMenuDialog("read_menu_dialog_tag");
            if (null != comicDetail) {
                LogDispatcher.reportReadTopShare(BookReadActivity.this, comicDetail.comicId, episodeId,
                        AnalyticsUtil.getTypeName(comicDetail.type));
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitWithTransition();
        }
    };
    /**
     * Opens the table of contents and fills in the header. Status 1 selects the "updating" count
     * string and any other status selects the "complete" one. The list is then set to loading
     * state 1 and fully reloaded around the current episode with load type 0.
     */
    private View.OnClickListener catalogueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showCartoonToc();
            if (null != comicDetail) {
                tocTitleView.setText(comicDetail.title);
                if (comicDetail.status == 1) {
                    tocStatusView.setText(getResources().getString(R.string.total_count_update,
                            comicDetail.episodesCount));
                } else {
                    tocStatusView.setText(getResources().getString(R.string.total_count_complete,
                            comicDetail.episodesCount));
                }
                EpisodeListAdapter adapter = getReadAdapter();
                if (null != adapter) {
                    adapter.setViewState(1);
                }
                loadEpisodeList(0);
            }
        }
    };

    /**
     * Pages the table of contents while it scrolls. The top row with the header shown loads
     * earlier episodes (type 1), and the last row with more available loads later ones (type 2).
     * Nothing is requested while EpisodeUtils reports a load in progress, so scroll events cannot
     * stack requests.
     */
    private RecyclerView.OnScrollListener tocScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (EpisodeUtils.isLoading()) {
                return;
            }

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            EpisodeListAdapter adapter = getReadAdapter();
            if (null != adapter && null != layoutManager && layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int first = linearLayoutManager.findFirstVisibleItemPosition();
                int last = linearLayoutManager.findLastVisibleItemPosition();

                if (first == 0 && adapter.isHeaderShown()) {
                    loadEpisodeList(1);
                } else if (last == adapter.getItemCount() - 1 && adapter.isMoreAvailable()) {
                    loadEpisodeList(2);
                }
            }
        }
    };

    /**
     * The tag on the row is its adapter position. A jump happens only when the episode differs
     * from the current index, and the row is marked current before the chapter loads.
     */
    private View.OnClickListener tocEpisodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCartoonToc();
            Object o = v.getTag();
            if (null != o) {
                int position = (int) o;

                EpisodeListAdapter adapter = getReadAdapter();
                if (null != adapter) {
                    ComicDetailEpisodesResult.ComicEpisode episode = adapter.getEpisode(position);
                    if (episode != null && (episode.index != episodeIndex)) {
                        adapter.setCurrentEpisode(adapter.getEpisodePosition(episode.index));
                        jumpToEpisode(episode.index);
                    }
                }
            }
        }
    };

    /**
     * Header retry: view state 1 pairs with failure state 2, which loadEpisodeList sets when a
     * type 0 load fails.
     */
    private View.OnClickListener tocAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpisodeListAdapter adapter = getReadAdapter();
            if (null != adapter) {
                adapter.setViewState(1);
            }
            loadEpisodeList(0);
        }
    };

    /**
     * Footer retry: view state 3 pairs with failure state 4, from a failed type 2 load of later
     * episodes.
     */
    private View.OnClickListener tocNewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpisodeListAdapter adapter = getReadAdapter();
            if (null != adapter) {
                adapter.setViewState(3);
            }
            loadEpisodeList(2);
        }
    };

    /**
     * Retry for the earlier-episodes row: view state 5 pairs with failure state 6, from a failed
     * type 1 load.
     */
    private View.OnClickListener tocUpdateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            EpisodeListAdapter adapter = getReadAdapter();
            if (null != adapter) {
                adapter.setViewState(5);
            }
            loadEpisodeList(1);
        }
    };

    private View.OnClickListener rewardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // openReward asks for login when there is no user token. The click is reported in
            // either case when a detail is loaded.
            openReward();
            if (null != comicDetail) {
                LogDispatcher.reportReadBottomReward(BookReadActivity.this, comicDetail.comicId,
                        episodeId, AnalyticsUtil.getTypeName(comicDetail.type));
            }
        }
    };

    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored while the purchase panel is visible or a menu animation is still running.
            // canToggleMenu turns true again in menuAnimationListener.onAnimationEnd.
            if (!purchaseView.isVisible() && canToggleMenu) {
                canToggleMenu = false;

                if (isSecondMenuVisible()) {
                    v.setSelected(false);
                    hideSecondMenu(true);
                } else {
                    v.setSelected(true);
                    showBottomSecondMenu(true);
                }
            }
        }
    };

    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A like is posted only for a cached episode not yet liked. The result comes back on
            // the event bus to onLikeEvent, or to onRequestError on failure.
            ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
            if (episode != null && !episode.likeStatus) {
                HttpApi.postEpisodeLike(episodeId, eventBus);
            }

            if (null != comicDetail) {
                LogDispatcher.reportReadLike(BookReadActivity.this, comicDetail.comicId, episodeId,
                        AnalyticsUtil.getTypeName(comicDetail.type));
            }
        }
    };
    private View.OnClickListener fontSmallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops at level 0. The value reported to analytics is read back from
            // ReaderThemeConfig after refreshFontSize has run.
            if (fontSizeLevel > 0) {
                fontSizeLevel--;
                bookReadView.setFontSize(fontSizeLevel);
                refreshFontSize();
                LogDispatcher.reportReadFontSize(BookReadActivity.this,
                        ReaderThemeConfig.getInstance().getFontSize(),
                        AnalyticsUtil.getTypeName(comicDetail.type));
            }
        }
    };

    private View.OnClickListener fontBigClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops at FONT_SIZE_MAX. The same pattern applies: set the view, then re-read the
            // stored level and size.
            if (fontSizeLevel < FONT_SIZE_MAX) {
                fontSizeLevel++;
                bookReadView.setFontSize(fontSizeLevel);
                refreshFontSize();
                LogDispatcher.reportReadFontSize(BookReadActivity.this,
                        ReaderThemeConfig.getInstance().getFontSize(),
                        AnalyticsUtil.getTypeName(comicDetail.type));
            }
        }
    };

    private View.OnClickListener simplifiedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setSimplifiedFont(true);
        }
    };

    private View.OnClickListener traditionalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setSimplifiedFont(false);
        }
    };

    /**
     * 更新主题
     */
    private View.OnClickListener themeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object o = v.getTag();
            if (null != o) {
                bookReadView.setThemeColor((int) o);
                applyTheme();
                LogDispatcher.reportReadColor(BookReadActivity.this,
                        ReaderThemeConfig.getInstance().getThemeName(),
                        AnalyticsUtil.getTypeName(comicDetail.type));
            }
        }
    };

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the error layout before the new request, so only the loading view is visible
            // while it runs.
            errorLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadChapterContent();
        }
    };

    private View.OnClickListener cartoonHideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCartoonToc();
        }
    };
    /**
     * Called by BookReadView when paging goes past either end of a chapter. Rapid repeats are
     * dropped by ClickThrottle. lastPosition is reset to 0 so the new chapter opens at its start.
     * keepProgress decides between loadChapter and replaceChapter in showBookContent.
     */
    private ChapterChangeListener chapterChangeListener = new ChapterChangeListener() {
        @Override
        public void onChangeChapter(boolean next, boolean keepProgress) {

            ComicLog.logSilent(TAG5, "onChangeChapter: " );
            if (ClickThrottle.isRapidClick()) {
                return;
            }
            BookReadActivity.this.keepProgress = keepProgress;
            lastPosition = 0;
            if (next) {
                goNextChapter();
            } else {
                goPreviousChapter();
            }
            String pageType = getPageType();
            PushMessageManager.refreshPushMessages(BookReadActivity.this, pageType, pushMessageView);
        }
    };
    private Animation.AnimationListener menuAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Re-enables menu toggling at the end of any animation, not only the one that was
            // started.
            canToggleMenu = true;
            if (animation == topInAnimation) {
                topMenuLayout.setVisibility(View.VISIBLE);
            } else if (animation == topOutAnimation) {
                topMenuLayout.setVisibility(View.GONE);
            } else if (animation == bottomInAnimation) {
                bottomMenuLayout.setVisibility(View.VISIBLE);
            } else if (animation == bottomOutAnimation) {
                bottomMenuLayout.setVisibility(View.GONE);
            } else if (animation == secondaryBottomInAnimation) {
                secondMenuLayout.setVisibility(View.VISIBLE);
            } else if (animation == secondaryBottomOutAnimation) {
                secondMenuLayout.setVisibility(View.GONE);
            } else if (animation == leftInAnimation) {
                tocLayout.setVisibility(View.VISIBLE);
            } else if (animation == leftOutAnimation) {
                // The closing animation of the table of contents also hides the surrounding
                // overlay that closes it when tapped.
                tocLayout.setVisibility(View.GONE);
                cartoonLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * 广告未创建时重新加载
     */
    private Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks for null again, because an ad view may have been created after the Runnable
            // was posted.
            if (adView2 == null) {
                loadAd();
            }
        }
    };

    /**
     * 1秒后启动广告加载
     */
    private void scheduleAdShow() {
        // Removes any pending Runnable before posting, so only one load is waiting at a time.
        if (adView2 == null) {
            handler.removeCallbacks(showAdRunnable);
            handler.postDelayed(showAdRunnable, 1000L);
        }
    }

    private void requestAppNotice() {
        // Hands the return from the app detail page to GoodCommentUtils with a listener that has
        // no overrides.
        GoodCommentUtils.handleAppDetailReturn(this, new GoodCommentUtils.ReturnListener() {
        });
    }

    /**
     * 按章节序号加载章节
     */
    private void loadEpisode(int index) {
        // Resolves a 1-based chapter index to an episode. A cached episode updates episodeId,
        // episodeIndex and currentEpisodeId and is then read from disk or fetched. An episode that
        // is not cached is first loaded from EpisodeCache as a range of one.
        pendingChapterResult = null;
        ComicDetailEpisodesResult.ComicEpisode episode = findEpisodeInList(getEpisodeList(), index);
        if (episode != null) {
            int id = episodeId = episode.id;
            episodeIndex = index;
            currentEpisodeId = id;
            ComicLog.logSilent(TAG5, "turnNextChapter: episode not null");
            // Status 2 from DownloadHelper means the chapter is read from downloaded files instead
            // of the network.
            if (2 == DownloadHelper.getBookStatus(detailId, episodeId)) {
                showFreeChapter(episode.id);
            } else {
                // Makes sure the episode's data is loaded before the chapter text is requested.
                ensureEpisodeLoaded(currentEpisodeId, episodeIndex);
                loadChapterContent();
            }
        } else {
            ComicLog.logSilent(TAG5, "turnNextChapter: episode is null");
            // Asks for one episode starting at the index. For example, index 8 loads only episode
            // 8, and then the text fetch and the episode check run on the result.
            EpisodeCache.loadEpisodeRange(comicDetail.comicId, comicDetail.episodesCount, index, 1,
                    new EpisodeListListener() {
                        @Override
                        public void onLoadFailed(int start, int count) {
                            Toast.makeText(BookReadActivity.this, R.string.loading_episode_fail,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onEpisodesLoaded(int loadType, int startIndex,
                                                  ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                            // Takes the first episode of the returned range as the current
                            // chapter.
                            ComicDetailEpisodesResult.ComicEpisode loaded = episodes.get(0);
                            episodeIndex = loaded.index;
                            episodeId = loaded.id;
                            loadChapterContent();
                            ensureEpisodeLoaded(loaded.id, loaded.index);
                        }
                    });
        }
    }

    private void loadChapterContent() {
        ComicLog.logSilent(TAG5, "getChapterContent: mChapterEpisodeId = " + episodeId);
        // The loading state is set before the request because chapterContentCallback and
        // showBookContent only render while it is STATE_GET_CHAPTER.
        loadState = STATE_GET_CHAPTER;
        loadingView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        pendingChapterResult = null;
        HttpApi.fetchBookChapters(episodeId, chapterContentCallback);
    }

    /**
     * Saved state and the launching intent use different keys. Saved state also brings back the
     * text and the character offset. The intent brings the last page position instead.
     */
    private void readArguments(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            detailId = savedInstanceState.getInt("detail_id", -1);
            episodeId = savedInstanceState.getInt("episode_id", -1);
            savedCharOffset = savedInstanceState.getInt("extra_char_offset", -1);
            savedContent = savedInstanceState.getString("content", null);

        } else {
            Intent intent = getIntent();
            if (null != intent) {
                detailId = intent.getIntExtra("book_detail_id", -1);
                episodeId = intent.getIntExtra("book_episode_id", -1);
                lastPosition = intent.getIntExtra("book_last_position", 0);
            }
        }
    }

    /**
     * 加载推荐
     */
    private void loadRecommendations() {
        // Fills up to three recommendation slots. For example, five results show three items, and
        // two results show two with the third set INVISIBLE so its space is kept. An empty list
        // leaves the slots untouched but still updates the status title and the view's recommend
        // flag.
        HttpApi.fetchCartoonsRecommend(comicDetail.comicId, new ResultListener() {
            @Override
            public void onResult(ResponseData data) {
                if (data != null) {
                    if (data.data != null) {
                        ApiCartoonsRecommendResult apiCartoonsRecommendResult = (ApiCartoonsRecommendResult) data.data;
                        recommendList = apiCartoonsRecommendResult.data;

                        if (null != recommendList && recommendList.size() > 0) {
                            int realSize = recommendList.size();
                            realSize = Math.min(realSize, 3);
                            for (int i = 0; i < 3; i++) {
                                if (i < realSize) {
                                    recommendItemLayouts[i].setVisibility(View.VISIBLE);
                                    RecommendItemHolder holder = new RecommendItemHolder(recommendItemLayouts[i]);
                                    int textColorRes = ReaderThemeConfig
                                            .getInstance().getTextColor();
                                    int textColor = getResources().getColor(textColorRes);
                                    holder.bind(recommendList.get(i));
                                    holder.setTextColor(textColor);
                                    statusTitleView.setTextColor(textColor);
                                    recommendTitleView.setTextColor(textColor);
                                } else {
                                    recommendItemLayouts[i].setVisibility(View.INVISIBLE);
                                }
                            }
                        }

                        if (null != comicDetail) {
                            // Status 0 shows the "finished" title and any other value shows
                            // "updating".
                            if (comicDetail.status == 0) {
                                statusTitleView.setText(R.string.book_status_finish);
                            } else {
                                statusTitleView.setText(R.string.book_status_update);
                            }
                        }
                        if (null != bookReadView) {
                            bookReadView.setSupportRecommend(null != recommendList && recommendList.size() > 0);
                        }
                    }
                }
            }
        });
    }

    private boolean checkLoginOrDetail() {
        // Exits the screen and returns true when no chapter text is held. Otherwise it returns
        // false and leaves the screen open.
        if (TextUtils.isEmpty(bookChapterUtils.content.toString())) {
            exitWithTransition();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 应用阅读主题的文字颜色
     */
    private void applyTheme() {
        // Reads the saved theme from ReaderThemeConfig. Icon selection and status text colours
        // change only when the index differs from the last one applied. The three recommendation
        // items and their titles are recoloured on every call.
        ReaderThemeConfig readerTheme = ReaderThemeConfig.getInstance();
        int index = readerTheme.getThemeIndex();
        int textColorRes = readerTheme.getTextColor();
        if (index != themeIndex) {
            if (null != themeIcons) {
                if (themeIndex >= 0 && themeIndex < themeIcons.length) {
                    themeIcons[themeIndex].setSelected(false);
                }
                if (index >= 0 && index < themeIcons.length) {
                    themeIcons[index].setSelected(true);
                }

                systemTimeView.setTextColor(getResources().getColor(textColorRes));
                percentView.setTextColor(getResources().getColor(textColorRes));
                secondaryEpisodeView.setTextColor(getResources().getColor(textColorRes));
                errorText.setTextColor(getResources().getColor(textColorRes));

                themeIndex = index;
            }
        }
        for (ConstraintLayout recommendItemLayout : recommendItemLayouts) {
            RecommendItemHolder holder = new RecommendItemHolder(recommendItemLayout);
            int textColor = getResources().getColor(textColorRes);
            holder.setTextColor(textColor);
            statusTitleView.setTextColor(textColor);
            recommendTitleView.setTextColor(textColor);
        }
    }

    /**
     * 更新字体是简体或繁体并重新加载
     *
     * @param isSimplified true简体，false繁体
     */
    private void setSimplifiedFont(boolean isSimplified) {
        // Skips only the case where simplified text is already on and simplified is chosen again.
        // Choosing traditional again still saves the mode and rebuilds the chapter. Nothing
        // happens before a chapter result exists.
        if (null != chapterResult && (!isSimplifiedFont || !isSimplified)) {
            if (isSimplified) {
                PrefsHelper.setFontMode(1);
            } else {
                PrefsHelper.setFontMode(0);
            }
            isSimplifiedFont = isSimplified;

            simplifiedFontView.setSelected(isSimplifiedFont);
            traditionalFontView.setSelected(!isSimplifiedFont);
            uploadReadRecord(episodeId);
            // A downloaded chapter is read again from disk in the new mode. Otherwise the cached
            // chapterResult is converted again, and the change shows only if the load has
            // finished.
            if (2 == DownloadHelper.getBookStatus(detailId, episodeId)) {
                loadChapterAndRefresh(episodeId);
            } else {
                BookChapterUtils.loadChapterWithOption(chapterResult, isSimplifiedFont, false, chapterPageListener);
            }

        }
    }

    private void openReward() {
        // Rewards need a user token. Without one, the fast-login dialog opens with the
        // "read_reward" source.
        if (PrefsHelper.getUserToken(this) != null) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), RewardActivity.class);
            intent.putExtra("detail_id", comicDetail.comicId);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            showFastLoginDialogFromSource("read_reward");
        }
    }

    /**
     * Saves local history with the current page position and the episode index. The index comes
     * from the cached episode when there is one, otherwise from episodeIndex. Cloud sync is
     * requested only when a session token exists. The favorite entry is touched on every call.
     */
    private void uploadReadRecord(int episodeId) {
        if (null == comicDetail) {
            return;
        }

        int index = episodeIndex;
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(this.episodeId);
        if (null != episode) {
            index = episode.index;
        }

        HistoryDao.saveComicHistory(BookReadActivity.this, comicDetail,
                bookChapterUtils.getPosition(), episodeId, index);
        HistoryDao.addBookEpisodeHistory(BookReadActivity.this, comicDetail.comicId, this.episodeId);

        if (UserSession.hasAccessToken()) {
            CloudHistorySync.requestSync();
        }

        FavoriteManager.touchFavorite(getApplication(), comicDetail);
    }

    private void showBookContent(String content) {
        ComicLog.logSilent(TAG5, "showBookContent: " );
        // Renders only non-empty text during a load, then switches to the finished state so
        // duplicate callbacks are ignored. Non-empty text that arrives outside a load is dropped
        // without a message.
        if (!TextUtils.isEmpty(content) && loadState == STATE_GET_CHAPTER) {
            ComicLog.logSilent(TAG5, "showBookContent: content = " + content);
            uploadReadRecord(episodeId);
            loadState = STATE_GET_CHAPTER_FINISH;
            HistoryDao.addBookEpisodeHistory(BookReadActivity.this, comicDetail.comicId, episodeId);
            loadingView.setVisibility(View.GONE);
            // Resets the shared chapter position before a restored offset, if any, is applied.
            bookChapterUtils.reset();
            if (savedCharOffset > 0) {
                bookChapterUtils.setPosition(savedCharOffset);
                savedCharOffset = -1;
            }
            // The recommendation page is offered only on the last chapter, and only when
            // recommendations are already loaded.
            bookReadView.setSupportRecommend(!hasNextChapter() && null != recommendList && recommendList.size() > 0);
            // With keepProgress the view opens at lastPosition. Otherwise the text replaces the
            // current chapter in the view.
            if (keepProgress) {
                bookReadView.loadChapter(content, lastPosition);
            } else {
                bookReadView.replaceChapter(content);
            }
            if (!hasNextChapter()) {
                loadRecommendations();
            }
            // 成功拉到章节内容，上报阅读任务
            MissionReporter.reportPointReadMission(BookReadActivity.this);
        } else {
            ComicLog.logSilent(TAG5, "showBookContent: show error");
            boolean showError = TextUtils.isEmpty(content);
            if (showError) {
                // Empty text posts message 200, which handleHandlerMessage turns into the retry
                // layout.
                handler.sendEmptyMessage(200);
            }
        }
    }

    /**
     * 显示底部二级菜单
     */
    private void showBottomSecondMenu(boolean withAnimation) {
        ComicLog.logSilent(TAG5, "showBottomSecondMenu: " );
        // Cancels any running animation first, so its end event cannot hide the menu that is being
        // shown.
        secondMenuLayout.clearAnimation();
        if (withAnimation) {
            secondaryBottomInAnimation
                    .setAnimationListener(menuAnimationListener);
            secondMenuLayout.setVisibility(View.VISIBLE);
            secondMenuLayout.startAnimation(secondaryBottomInAnimation);
        } else {
            secondMenuLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showCartoonToc() {
        // The overlay is shown before the slide-in. The top and bottom menus close with it unless
        // the purchase panel is visible.
        cartoonLayout.setVisibility(View.VISIBLE);
        tocLayout.clearAnimation();
        leftInAnimation.setAnimationListener(menuAnimationListener);
        tocLayout.setVisibility(View.VISIBLE);
        tocLayout.startAnimation(leftInAnimation);
        if (!purchaseView.isVisible()) {
            hideMenus(true);
        }
    }

    /**
     * Rebuilds a downloaded chapter in the current font mode. Because it uses chapterPageListener,
     * the text is applied only once the chapter has finished loading.
     */
    private void loadChapterAndRefresh(int cacheEpisodeId) {
        chapterResult = DownloadHelper.loadChapterPaths(getApplicationContext(), cacheEpisodeId);
        updateEpisodeTitle();
        updateSecondaryEpisodeTitle();
        updateLikeState(episodeId);
        BookChapterUtils.loadChapterWithOption(chapterResult, isSimplifiedFont, true, chapterPageListener);
        MissionReporter.reportPointReadMission(BookReadActivity.this);
    }

    /**
     * Reads a downloaded chapter and sets the loading state, so chapterLoadListener's call to
     * showBookContent is accepted.
     */
    private void showFreeChapter(int freeEpisodeId) {
        chapterResult = DownloadHelper.loadChapterPaths(getApplicationContext(), freeEpisodeId);
        updateEpisodeTitle();
        updateSecondaryEpisodeTitle();
        updateLikeState(episodeId);
        loadState = STATE_GET_CHAPTER;
        hideMenus(true);

        BookChapterUtils.loadChapterWithOption(chapterResult, isSimplifiedFont, true, chapterLoadListener);
        MissionReporter.reportPointReadMission(BookReadActivity.this);
        loadingView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

    }

    private void showErrorLayout() {
        // 如果章节加载失败，隐藏加载中动画，显示点击重新加载提示
        loadingView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void refreshFontSize() {
        ReaderThemeConfig readerTheme = ReaderThemeConfig.getInstance();
        // Takes the stored level and size from ReaderThemeConfig, so the buttons and the label
        // always match the saved setting.
        fontSizeLevel = readerTheme.getFontSizeIndex();
        fontSizeView.setText(String.valueOf(readerTheme.getFontSize()));
    }

    /**
     * Like the hide methods, it clears running animations first. Without animation the menus
     * appear at once.
     */
    private void showTopBottomMenu(boolean withAnimation) {
        ComicLog.logSilent(TAG5, "showTopBottomMenu: " );
        topMenuLayout.clearAnimation();
        bottomMenuLayout.clearAnimation();
        if (withAnimation) {
            topInAnimation.setAnimationListener(menuAnimationListener);
            bottomInAnimation.setAnimationListener(menuAnimationListener);
            topMenuLayout.setVisibility(View.VISIBLE);
            bottomMenuLayout.setVisibility(View.VISIBLE);
            topMenuLayout.startAnimation(topInAnimation);
            bottomMenuLayout.startAnimation(bottomInAnimation);
        } else {
            topMenuLayout.setVisibility(View.VISIBLE);
            bottomMenuLayout.setVisibility(View.VISIBLE);
        }
    }

    private void goNextChapter() {
        ComicLog.logSilent(TAG5, "turnNextChapter: ");
        // Takes the index from the cached episode when there is one. With no cached episode and an
        // index of -1, nothing happens.
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
        if (episode != null) {
            episodeIndex = episode.index;
        } else if (episodeIndex == -1) {
            return;
        }

        tempEpisodeIndex = episodeIndex + 1;
        // Checks against the episode count. For example, index 7 of 10 loads chapter 8, while
        // index 10 of 10 shows the end-of-book toast.
        if (tempEpisodeIndex <= comicDetail.episodesCount) {
            ComicLog.logSilent(TAG5, "turnNextChapter: mTempIndex = " + tempEpisodeIndex);
            purchaseView.hideWithAnimation(false, null);
            loadEpisode(tempEpisodeIndex);
            if (!isAdReady()) {
                attachAdView(missionAdContainer);
            }

            // Each completed turn raises the ad counter and uploads the time read in the chapter
            // being left.
            incrementAdCounter();
            uploadReadTime();
        } else {
            showToast(getApplicationContext(), R.string.book_read_chapter_end_text);
        }
    }

    /**
     * 获取上一章
     */
    private void goPreviousChapter() {
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
        if (episode != null) {
            episodeIndex = episode.index;
        } else if (episodeIndex == -1) {
            return;
        }

        tempEpisodeIndex = episodeIndex - 1;
        // Chapters start at 1. From index 1 the target would be 0, so the start-of-book toast is
        // shown instead.
        if (tempEpisodeIndex > 0) {
            purchaseView.hideWithAnimation(false, null);
            loadEpisode(tempEpisodeIndex);
            if (!isAdReady()) {
                attachAdView(missionAdContainer);
            }
            incrementAdCounter();
            uploadReadTime();
        } else {
            showToast(getApplicationContext(), R.string.book_read_chapter_start_text);
        }
    }

    /**
     * Selects the ad option in the purchase panel when an ad is ready. force selects it again even
     * if it is already selected. The ad-enable event is reported only while the panel is visible.
     */
    private void updateAdVisibility(boolean force) {
        if (isAdReady()) {
            if (!purchaseView.isAdSelected() || force) {
                purchaseView.setAdSelected(true);
                if (purchaseView.isVisible()) {
                    LogDispatcher.reportAd(BookReadActivity.this,
                            "ad_enable", currentAdVendor());
                }
            }
        } else {
            purchaseView.setAdSelected(false);
        }
    }

    /**
     * Creates the adapter and its listeners only once, on first use. The display width is set on
     * every call. It returns null if the list view is not bound yet.
     */
    public EpisodeListAdapter getReadAdapter() {
        EpisodeListAdapter adapter = null;
        if (null != tocList) {
            adapter = (EpisodeListAdapter) tocList.getAdapter();
            if (adapter == null) {
                adapter = new EpisodeListAdapter(this);
                adapter.setItemClickListener(tocEpisodeClickListener);
                adapter.setHeaderRetryListener(tocAllClickListener);
                adapter.setFooterRetryListener(tocNewClickListener);
                adapter.setAltRetryListener(tocUpdateClickListener);
                tocList.setAdapter(adapter);
                tocList.addOnScrollListener(tocScrollListener);
            }
            adapter.setDisplayWidth(getTocWidth());
        }
        return adapter;
    }

    /**
     * 顶部章节标题：更新章节标题
     */
    private void updateEpisodeTitle() {
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
        if (null != episode) {
            topEpisodeTitleView.setText(episode.title);
        }
    }

    private void incrementAdCounter() {
        adCounter++;
    }

    /**
     * 底部边框：更新当前章节数的显示
     */
    private void updateSecondaryEpisodeTitle() {
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
        if (null != episode) {
            secondaryEpisodeView.setText(episode.title);
        }
    }

    /**
     * 给标题计算合适的大小，显示在中间
     */
    private void layoutSecondaryEpisode() {
        // Runs once, after the first layout, because measured widths are needed. Half the screen
        // width minus paddings, battery and clock widths gives the room on one side, which is then
        // doubled. For example, 1080 px, padding1 10, padding2 20, battery 40 and clock 100 give
        // 540 − 20 − 20 − 40 − 100 = 360, so the title is 720 px wide and centred.
        secondaryEpisodeView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        secondaryEpisodeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int padding1 = (int) getResources().getDimension(R.dimen.book_read_battery_padding);
                        int padding2 = (int) getResources().getDimension(R.dimen.book_read_secondary_episode_padding_left);
                        int width = (getResources().getDisplayMetrics().widthPixels >> 1)
                                - (padding1 << 1)
                                - padding2
                                - batteryBgImage.getMeasuredWidth() - systemTimeView.getMeasuredWidth();
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width << 1,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        secondaryEpisodeView.setLayoutParams(layoutParams);
                    }
                });
    }

    /**
     * 上传阅读时长
     */
    private void uploadReadTime() {
        // Adds the time since the last touch first, then sends the total in whole seconds and
        // resets it. For example, 59,999 ms is sent as 59.
        accumulateReadTime();

        ComicLog.logSilent(TAG5, "uploadReadTime: " + (readDurationMillis / 1000) + "s");
        HttpApi.reportPlaybackProgress(detailId, episodeId, 3, readDurationMillis / 1000);

        readDurationMillis = 0;
    }

    /**
     * 累计时长，两次上传之间的间隔不能超过本章最大可能阅读时长
     */
    private void accumulateReadTime() {
        // A zero start time means timing has not started. markStartTime sets it at the end of
        // onCreate.
        if (lastReadTimeMillis == 0) {
            return;
        }

        if (bookChapterUtils != null) {
            // Caps each interval at 60 s per 200 characters of the chapter. For example, a
            // 1,000-character chapter allows at most 300,000 ms, so a 12-minute pause counts as 5
            // minutes. Empty text is counted as 200 characters, which gives a 60 s cap.
            int charCount = bookChapterUtils.content.length();
            if (charCount <= 0) {
                charCount = 200;
            }
            long now = System.currentTimeMillis();
            long interval = now - lastReadTimeMillis;
            long maxInterval = (long) (60 * 1000 * (charCount / (float) 200));

            if (interval > maxInterval) {
                interval = maxInterval;
            }
            lastReadTimeMillis = now;
            readDurationMillis += interval;
        }
    }

    /**
     * 该视图已经显示
     */
    private boolean isSecondMenuVisible() {
        return (secondMenuLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * 首次，加载用户引导图，否则从上次阅读的位置读取
     */
    private void showGuideOrRestore() {
        // The preference is true while the guide still has to be shown. The chapter load waits
        // until the guide is tapped away and the flag is stored as false.
        boolean isFirst = PrefsHelper.isBookReadGuideShown(getApplicationContext());
        if (isFirst) {
            guideView = LayoutInflater.from(this).inflate(R.layout.book_read_guide_view, readFrameLayout, false);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != guideView) {
                        readFrameLayout.removeView(guideView);
                        PrefsHelper.setBookReadGuideShown(getApplicationContext(), false);
                        resumeAtLastEpisode();
                    }
                }
            });
            readFrameLayout.addView(guideView);
        } else {
            resumeAtLastEpisode();
        }
    }

    private boolean isMenuVisible() {
        return topMenuLayout.getVisibility() == View.VISIBLE || bottomMenuLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 当上一章下一章切换时,更新样式
     *
     * @param episodeId
     */
    private void updateLikeState(int episodeId) {
        // The parameter is only checked for a negative value. The lookup uses the field episodeId,
        // and a cached episode also resets episodeIndex. With no cached episode the like icon is
        // cleared and the count left blank.
        if (episodeId < 0) {
            return;
        }
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(this.episodeId);
        if (null != episode) {
            this.episodeIndex = episode.index;
            updateLikeView(episode.likeStatus, episode.likeCount);
        } else {
            updateLikeView(false, -1);
        }
    }

    private void disableAutoPay() {
        purchaseView.setAdSelected(false);
    }

    /**
     * Only the upper bound is checked, against the episode count. Like next and previous, it
     * counts toward the ad counter and uploads the reading time.
     */
    private void jumpToEpisode(int episode) {
        tempEpisodeIndex = episode;
        if (tempEpisodeIndex <= comicDetail.episodesCount) {
            pendingChapterResult = null;
            purchaseView.hideWithAnimation(false, null);
            loadEpisode(tempEpisodeIndex);
            if (!isAdReady()) {
                attachAdView(missionAdContainer);
            }
            incrementAdCounter();
            uploadReadTime();
        } else {
            showToast(getApplicationContext(), R.string.book_read_chapter_end_text);
        }
    }

    private int getTocWidth() {
        return (int) (getResources().getDisplayMetrics().widthPixels * 0.65f);
    }

    /**
     * 隐藏上下菜单和二级菜单
     */
    private void hideMenus(boolean withAnimation) {
        // The second menu and the settings icon are reset only when the top or bottom menu is
        // visible.
        if (isMenuVisible()) {
            hideTopBottomMenu(withAnimation);
            if (isSecondMenuVisible()) {
                hideSecondMenu(withAnimation);
            }
            if (settingIcon != null) {
                settingIcon.setSelected(false);
            }
        }
    }

    private void hideSecondMenu(boolean withAnimation) {
        ComicLog.logSilent(TAG5, "hideBottomSecondMenu: ");
        secondMenuLayout.clearAnimation();
        // With animation the layout stays visible until secondaryBottomOutAnimation ends, where
        // the listener hides it.
        if (withAnimation) {
            secondaryBottomOutAnimation.setAnimationListener(menuAnimationListener);
            secondMenuLayout.startAnimation(secondaryBottomOutAnimation);
        } else {
            secondMenuLayout.setVisibility(View.GONE);
        }
    }

    private void hideCartoonToc() {
        // The listener hides both the list and the overlay once the slide-out ends.
        tocLayout.clearAnimation();
        leftOutAnimation.setAnimationListener(menuAnimationListener);
        tocLayout.startAnimation(leftOutAnimation);
    }

    private void hideTopBottomMenu(boolean withAnimation) {
        ComicLog.logSilent(TAG5, "hideTopBottomMenu: ");
        topMenuLayout.clearAnimation();
        bottomMenuLayout.clearAnimation();
        if (withAnimation) {
            topOutAnimation.setAnimationListener(menuAnimationListener);
            topMenuLayout.startAnimation(topOutAnimation);
            bottomOutAnimation.setAnimationListener(menuAnimationListener);
            bottomMenuLayout.startAnimation(bottomOutAnimation);
        } else {
            topMenuLayout.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
        }
    }


    /**
     * 目录显示时先关闭目录
     *
     * @return 是否拦截
     */
    @Override
    public boolean shouldInterceptTouch() {
        // While the table of contents is open, a touch on the page closes it, and that touch is
        // consumed instead of turning a page.
        if (cartoonLayout.getVisibility() == View.VISIBLE) {
            hideCartoonToc();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTouchReleased() {

    }

    @Override
    public void onEdgeTap() {
    }

    /**
     * 点击中间区域时显示或隐藏菜单
     */
    @Override
    public void onCenterTap() {
        // The flag is cleared before the animation and set again in onAnimationEnd, so taps during
        // an animation are ignored.
        if (!canToggleMenu) {
            return;
        }
        canToggleMenu = false;
        if (isMenuVisible()) {
            hideMenus(true);
        } else {
            showTopBottomMenu(true);
        }
    }

    /**
     * 推荐条目
     */
    private class RecommendItemHolder implements View.OnClickListener {
        private View itemView;
        private SimpleDraweeViewWithShadow coverView;
        private TextView titleView;
        private TextView watchView;
        private TextView tagView;

        /**
         * A new holder is made on every bind and recolour. It keeps no state of its own beyond the
         * looked-up views and the tag on the item view.
         */
        public RecommendItemHolder(View itemView) {
            this.itemView = itemView;
            coverView = (SimpleDraweeViewWithShadow) itemView.findViewById(R.id.home_item_cover_view);
            titleView = (TextView) itemView.findViewById(com.book.fiction.R.id.title);
            tagView = (TextView) itemView.findViewById(R.id.tag);
            watchView = (TextView) itemView.findViewById(R.id.watch);
        }

        public void bind(ApiCartoonsRecommendResult.ApiCartoonsRecommend recommend) {
            // onClick reads the item back from this tag.
            itemView.setTag(recommend);
            itemView.setOnClickListener(this);
            coverView.setImageURI(recommend.imgUrl);
            titleView.setText(recommend.title);
            if (recommend.watchCount > 0) {
                watchView.setVisibility(View.VISIBLE);
                watchView.setText(AppUtils.formatPopularity(itemView.getContext(), recommend.watchCount));
            } else {
                watchView.setVisibility(View.GONE);
            }
            // The corner tag is shown only when both text and colour are given. A colour string
            // that Color.parseColor rejects hides the tag.
            if (null != recommend.subscript) {
                if (!TextUtils.isEmpty(recommend.subscript.text)
                        && !TextUtils.isEmpty(recommend.subscript.color)) {
                    tagView.setVisibility(View.VISIBLE);
                    tagView.setText(recommend.subscript.text);
                    try {
                        int color = Color.parseColor(recommend.subscript.color);
                        ((GradientDrawable) tagView.getBackground()).setColor(color);
                    } catch (IllegalArgumentException ex) {
                        tagView.setVisibility(View.GONE);
                    }
                } else {
                    tagView.setVisibility(View.GONE);
                }
            } else {
                tagView.setVisibility(View.GONE);
            }
        }


        public void setTextColor(@ColorInt int textColor) {
            titleView.setTextColor(textColor);
            watchView.setTextColor(textColor);
        }


        @Override
        public void onClick(View view) {
            ApiCartoonsRecommendResult.ApiCartoonsRecommend recommend =
                    (ApiCartoonsRecommendResult.ApiCartoonsRecommend) view.getTag();
            // A non-empty action URL is opened as given. Otherwise a URL is built from the item's
            // id and type. The analytics fields differ between the two paths.
            if (!TextUtils.isEmpty(recommend.actionUrl)) {
                handleUrl(recommend.actionUrl);
                if (null != comicDetail) {
                    LogDispatcher.reportReadGuessLike(itemView.getContext(), AnalyticsUtil.getTypeName(comicDetail.type),
                            comicDetail.comicId, episodeId, recommend.actionUrl, -1);
                }
            } else {
                handleUrl(buildUrlByTypeNoEpisode(recommend.id, recommend.type, true));
                if (null != comicDetail) {
                    LogDispatcher.reportReadGuessLike(itemView.getContext(), AnalyticsUtil.getTypeName(comicDetail.type),
                            comicDetail.comicId, episodeId, AnalyticsUtil.getTypeName(recommend.type), recommend.id);
                }
            }
        }

    }

    /**
     * 切换章节回调
     */
    public interface ChapterChangeListener {
        /**
         * 按章节跳转
         *
         * @param next         true下一章
         * @param keepProgress 是否保存进度
         */
        void onChangeChapter(boolean next, boolean keepProgress);
    }

    /**
     * 打开阅读页
     */
    public static void start(Activity activity, int detailId, int episodeId) {

        // Closes any open reader before starting a new one, using request code 1000, which
        // onActivityResult also checks.
        com.blankj.utilcode.util.ActivityUtils.finishActivity(BookReadActivity.class);
        Intent intent = new Intent();
        intent.setClass(activity, BookReadActivity.class);
        intent.putExtra("book_detail_id", detailId);
        intent.putExtra("book_episode_id", episodeId);

        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    protected void onBuyResult(ShowContentResult result) {
        // Reloads the chapter after purchase and re-enables page touches, which dispatchTouchEvent
        // turns off while the purchase panel is visible.
        super.onBuyResult(result);
        loadChapterContent();
        bookReadView.setTouchable(true);
    }

    @Override
    protected void onPayDialogShown(BuyEpisodeInfoResult.BuyEpisodeInfo info) {
        super.onPayDialogShown(info);
        ComicLog.logSilent(TAG5, "showPayDialog: ");

        dismissProgressDialog();

        // The panel is bound to the current chapter. A null info falls through to the empty-state
        // path instead of binding options.
        purchaseView.setChapterId(episodeId);
        if (null == info) {
            onBuyInfoEmpty();
        } else {
            purchaseView.bind(info , new PurchaseOptionsView.PurchaseListener() {
                @Override
                public void onAdToggle(boolean toOpen, int position) {
                    updateAdVisibility(toOpen);
                }

                @Override
                public void onPurchaseItemClick(PayClickEvent event) {
                    buyWithReward(episodeId, event);
                }
            });
        }
        // The menus appear without animation and the second menu closes at once, so the purchase
        // panel opens over a plain state.
        showTopBottomMenu(false);
        if (isSecondMenuVisible()) {
            hideSecondMenu(false);
        }

        purchaseView.showOptions();
        if (null != pendingChapterResult) {
            BookChapterUtils.loadChapter(pendingChapterResult, false, chapterLoadListener);
        }
    }

    @Override
    protected void onBuyInfoEmpty() {
        // Shows the panel's error state with the same menu setup as a normal pay dialog.
        super.onBuyInfoEmpty();
        dismissProgressDialog();
        showTopBottomMenu(false);
        if (isSecondMenuVisible()) {
            hideSecondMenu(false);
        }
        purchaseView.showErrorState();
        if (null != pendingChapterResult) {
            BookChapterUtils.loadChapter(pendingChapterResult, false, chapterLoadListener);
        }
    }

    /**
     * 切换章节后，图片更新点赞状态
     *
     * @param isLiked
     * @param likeCount
     */
    public void updateLikeView(boolean isLiked, int likeCount) {
        likeIcon.setSelected(isLiked);

        // A count of 0 or less leaves the label blank instead of showing 0.
        if (likeCount > 0) {
            likeCountView.setText(AppUtils.formatPopularity(this, likeCount));
        } else {
            likeCountView.setText("");
        }
    }

    @Override
    protected void onBuyFailed() {
        // Acts only after loadDetail has set an episode. The screen closes if no chapter text is
        // held.
        if (currentEpisodeId != -1) {
            currentEpisodeId = episodeId;
            checkLoginOrDetail();
        }
    }

    @Override
    protected void onAutoBuyChanged(int checkState) {
        super.onAutoBuyChanged(checkState);
        purchaseView.setAutoPurchaseState(checkState);
        // Only state 1 turns the switch on, while any non-zero state shows the row. For example,
        // state 2 shows the row with the switch off.
        boolean checked = checkState == 1;
        autoPaySwitch.setChecked(checked);
        if (checkState != 0) {
            autoPayLayout.setVisibility(View.VISIBLE);
        } else {
            autoPayLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void exitWithTransition() {

        // Every exit, including the back button and the back icon, goes through handleBackPress.
        // Only finishWithResult and the empty-text case call the parent's exit.
        handleBackPress();
    }

    @Override
    protected void saveBrightness(boolean isFollowSystem, int brightness) {
        // Updates the follow-system label and the slider to match the saved values.
        super.saveBrightness(isFollowSystem, brightness);
        followSystemView.setSelected(isFollowSystem);
        brightnessSeekBar.setProgress(brightness);
    }

    @Override
    protected void onEpisodeError(BuyEpisodeFailed failed) {
        super.onEpisodeError(failed);
        showBuyFailDialog(failed.message, failed.episodeId);
    }


    @Override
    protected void onBuyDataLoaded(BuyEpisodeSuccess buyEpisodeSuccess) {
        super.onBuyDataLoaded(buyEpisodeSuccess);
        onAdLoaded();
        bookReadView.setTouchable(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Page touches stay off while the purchase panel is visible. onBuyResult and
        // onBuyDataLoaded turn them back on.
        if (purchaseView.isVisible()) {
            bookReadView.setTouchable(false);
        }
        int action = ev.getAction();
        // Each new touch counts as reading activity and adds to the read time before the event is
        // dispatched.
        if (action == MotionEvent.ACTION_DOWN) {
            accumulateReadTime();
        }

        final boolean ret = super.dispatchTouchEvent(ev);

        return ret;
    }

    @Override
    protected void onAdLoaded() {
        super.onAdLoaded();
        if (purchaseView.isVisible()) {
            // When the panel is visible, the menus close only after its hide animation ends.
            purchaseView.hideWithAnimation(true, new PurchaseOptionsView.HideListener() {
                @Override
                public void onHidden() {
                    hideMenus(true);
                }
            });
        } else {
            hideMenus(true);
        }
        if (null != pendingChapterResult) {
            BookChapterUtils.loadChapter(pendingChapterResult, false, chapterLoadListener);
        }
    }

    @Override
    protected void handleHandlerMessage(Message msg) {
        super.handleHandlerMessage(msg);
        // Message 200 comes from showBookContent when the chapter text is empty.
        if (200 == msg.what) {
            showErrorLayout();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1012 from a reader started with request 1000 closes this screen when no text is
        // held. Otherwise it runs the buy-failed handling.
        if (requestCode == 1000 && resultCode == 1012) {
            if (!checkLoginOrDetail()) {
                onBuyFailed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The order matters: ids are read before loadDetail, views are bound before anything
        // touches them, and the chapter load starts only after animations, brightness and like
        // state are ready. If the detail cannot be resolved, the activity finishes without
        // registering the receiver.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_read_view);

        readArguments(savedInstanceState);

        if (loadDetail()) {
            /* 先注册系统状态事件 */
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryReceiver, filter);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            bookChapterUtils = BookChapterUtils.getInstance();

            checkAutoBuy(detailId);
            // Locks the comic in EpisodeCache for the whole session. onDestroy unlocks it.
            EpisodeCache.lockComic(detailId);

            bindViews();

            loadAnimations();

            initBrightness();

            updateLikeState(episodeId);

            showGuideOrRestore();

            startClockUpdate();

            layoutSecondaryEpisode();

            attachAdView(missionAdContainer);

            applyTheme();

            refreshFontSize();

            incrementAdCounter();

            loadEpisodeList(0);

            PageObserver observer = new PageObserver(BookReadActivity.this, "7");
            getLifecycle().addObserver(observer);

            // Starts read-time counting last, so setup time is not counted as reading.
            markStartTime();
        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the last stretch of reading time before the receiver and the auto-buy state are
        // released.
        uploadReadTime();
        unregisterReceiverSafe(batteryReceiver);
        handler.removeCallbacks(null);

        clearAutoBuy(detailId);
        EpisodeCache.unlockComic(detailId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeEvent(PostResult result) {
        if (result != null) {
            // Only like responses are handled. On success the cached episode is marked liked and
            // its count is raised by one before it is shown.
            if (ErrorCodes.LIKE_EPISODE == result.code) {
                if ("success".equals(result.status)) {
                    showToast(getApplicationContext(), R.string.like_episode_success);
                    ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
                    episode.likeStatus = true;
                    updateLikeView(true, ++episode.likeCount);
                } else {
                    if (!TextUtils.isEmpty(result.message)) {
                        showToastText(getApplication(), result.message);
                    } else {
                        showToast(getApplicationContext(), R.string.like_episode_failed);
                    }
                }
            }
        } else {
            showToast(getApplicationContext(), R.string.like_episode_failed);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves history each time the screen leaves the foreground.
        uploadReadRecord(episodeId);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError requestError) {
        // Like failures show a local toast. Every other request error goes to the parent handler.
        if (ErrorCodes.LIKE_EPISODE == requestError.code) {
            showToast(getApplicationContext(), R.string.like_episode_failed);
        } else {
            super.onRequestError(requestError);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Checks the ad option again and handles the return from the app detail page when the user
        // comes back.
        updateAdVisibility(false);
        requestAppNotice();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys match those read in readArguments. The offset is written only when it is
        // positive, so a restore without it keeps -1.
        savedInstanceState.putInt("detail_id", detailId);
        savedInstanceState.putInt("episode_id", episodeId);

        savedInstanceState.putString("content", bookChapterUtils.content.toString());

        int position = bookChapterUtils.getPosition();
        if (position > 0) {
            savedInstanceState.putInt("extra_char_offset", position);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(null);
    }

    /**
     * 显示推荐
     */
    @Override
    public void onRecommendShow() {
        recommendLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏推荐
     */
    @Override
    public void onRecommendDismiss() {
        recommendLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onAdDismissed() {
        // A dismissed ad re-attaches the ad view and clears the ad option in the purchase panel.
        super.onAdDismissed();
        attachAdView(missionAdContainer);
        disableAutoPay();
    }

    @Override
    protected void onAdNotFill() {
        super.onAdNotFill();
        // When no ad is filled, the panel is updated and a new interstitial load is tried after
        // one second.
        updateAdVisibility(false);
        scheduleAdShow();
    }

    @Override
    protected void onAdError(int vendor, int error) {
        super.onAdError(vendor, error);
        scheduleAdShow();
    }

    @Override
    protected void onUserProfileUpdated() {
        super.onUserProfileUpdated();
        // A changed profile re-checks the current episode's data, which can change purchase state.
        ensureEpisodeLoaded(episodeId, episodeIndex);
    }

    private void handleBackPress() {
        // With no chapter text held, the screen exits at once, with no ad and no dialogs.
        if (TextUtils.isEmpty(bookChapterUtils.content.toString())) {
            super.exitWithTransition();
        } else if (loadState == STATE_GET_CHAPTER) {
            // 章节仍在加载时，标记为已取消
            loadState = 2;
        } else {
            removeAdView(missionAdContainer);
            // The second press after the interstitial appeared closes and drops the ad instead of
            // running the exit steps again.
            if (adShown) {
                if (adView2 != null) {
                    adView2.closeAd();
                    adView2.setListener(null);
                    adView2 = null;
                }
            } else {
                bookReadView.recycleBitmaps();
                // Once the session has expired, a ready interstitial is shown instead of leaving.
                // adListener2.onAdClosed then finishes the activity.
                if (isSessionExpired()) {
                    if (adView2 != null) {
                        if (adView2.showIfReady()) {
                            LogDispatcher.reportGenericAd(BookReadActivity.this, "interstitial", adView2.getAdVendor(), "show");
                            adShown = true;
                            recordSessionTime();
                            return;
                        }
                    }
                }

                // Exit order: the reward-comment dialog if enabled, otherwise the favorite prompt
                // for comics not favorited (resetting the counter), and otherwise finish. In the
                // first two cases the screen stays open.
                if (GoodCommentUtils.isGiveRiceEnabled()) {
                    GoodCommentUtils.showDialogIfCanGive(BookReadActivity.this);
                } else if (!FavoriteManager.isFavorited(BookReadActivity.this, comicDetail) && shouldShowFavoriteDialog(adCounter)) {
                    adCounter = 0;
                } else {
                    finishWithResult();
                }
            }
        }
    }

    private void finishWithResult() {
        // Sets result code 1015 and calls the parent exit directly, so handleBackPress is not
        // entered again.
        setResult(1015, new Intent());
        super.exitWithTransition();
    }


    /**
     * 加载章节列表
     *
     * @param loadType
     */
    private void loadEpisodeList(final int loadType) {

        // EpisodeUtils picks the start index from the load type, the current index and the
        // adapter. Indexes outside 1 to episodesCount send no request.
        int startIndex = EpisodeUtils.resolveEpisodeIndex(loadType, episodeIndex, getReadAdapter());

        if (startIndex > 0 && startIndex <= comicDetail.episodesCount) {
            EpisodeUtils.loadEpisodes(loadType, comicDetail.comicId, comicDetail.episodesCount, startIndex, new EpisodeUtils.EpisodeLoadListener() {
                @Override
                public void onFailure(int loadType) {
                    EpisodeListAdapter adapter = getReadAdapter();
                    if (null != adapter) {
                        // Maps each failed load type to the retry state its listener clears: 0 to
                        // 2, 1 to 6 and 2 to 4.
                        switch (loadType) {
                            case 0:
                                adapter.setViewState(2);
                                break;
                            case 1:
                                adapter.setViewState(6);
                                break;
                            case 2:
                                adapter.setViewState(4);
                                break;
                        }
                    }
                }

                @Override
                public void onSuccess(int loadType, int startIndex, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                    EpisodeListAdapter adapter = getReadAdapter();
                    if (null != tocList && null != adapter) {
                        switch (loadType) {
                            case 0:
                                // A full load replaces the list, marks the current chapter and
                                // scrolls to it with EpisodeUtils' adjusted position.
                                adapter.setEpisodes(episodes,
                                        EpisodeUtils.needsLoadNext(episodes, comicDetail.episodesCount),
                                        EpisodeUtils.needsLoadPrevious(episodes), startIndex);
                                int selectedPosition = adapter.getEpisodePosition(episodeIndex);
                                adapter.setCurrentEpisode(selectedPosition);
                                int position = EpisodeUtils.adjustScrollIndex(tocList, selectedPosition);
                                tocList.scrollToPosition(position);
                                break;
                            case 2:
                                adapter.appendEpisodes(episodes,
                                        EpisodeUtils.needsLoadNext(episodes, comicDetail.episodesCount));
                                break;
                            case 1:
                                adapter.prependEpisodes(episodes, EpisodeUtils.needsLoadPrevious(episodes));
                                adapter.setCurrentEpisode(adapter.getEpisodePosition(episodeIndex));
                                // Keeps the visible rows in place after earlier episodes are added
                                // above them. The list scrolls down by rows × row height. For
                                // example, 20 prepended episodes move 20 rows while the header is
                                // still shown, or 19 once it is not.
                                int heightPixel = (int) getResources().getDimension(R.dimen.size_53);
                                if (null != episodes) {
                                    int scrollDistance = heightPixel * (episodes.size() - (
                                            adapter.isHeaderShown() ? 0 : 1));
                                    tocList.scrollBy(0, scrollDistance);
                                }
                                break;
                        }
                    }
                }

            });
        }
    }

    /**
     * 是否还有下一章
     *
     * @return true：可以继续
     */
    private boolean hasNextChapter() {
        // False until a detail is loaded. Otherwise it is true while the current index is below
        // the episode count.
        return (comicDetail == null) ? false : episodeIndex < comicDetail.episodesCount;
    }

    /**
     * Finds every view and attaches the listeners. It also reads the stored font mode and sizes
     * the table of contents. It relies on comicDetail for the purchase panel, so loadDetail must
     * run first.
     */
    private void bindViews() {


        // toolbar
        toolbar.setVisibility(View.GONE);

        // 顶部
        readFrameLayout = (RelativeLayout) findViewById(R.id.book_read_frame_layout);
        bookReadView = (BookReadView) findViewById(R.id.book_read_view);
        bookReadView.setOnTapListener(this);
        bookReadView.setUpdateProgressAccessible(progressListener);

        bookReadView.setChangeChapterListener(chapterChangeListener);

        recommendLayout = findViewById(R.id.book_recommend_layout);
        statusTitleView = (TextView) findViewById(R.id.book_status_title);
        recommendTitleView = (TextView) findViewById(R.id.recommend_title);
        recommendItemLayouts = new ConstraintLayout[3];
        int[] ids = {R.id.recommend_item_one, R.id.recommend_item_two, R.id.recommend_item_three};
        for (int i = 0; i < 3; i++) {
            recommendItemLayouts[i] = (ConstraintLayout) findViewById(ids[i]);
        }

        // 上方：标题和详情
        topMenuLayout = findViewById(R.id.book_top_menu_layout);
        topEpisodeTitleView = (TextView) findViewById(R.id.book_top_menu_episode_view);
        findViewById(R.id.top_function_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != comicDetail) {
                    openDetail(comicDetail.comicId);
                }
            }
        });
        findViewById(R.id.book_top_menu_more_view).setOnClickListener(moreClickListener);
        findViewById(R.id.book_top_menu_back_view).setOnClickListener(backClickListener);
        // Sets the titles early from the cached episode, before any chapter loads.
        updateEpisodeTitle();

        // 下方：目录、点赞、打赏、设置
        bottomMenuLayout = findViewById(R.id.book_bottom_menu_layout);
        catalogueIcon = (ImageView) findViewById(R.id.book_bottom_menu_catalogue);
        likeIcon = (ImageView) findViewById(R.id.book_bottom_menu_like_icon);
        likeCountView = (TextView) findViewById(R.id.book_bottom_menu_like_count);
        rewardIcon = (ImageView) findViewById(R.id.book_bottom_menu_reward);
        settingIcon = (ImageView) findViewById(R.id.book_bottom_menu_setting);

        catalogueIcon.setOnClickListener(catalogueClickListener);
        likeIcon.setOnClickListener(likeClickListener);
        rewardIcon.setOnClickListener(rewardClickListener);
        settingIcon.setOnClickListener(settingClickListener);

        // 自动购买、字号、字体类型、字体颜色
        secondMenuLayout = findViewById(R.id.book_bottom_second_menu_layout);
        autoPayLayout = findViewById(R.id.book_bottom_second_menu_auto_pay);
        autoPaySwitch = (Switch) autoPayLayout.findViewById(R.id.auto_purchase_check_box);
        simplifiedFontView = (TextView) findViewById(R.id.book_bottom_second_menu_font_simplified);
        traditionalFontView = (TextView) findViewById(R.id.book_bottom_second_menu_font_traditional);
        bigFontIcon = (ImageView) findViewById(R.id.book_bottom_second_menu_big_size_font);
        smallFontIcon = (ImageView) findViewById(R.id.book_bottom_second_menu_small_size_font);
        fontSizeView = (TextView) findViewById(R.id.book_bottom_second_menu_font_size);


        themeIcons = new ImageView[THEME_COLOR_IDS.length];
        for (int i = 0; i < THEME_COLOR_IDS.length; i++) {
            themeIcons[i] = (ImageView) findViewById(THEME_COLOR_IDS[i]);
            // Each swatch is tagged with its theme index for themeClickListener.
            themeIcons[i].setTag(Integer.valueOf(THEME_INDEXES[i]));
            themeIcons[i].setOnClickListener(themeClickListener);
        }

        brightnessSeekBar = (SeekBar) findViewById(R.id.item_brightness_progress);
        followSystemView = (TextView) findViewById(R.id.item_brightness_follow_system);
        autoPaySwitch.setOnCheckedChangeListener(autoBuyCheckedListener);

        simplifiedFontView.setOnClickListener(simplifiedClickListener);
        traditionalFontView.setOnClickListener(traditionalClickListener);
        bigFontIcon.setOnClickListener(fontBigClickListener);
        smallFontIcon.setOnClickListener(fontSmallClickListener);

        // Mode 1 means simplified text and anything else traditional, matching the values
        // setSimplifiedFont writes.
        int fontMode = PrefsHelper.getFontMode();
        if (fontMode == 1) {
            isSimplifiedFont = true;
        } else {
            isSimplifiedFont = false;
        }
        simplifiedFontView.setSelected(isSimplifiedFont);
        traditionalFontView.setSelected(!isSimplifiedFont);

        cartoonLayout = findViewById(R.id.read_cartoon_layout);
        tocLayout = findViewById(R.id.cartoon_toc_layout);
        tocTitleView = (TextView) tocLayout.findViewById(R.id.cartoon_toc_title);
        tocStatusView = (TextView) tocLayout.findViewById(R.id.cartoon_toc_status);
        tocList = (RecyclerView) tocLayout.findViewById(R.id.cartoon_toc_list);
        tocList.setLayoutManager(new LinearLayoutManager(this));
        // The table of contents takes 65% of the screen width, the same value getTocWidth gives
        // the adapter.
        tocLayout.setLayoutParams(new FrameLayout.LayoutParams(getTocWidth(), FrameLayout.LayoutParams.MATCH_PARENT));
        cartoonLayout.setVisibility(View.GONE);
        cartoonLayout.setOnClickListener(cartoonHideListener);

        // 电池
        batteryImage = (ImageView) findViewById(R.id.book_read_battery_image_view);
        batteryBgImage = (ImageView) findViewById(R.id.book_read_battery_bg_image_view);
        systemTimeView = (TextView) findViewById(R.id.book_read_system_time_text_view);
        percentView = (TextView) findViewById(R.id.book_read_percent_text_view);
        secondaryEpisodeView = (TextView) findViewById(R.id.book_secondary_episode_text_view);
        systemTimeView.setText(AppUtils.getCurrentTimeString());

        updateSecondaryEpisodeTitle();

        loadingView = findViewById(R.id.loading);
        loadingView.setBackgroundColor(Color.TRANSPARENT);
        errorLayout = findViewById(R.id.error_layout);
        errorLayout.setOnClickListener(retryClickListener);
        errorLayout.setVisibility(View.GONE);
        errorText = (TextView) errorLayout.findViewById(R.id.text_error_view);


        // 广告
        missionAdContainer = (FrameLayout) findViewById(R.id.read_book_ad_mission_interstitial_container);
        adContainer = (FrameLayout) findViewById(R.id.read_book_ad_interstitial_container);

        // The purchase panel wraps an existing layout. Its comic id and buy type are set only when
        // a detail is loaded.
        View itemView = findViewById(R.id.read_book_purchase_layout);
        purchaseView = new PurchaseOptionsView(itemView);
        if (null != comicDetail) {
            purchaseView.setComicId(comicDetail.comicId);
            purchaseView.setBuyType(comicDetail.type);
        }
        purchaseView.setAutoPurchaseListener(autoBuyCheckedListener);
        purchaseView.setErrorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel's error row retries the episode check for the current chapter.
                ensureEpisodeLoaded(episodeId, episodeIndex);
            }
        });
        purchaseView.setUnsupportedListener(new PurchaseOptionsView.UnsupportedListener() {
            @Override
            public void onLinkClick(String link) {
                handleUrl(link);
            }
        });
    }

    /**
     * 加载各种动画
     */
    private void loadAnimations() {
        topInAnimation = AnimationUtils.loadAnimation(this, R.anim.top_in);
        topOutAnimation = AnimationUtils.loadAnimation(this, R.anim.top_out);
        bottomInAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        bottomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        secondaryBottomInAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        secondaryBottomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.secondary_bottom_out);
        AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        leftInAnimation = AnimationUtils.loadAnimation(this, R.anim.left_in);
        leftOutAnimation = AnimationUtils.loadAnimation(this, R.anim.left_out);

    }

    /**
     * 自动获取上次保存的亮度并显示
     */
    private void initBrightness() {
        // Shows the saved values on the controls. Tapping follow-system flips the selected state
        // and keeps the stored brightness level.
        saveBrightness(PrefsHelper.isFollowSystemBrightness(this),
                PrefsHelper.getApplicationBrightness(this));
        brightnessSeekBar.setOnSeekBarChangeListener(seekBarListener);
        followSystemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBrightness(!v.isSelected(),
                        PrefsHelper.getApplicationBrightness(BookReadActivity.this));
            }
        });
    }

    /**
     * 检查是否已加载漫画详情
     *
     * @return true是加载了
     */
    private boolean loadDetail() {
        // Needs both ids to be non-negative. It prefers the loaded detail; otherwise it starts an
        // async fetch and uses any cached detail for now. If the downloaded copy of this episode
        // has state 2, the downloaded episode list is used and every index is lowered by one, so a
        // stored 5 becomes 4, before caching. It returns true only when a detail is set.
        boolean dataReady = false;
        if (detailId >= 0 && episodeId >= 0) {
            currentEpisodeId = episodeId;
            ComicDetailResult localResult = HttpApi.loadComicDetail(detailId);
            if (localResult != null) {
                comicDetail = localResult.detail;
            } else {
                HttpApi.fetchComicDetailAsync(detailId, true,
                        ErrorCodes.DETAIL_FLAG, eventBus);
                localResult = AppDataCache.getComicDetail(detailId);
                if (null != localResult) {
                    ComicDetailResult.ComicDetail detail = localResult.detail;
                    if (null != detail) {
                        comicDetail = detail;
                    }
                }
            }

            if (2 == DownloadHelper.getDetailEpisodeState(
                    (comicDetailResult = DownloadHelper.buildBookComicDetail(detailId)).detail, episodeId)) {
                ComicDetailResult result = new ComicDetailResult();
                if (null == comicDetail) {
                    comicDetail = comicDetailResult.detail;
                    result.timestamp = comicDetailResult.timestamp;
                } else {
                    comicDetail.episodes = comicDetailResult.detail.episodes;
                    if (null != localResult) {
                        result.timestamp = localResult.timestamp;
                    }
                }
                result.detail = comicDetail;
                ComicDetailEpisodesResult.ComicEpisode[] episodes = result.detail.episodes;
                if (null != episodes && episodes.length != 0) {
                    int length = episodes.length;
                    for (int i = 0; i < length; i++) {
                        episodes[i].index--;
                    }
                    EpisodeCache.cacheEpisodes(comicDetail.comicId,
                            comicDetail.episodes);
                }
            }
            if (null != comicDetail) {
                dataReady = true;
            }
        }
        return dataReady;
    }

    /**
     * 从上次阅读的位置继续
     */
    private void resumeAtLastEpisode() {
        // The page comes from local history, or 0 with none. The index comes from the cached
        // episode, otherwise from the history's last episode.
        ComicDetailResult.ComicDetail detail = HistoryDao.queryBookDetail(
                BookReadActivity.this, comicDetail.comicId, episodeId);
        if (null != detail) {
            lastPosition = detail.lastPage;
        } else {
            lastPosition = 0;
        }
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
        if (null != episode) {
            episodeIndex = episode.index;
            tempEpisodeIndex = episodeIndex;
        } else if (null != detail) {
            tempEpisodeIndex = episodeIndex = detail.lastEpisode;
        }
        loadEpisode(tempEpisodeIndex);
    }

    private void loadAd() {
        // Members get no interstitial. Otherwise it loads only when the month card has expired,
        // replacing any earlier view and resetting adShown.
        if (MemberChecker.isMember()) {
            return;
        }

        if (PrefsHelper.isMonthCardExpired(getApplicationContext())) {
            if (adView2 != null) {
                adContainer.removeView(adView2);
                adView2.setListener(null);
                adView2 = null;
            }
            adShown = false;
            adView2 = new InterstitialAdView(this);
            adView2.setPosition("book_reader");
            adView2.load();
            adContainer.addView(adView2);
            adView2.setListener(adListener2);
        }
    }

    private void markStartTime() {
        // Sets the start time that accumulateReadTime measures from.
        lastReadTimeMillis = System.currentTimeMillis();
    }
}
