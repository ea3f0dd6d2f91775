/*
 * Shows one comic episode as a vertical list of picture pages and moves between episodes. Pages
 * come from local storage for downloaded episodes, or from two network requests whose results
 * arrive as event-bus events: one for the pictures and one for an optional banner. The flags
 * pictureLoaded, customContentLoaded and showDownloadedPicture decide when showPictures builds the
 * list. After the pages, the shared items list that backs the adapter gains an ad slot, a footer,
 * recommendations and hot comments. The class also tracks reading time, saves history, pages the
 * table of contents, posts comments and likes, and reacts to its superclass's purchase and ad
 * callbacks.
 */
package com.sysato.comic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ActivityUtils;
import com.book.fiction.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.sysato.comic.apps.EpisodeBuyActivity;
import com.sysato.comic.apps.EpisodeCommentActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.layouts.dialog.CommentEditDialogFragment;
import com.sysato.comic.layouts.dialog.SensitiveContentView;
import com.sysato.comic.layouts.layoutManager.ReadLinearLayoutManager;
import com.sysato.comic.layouts.read.ReadControlLayout;
import com.sysato.comic.layouts.read.ReadRecyclerView;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.CloudHistorySync;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.MissionReporter;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.logics.push.PushMessageManager;
import com.sysato.comic.models.ApiCartoonsRecommendResult;
import com.sysato.comic.models.ApiComicPicturesResult;
import com.sysato.comic.models.ApiEpisodeCommentResult;
import com.sysato.comic.models.AppConfigResult;
import com.sysato.comic.models.ComicCustomContentResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.buy.BuyEpisodeInfoResult;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdNative;
import com.bravovio.web.RequestError;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.adapter.EpisodeListAdapter;
import app.home.recommend.AdBinder;
import app.home.recommend.AdItem;
import app.home.recommend.BaseItem;
import app.home.recommend.CommentBinder;
import app.home.recommend.CommentsItem;
import app.home.recommend.DetailItem;
import app.home.recommend.EmptyBinder;
import app.home.recommend.EmptyItem;
import app.home.recommend.ErrorBinder;
import app.home.recommend.ErrorItem;
import app.home.recommend.FooterBinder;
import app.home.recommend.FooterItem;
import app.home.recommend.LoadingBinder;
import app.home.recommend.LoadingItem;
import app.home.recommend.PictureBinder;
import app.home.recommend.RecommendBinder;
import app.home.recommend.RecommendItem;
import analytics.AnalyticsUtil;
import analytics.LogDispatcher;
import app.buy.ui.PayClickEvent;
import app.buy.ui.PurchaseOptionsView;
import app.config.AppConfig;
import app.config.ErrorCodes;
import app.download.DownloadHelper;
import app.cache.EpisodeCache;
import app.buy.event.BuyEpisodeFailed;
import app.buy.event.BuyEpisodeSuccess;
import app.buy.event.ShowContentResult;
import app.player.callback.EpisodeListListener;
import app.selection.AppUtils;
import app.selection.ClickThrottle;
import app.selection.EpisodeUtils;
import app.selection.GoodCommentUtils;
import app.selection.MemberChecker;
import app.context.SdkConfig;

import com.drakeet.multitype.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * comicDetail, eventBus, toolbar, customContentView, handler and pushMessageView are used
 * unqualified without being declared here, so they are inherited. comicDetail must be non-null
 * once onCreate passes loadDetail, because many handlers below dereference it without a check.
 */
public class ReadActivity extends EpisodeBuyActivity {
    private static final String logTag = ComicLog.tagFor(ReadActivity.class);
    private static final String adLogTag = AdLogger.tagFor(ReadActivity.class);
    private ReadControlLayout readView;
    /**
     * Pictures of the episode on screen, or null while a new episode is loading. showPictures may
     * replace it with a copy that has the custom banner spliced in. calcReadProgress and
     * accumulateReadTime read its length as the page count.
     */
    private ApiComicPicturesResult pictureResult;
    private AdNative nativeAd;
    /**
     * Set once setPictureResult has built the page items, so repeated refreshAdapterData calls for
     * the same episode only add the trailing items. Every reset clears it, and so does a finished
     * download of the current episode, so the pages are rebuilt.
     */
    private boolean picturesShown;
    /**
     * Lets onAdReceived act on only the first callback of the current AdNative; loadNativeAd
     * clears it when it destroys the previous ad.
     */
    private boolean adReceived;
    /**
     * True once the picture request has finished, whether with data, a failed status or a
     * RequestError. That lets showPictures go on and show the error item instead of waiting.
     */
    private boolean pictureLoaded;
    /**
     * One-based position of the episode being read in the episode list, compared with
     * episodesCount for next and previous. It is an index, unlike episodeId, which is the server
     * id.
     */
    private int currentEpisode = 1;
    /**
     * Server id of the episode being read. It is -1 when the launching intent lacks it; restoreIds
     * rejects that value and canGoNext checks for it too.
     */
    private int episodeId;
    /**
     * Item position to scroll to when the page items are set. restoreIds and restoreLastPage fill
     * it, resetCartoonContent sets it to 0, and onConfigurationChanged sets it to the last visible
     * position.
     */
    private int lastPage = -1;
    /**
     * First visible item, saved just before an orientation the user picks is applied.
     * onConfigurationChanged scrolls back to it after the list is rebuilt.
     */
    private int savedScrollPosition;
    /**
     * Host of the first picture URL followed by the backup hosts of the picture result, built in
     * onCartoonPicturesEvent; initAdapter passes the array to PictureBinder.
     */
    private String[] hostNames;
    private ReadLinearLayoutManager layoutManager;
    /**
     * Banner from the custom content request. showPictures splices it into the pages once and then
     * sets it to null, so later calls do not insert it again.
     */
    private ComicCustomContentResult.ComicCustomContent customContent;
    private boolean customContentLoaded;
    private int detailId;
    private ComicDetailResult detailResult;
    /**
     * Time of the last accepted previous or next action; both ignore a second tap within 1000 ms
     * of it.
     */
    private long lastNavigateTime;
    /**
     * Download state of the starting episode, read once in loadDetail. resolveEpisode shows local
     * pictures for 2, a placeholder for 1, and fetches from the network otherwise. The broadcast
     * receiver also writes 2 into an episode once its download finishes.
     */
    private int episodeDownloadState;
    /**
     * Index the reader is moving to. Navigation sets it before loadEpisodePictures, which copies
     * it into currentEpisode.
     */
    private int targetEpisode = 1;
    /**
     * List handed to PictureBinder. Before a new set of pages is bound, each entry is evicted from
     * Fresco's memory cache and the list is emptied.
     */
    private List<Uri> imageUris = new ArrayList<>();
    /**
     * Backing list of the adapter. addItem keeps at most one item per view type, while page items
     * are added directly. Collections.sort orders the list, so display order comes from the items'
     * natural ordering, not the order they were added.
     */
    private List<BaseItem> items = new ArrayList<>();
    private MultiTypeAdapter adapter;
    private ReadRecyclerView recyclerView;
    private ArrayList<ApiEpisodeCommentResult.ApiEpisodeComment> comments;
    private List<ApiCartoonsRecommendResult.ApiCartoonsRecommend> recommends;
    /**
     * Start, in epoch milliseconds, of the span not yet counted. It stays 0 until onCreate calls
     * resetReadTimer, and while it is 0 accumulateReadTime does nothing.
     */
    private long readStartTime;
    /**
     * Milliseconds of counted reading not yet reported; uploadReadTime sends it in whole seconds
     * and sets it back to 0.
     */
    private long totalReadTime;
    /**
     * Width in pixels used to scale page heights in calcReadProgress; updated on create and on
     * every configuration change.
     */
    private int screenWidth;
    /**
     * True while the pages come from local storage. showPictures then runs even if the custom
     * content has not answered, and the event handlers stop calling showPictures themselves.
     */
    private boolean showDownloadedPicture;
    /**
     * Count of episodes opened in this activity, passed to shouldShowFavoriteDialog on back; it is
     * set to 0 when that dialog is chosen.
     */
    private int exitPromptCount = 0;

    /**
     * Handles two broadcasts on one receiver: a finished download of some episode, and battery
     * changes for the on-screen battery indicator. It is registered in onCreate and removed in
     * onDestroy.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if ("download_update_comic_broadcast".equals(action)) {
                        // The index defaults to -1 when the extra is absent, which the range check
                        // of 1 to episodesCount then rejects, so no episode is marked.
                        int episodeIndex = intent.getIntExtra("download_episode_index", -1);
                        ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes = getEpisodeList();
                        if (comicDetail != null && episodes != null) {
                            ComicDetailEpisodesResult.ComicEpisode episode = findEpisodeInList(episodes, episodeIndex);
                            if (episodeIndex > 0 && episodeIndex <= comicDetail.episodesCount && episode != null) {
                                // Marks the cached episode as downloaded, so later reads of
                                // downloadState see the local copy.
                                episode.downloadState = 2;
                            }
                            int downloadEpisodeId = intent.getIntExtra("download_episode_id", -1);
                            // Only a download of the episode on screen switches the view. Clearing
                            // picturesShown first makes setPictureResult rebuild the page items
                            // from the local files instead of keeping the network ones.
                            if (episodeId == downloadEpisodeId) {
                                picturesShown = false;
                                showDownloadedPictures(episodeId);
                            }
                        }
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        // The level is treated as a percentage and turned into a fraction of the
                        // indicator's full width. For example, level 45 with a 40 px background
                        // drawable gives a fill 18 px wide, with the height matching the
                        // background.
                        float currentLevel = level / 100.0f;
                        int batteryBgWidth = readView.pageInfoBatteryBg.getDrawable().getIntrinsicWidth();
                        int batteryBgHeight = readView.pageInfoBatteryBg.getDrawable().getIntrinsicHeight();
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) readView.pageInfoBattery.getLayoutParams();
                        params.width = (int) (batteryBgWidth * currentLevel);
                        params.height = batteryBgHeight;
                        readView.pageInfoBattery.requestLayout();
                    }
                }
            }
        }
    };
    private int functionCommentCount = 0;
    /**
     * Pages the table of contents as it scrolls. Reaching the first row while the header is shown
     * loads the page before (action 1); reaching the last row while more are available loads the
     * page after (action 2). Nothing is requested while EpisodeUtils reports a load in progress,
     * so repeated scroll events do not start duplicate loads.
     */
    private RecyclerView.OnScrollListener tocScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (EpisodeUtils.isLoading()) {
                return;
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            EpisodeListAdapter adapter = getTocAdapter();
            if (adapter != null) {
                if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (firstVisibleItem == 0 && adapter.isHeaderShown()) {
                        loadEpisodeList(1);
                    } else if (lastVisibleItem == adapter.getItemCount() - 1 && adapter.isMoreAvailable()) {
                        loadEpisodeList(2);
                    }
                }
            }
        }
    };

    private View.OnClickListener menuMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMenuDialog("read_menu_dialog_tag");
            if (comicDetail != null) {
                LogDispatcher.reportReadTopShare(ReadActivity.this, comicDetail.comicId, episodeId, AnalyticsUtil.getTypeName(comicDetail.type));
            }
        }
    };

    /**
     * Back goes through exitWithTransition, which this class overrides to run handleBackPress, so
     * the favorite and rating prompts can stop the exit.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitWithTransition();
        }
    };
    /**
     * Writing a comment needs a login. The edit dialog is built in createDialogFragmentByTag and
     * pre-filled with the current draft.
     */
    private View.OnClickListener commentEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UserSession.hasAccessToken()) {
                showDialog("edit_dialog_tag");
                readView.hideFunctions(true);
            } else {
                showFastLoginDialog();
            }
        }
    };
    /**
     * Sends the draft from the control bar directly; sendComment repeats the login check and also
     * rejects empty text and a missing network.
     */
    private View.OnClickListener sendCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UserSession.hasAccessToken()) {
                if (readView != null) {
                    sendComment(readView.getEditTextContent());
                }
            } else {
                showFastLoginDialog();
            }
        }
    };
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goNextEpisode();
            LogDispatcher.reportReadNextEpisode(ReadActivity.this, comicDetail.comicId, episodeId, AnalyticsUtil.getTypeName(comicDetail.type));
        }
    };
    /**
     * Opens the table of contents and starts it around the current episode with action 0. The view
     * state set before loading is the same one the header retry uses.
     */
    private View.OnClickListener catalogueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            readView.showCartoonToc();
            if (comicDetail != null) {
                readView.setTocTitle(comicDetail.title);
                readView.setTotalCount(comicDetail.status, comicDetail.episodesCount);
                EpisodeListAdapter adapter = getTocAdapter();
                if (adapter != null) {
                    adapter.setViewState(1);
                }
                loadEpisodeList(0);
            }
        }
    };
    /**
     * Each row's tag holds its adapter position. Choosing the episode already being read only
     * closes the panel; any other episode moves the highlight and jumps there.
     */
    private View.OnClickListener tocItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            readView.hideCartoonToc();
            Object obj = v.getTag();
            if (obj != null) {
                int position = (Integer) obj;
                EpisodeListAdapter adapter = getTocAdapter();
                if (adapter != null) {
                    ComicDetailEpisodesResult.ComicEpisode episode = adapter.getEpisode(position);
                    if (episode != null && episode.index != currentEpisode) {
                        adapter.setCurrentEpisode(adapter.getEpisodePosition(episode.index));
                        jumpToEpisode(episode.index);
                    }
                }
            }
        }
    };
    /**
     * The three retry listeners each pair a view state with a load action: the header uses state 1
     * with action 0, the footer state 3 with action 2, and the other retry state 5 with action 1.
     * When those actions fail, loadEpisodeList sets states 2, 4 and 6 respectively.
     */
    private View.OnClickListener tocFirstClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpisodeListAdapter adapter = getTocAdapter();
            if (adapter != null) {
                adapter.setViewState(1);
                scrollTocBy();
            }
            loadEpisodeList(0);
        }
    };
    private View.OnClickListener tocLastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpisodeListAdapter adapter = getTocAdapter();
            if (adapter != null) {
                adapter.setViewState(3);
                scrollTocBy();
            }
            loadEpisodeList(2);
        }
    };
    private View.OnClickListener tocPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpisodeListAdapter adapter = getTocAdapter();
            if (adapter != null) {
                adapter.setViewState(5);
                scrollTocBy();
            }
            loadEpisodeList(1);
        }
    };
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!UserSession.hasAccessToken()) {
                showFastLoginDialog();
            } else {
                openCommentPage();
            }
        }
    };
    /**
     * markEpisodeRead only posts a like when the cached episode is not yet liked; the reply comes
     * back as a PostResult event.
     */
    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markEpisodeRead();
            if (comicDetail != null) {
                LogDispatcher.reportReadLike(ReadActivity.this, comicDetail.comicId, episodeId, AnalyticsUtil.getTypeName(comicDetail.type));
            }
        }
    };
    /**
     * Acts only when the chosen orientation differs from the stored one. It saves the first
     * visible item so onConfigurationChanged can return to it after the layout is rebuilt.
     */
    private ReadControlLayout.OrientationChangedListener orientationListener = new ReadControlLayout.OrientationChangedListener() {
        @Override
        public void onOrientationChanged(int orientation) {
            if (PrefsHelper.getScreenOrientation(ReadActivity.this) != orientation) {
                savedScrollPosition = layoutManager.findFirstVisibleItemPosition();
                setOrientation(orientation);
            }
        }
    };
    /**
     * The edit dialog reports its text back. The draft is stored in the control bar either way,
     * and is posted only when the dialog was closed by sending.
     */
    private app.player.listener.ResultListener commentSendListener = new app.player.listener.ResultListener() {
        @Override
        public void onResult(String text, boolean sending, String texts) {
            if (readView != null) {
                readView.setEditTextContent(texts);
                readView.showFunctions(false);
            }
            if (sending) {
                sendComment(texts);
            }
        }
    };
    private ResultListener commentPostCallback = new ResultListener() {
        @Override
        public void onResult(ResponseData responseData) {
            // Only responses tagged with the comment-post code are handled. A null data object is
            // shown as a network error, and only a "success" status clears the draft.
            if (ErrorCodes.COMMENT_POST == responseData.code) {
                Object obj = responseData.data;
                if (obj != null) {
                    PostResult result = (PostResult) obj;
                    if ("success".equals(result.status)) {
                        if (readView != null) {
                            readView.setEditTextContent(null);
                        }
                        Toast.makeText(ReadActivity.this, R.string.detail_comment_send_success_text, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ReadActivity.this, R.string.detail_comment_send_fail_text, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ReadActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Saved state wins over the intent, and the two use different keys for the page ("last_page"
     * against "last_page_record"). The result is true only for a positive detail id and a
     * non-negative episode id. A missing intent leaves detailId at 0, so the activity finishes in
     * onCreate.
     */
    private boolean restoreIds(Bundle savedState) {
        boolean restored = false;
        if (savedState != null) {
            episodeId = savedState.getInt("episode_id");
            lastPage = savedState.getInt("last_page", 0);
            detailId = savedState.getInt("detail_id", -1);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                detailId = intent.getIntExtra("detail_id", -1);
                episodeId = intent.getIntExtra("episode_id", -1);
                lastPage = intent.getIntExtra("last_page_record", 0);
            }
        }
        restored = detailId > 0 && episodeId >= 0;
        return restored;
    }

    /**
     * Returns how far the reader is, in screen widths, by adding the displayed height of every
     * page before the given one, each scaled to screen width. With a 1080 px screen and two
     * earlier 800x1200 pages, each counts 1200*1080/800 = 1620 px, a total of 3240, giving 3.0.
     * The page is clamped into range, pages with zero width or height add nothing, and with no
     * pictures loaded the result is 0.
     */
    private float calcReadProgress(int page) {
        float result;
        if (pictureResult != null && pictureResult.pictures != null) {
            if (page < 0) {
                page = 0;
            } else if (page >= pictureResult.pictures.length) {
                page = pictureResult.pictures.length - 1;
            }

            int totalHeight = 0;
            for (int i = 0; i < page; i++) {
                ApiComicPicturesResult.ApiPictureResult picture = pictureResult.pictures[i];
                int picWidth = picture.width;
                int picHeight;
                if (picWidth > 0 && (picHeight = picture.height) > 0) {
                    totalHeight += picHeight * screenWidth / picWidth;
                }
            }
            result = (float) totalHeight / screenWidth;
        } else {
            result = 0.0f;
        }
        return result;
    }

    /**
     * Asks for the three hottest comments of the current episode and fills the existing
     * CommentsItem in place, also updating the count in the control bar. ClickThrottle can skip
     * the whole request when it follows another action too closely; the old comments then stay
     * shown.
     */
    private void loadHotComments() {
        ComicLog.logSilent(logTag, "getReadComments: ");
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (comments != null) {
            comments.clear();
        }
        functionCommentCount = 0;
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(ResponseData responseData) {
                if (responseData != null) {
                    Object data = responseData.data;
                    if (data instanceof ApiEpisodeCommentResult) {
                        ApiEpisodeCommentResult apiEpisodeCommentResult = (ApiEpisodeCommentResult) data;
                        ComicLog.logSilent(logTag, "getEpisodeCommentMessageByFresh onDataLoadFinished: " + data.toString());
                        functionCommentCount = apiEpisodeCommentResult.total;
                        if (readView != null) {
                            readView.setFunctionCommentCount(functionCommentCount);
                        }
                        comments = (ArrayList<ApiEpisodeCommentResult.ApiEpisodeComment>) apiEpisodeCommentResult.data;
                        for (int i = 0; i < items.size(); i++) {
                            BaseItem item = items.get(i);
                            if (item instanceof CommentsItem) {
                                CommentsItem commentsItem = (CommentsItem) item;
                                commentsItem.totalCount = functionCommentCount;
                                commentsItem.comments = comments;
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                }
            }
        };
        HttpApi.fetchEpisodeComments("hot", episodeId, 3, listener);
    }

    /**
     * Fills the RecommendItem with other titles when the server returns some. An empty list,
     * missing data or a null response removes that item from the list instead. showPictures only
     * calls this on the last episode.
     */
    private void loadRecommends() {
        ComicLog.logSilent(logTag, "getRecommends: ");
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(ResponseData responseData) {
                ComicLog.logSilent(logTag, "getCartoonRecommend onDataLoadFinished: " + "result = " + responseData);
                if (responseData != null) {
                    Object data = responseData.data;
                    if (data != null) {
                        ApiCartoonsRecommendResult apiCartoonsRecommendResult = (ApiCartoonsRecommendResult) data;
                        ComicLog.logSilent(logTag, "getCartoonRecommend onDataLoadFinished: " + data.toString());
                        if (apiCartoonsRecommendResult.data != null && apiCartoonsRecommendResult.data.size() > 0) {
                            recommends = apiCartoonsRecommendResult.data;
                            for (int i = 0; i < items.size(); i++) {
                                BaseItem item = items.get(i);
                                if (item instanceof RecommendItem) {
                                    RecommendItem recommendItem = (RecommendItem) item;
                                    recommendItem.detail = comicDetail;
                                    recommendItem.position = episodeId;
                                    recommendItem.recommends = recommends;
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        } else {
                            for (int i = 0; i < items.size(); i++) {
                                BaseItem item = items.get(i);
                                if (item instanceof RecommendItem) {
                                    items.remove(item);
                                    adapter.notifyItemRemoved(i);
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < items.size(); i++) {
                            BaseItem item = items.get(i);
                            if (item instanceof RecommendItem) {
                                items.remove(item);
                                adapter.notifyItemRemoved(i);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        BaseItem item = items.get(i);
                        if (item instanceof RecommendItem) {
                            items.remove(item);
                            adapter.notifyItemRemoved(i);
                        }
                    }
                }
            }
        };
        HttpApi.fetchCartoonsRecommend(comicDetail.comicId, listener);
    }

    /**
     * Creates the table-of-contents adapter on first use and attaches its click, retry and scroll
     * listeners only then, so they are never registered twice. The display width is refreshed on
     * every call. Returns null while the control layout has no list.
     */
    private EpisodeListAdapter getTocAdapter() {
        EpisodeListAdapter adapter = null;
        RecyclerView tocRecyclerView = readView.getTocRecyclerView();
        if (tocRecyclerView != null) {
            adapter = (EpisodeListAdapter) tocRecyclerView.getAdapter();
            if (adapter == null) {
                adapter = new EpisodeListAdapter(this);
                adapter.setItemClickListener(tocItemClickListener);
                adapter.setHeaderRetryListener(tocFirstClickListener);
                adapter.setFooterRetryListener(tocLastClickListener);
                adapter.setAltRetryListener(tocPageClickListener);
                tocRecyclerView.setAdapter(adapter);
                tocRecyclerView.addOnScrollListener(tocScrollListener);
            }
            adapter.setDisplayWidth(readView.getTocViewWidth());
        }
        return adapter;
    }

    /**
     * Opens the comment page for this episode; detailId is sent as the cartoon id.
     */
    private void openCommentPage() {
        Intent intent = new Intent(ReadActivity.this, EpisodeCommentActivity.class);
        Bundle args = new Bundle();
        args.putInt("cartoon_id", detailId);
        args.putInt("cartoon_type", comicDetail.type);
        args.putInt("episode_id", episodeId);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * True when the current episode's index is below episodesCount; with 10 episodes, index 10
     * gives false. An episode missing from the cache counts as index 0, so the method then reports
     * more episodes whenever the count is positive.
     */
    private boolean hasMoreEpisodes() {
        boolean hasMore = false;
        if (comicDetail == null) {
            return hasMore;
        }
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
        int episodeIndex = 0;
        if (episode != null) {
            episodeIndex = episode.index;
        }
        hasMore = episodeIndex < comicDetail.episodesCount;
        return hasMore;
    }

    /**
     * Linear scan; true only if no item in the list has the given view type.
     */
    private boolean isItemTypeAbsent(int viewType) {
        for (BaseItem item : items) {
            if (item.getViewType() == viewType) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the stored brightness settings. The follow-system button toggles against its current
     * selected state while keeping the stored app brightness.
     */
    private void initBrightness() {
        saveBrightness(PrefsHelper.isFollowSystemBrightness(this),
                PrefsHelper.getApplicationBrightness(this));
        readView.setBrightnessSeekBarListener(seekBarListener);
        readView.setFollowSystemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBrightness(!v.isSelected(),
                        PrefsHelper.getApplicationBrightness(ReadActivity.this));
            }
        });
    }

    /**
     * Builds the comic detail the reader needs and returns false if there is none. The local
     * detail from downloads is built first, to learn the starting episode's download state. Then a
     * stored network detail is used if present; otherwise an async fetch starts, answered in
     * onEventMainThread(ComicDetailResult), and the cache is tried.
     */
    private boolean loadDetail() {
        boolean loaded = true;
        detailResult = DownloadHelper.buildComicDetail(detailId);
        AppDataCache.cacheComicDetail(detailResult);
        episodeDownloadState = DownloadHelper.getDetailEpisodeStatus(detailResult.detail,
                episodeId);

        ComicDetailResult comicDetailResult = HttpApi.loadComicDetail(detailId);
        if (comicDetailResult == null) {
            HttpApi.fetchComicDetailAsync(detailId, true, ErrorCodes.DETAIL_FETCH, eventBus);
        }
        if (comicDetailResult == null) {
            comicDetailResult = AppDataCache.getComicDetail(detailId);
        }
        // Because && binds tighter than ||, this reads as: a full network detail, or local
        // episodes, or a downloaded starting episode. The check further down still forces false
        // when no detail was found.
        loaded = comicDetailResult != null && comicDetailResult.detail != null ||
                 detailResult.detail.episodes != null || episodeDownloadState == 2;
        if (comicDetailResult != null) {
            ComicDetailResult.ComicDetail detail = comicDetailResult.detail;
            if (detail != null) {
                this.comicDetail = detail;
            }
        }
        // For a downloaded starting episode the local episode list is used, either as the whole
        // detail or merged into the network one. Each episode index is then lowered by one before
        // the list is cached, so an episode stored with index 3 is cached with index 2. These are
        // the same objects as in detailResult.
        if (2 == episodeDownloadState) {
            ComicDetailResult newResult = new ComicDetailResult();
            if (comicDetail == null) {
                comicDetail = detailResult.detail;
                newResult.timestamp = detailResult.timestamp;
            } else {
                comicDetail.episodes = detailResult.detail.episodes;
                if (comicDetailResult != null) {
                    newResult.timestamp = comicDetailResult.timestamp;
                }
            }
            newResult.detail = comicDetail;
            if (newResult.detail.episodes != null && newResult.detail.episodes.length > 0) {
                for (ComicDetailEpisodesResult.ComicEpisode episode : newResult.detail.episodes) {
                    episode.index--;
                }
                EpisodeCache.cacheEpisodes(comicDetail.comicId, comicDetail.episodes);
            }
        }
        if (comicDetail == null) {
            loaded = false;
        }
        return loaded;
    }

    private void bindReadViewListeners() {
        readView.setFunctionCatalogueClickListener(catalogueClickListener);
        readView.setFunctionCommentClickListener(commentClickListener);
        readView.setFunctionLikeClickListener(likeClickListener);
        readView.setOrientationChangedListener(orientationListener);
        readView.setSubscribeBoxChangeListener(autoBuyCheckedListener);
    }

    /**
     * Item prefetch follows the app config flag and stays off when no config is cached; the call
     * is skipped before Lollipop.
     */
    private void applyLayoutConfig() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppConfigResult.AppConfig appConfig = AppDataCache.getAppConfig();
            if (layoutManager != null) {
                if (appConfig != null) {
                    layoutManager.setItemPrefetchEnabled(appConfig.androidComicPrefetchEnabled);
                } else {
                    layoutManager.setItemPrefetchEnabled(false);
                }
            }
        }
    }

    /**
     * Creates a new layout manager and adapter on every call, which onConfigurationChanged relies
     * on to rebuild the list for the new size. It registers one binder per item class and gives
     * the page, footer and comment binders their click handlers, so their behavior lives here.
     */
    private void initAdapter() {
        layoutManager = new ReadLinearLayoutManager(getApplication());
        applyLayoutConfig();
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MultiTypeAdapter();
        adapter.register(DetailItem.class, new PictureBinder(imageUris, hostNames));
        adapter.register(LoadingItem.class, new LoadingBinder());
        adapter.register(EmptyItem.class, new EmptyBinder());
        adapter.register(AdItem.class, new AdBinder());
        ErrorBinder errorBinder = new ErrorBinder();
        errorBinder.setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEpisode(episodeId);
            }
        });
        // Returning false lets the touch continue to the error view after the controls are
        // toggled.
        errorBinder.setTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                readView.toggleControls();
                return false;
            }
        });
        adapter.register(ErrorItem.class, errorBinder);
        FooterBinder footerBinder = new FooterBinder();
        footerBinder.setLikeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markEpisodeRead();
                if (comicDetail != null) {
                    LogDispatcher.reportReadLike(getApplicationContext(), comicDetail.comicId, episodeId,
                            AnalyticsUtil.getTypeName(comicDetail.type));
                }
            }
        });
        footerBinder.setRewardClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReward();
                if (comicDetail != null) {
                    LogDispatcher.reportReadBottomReward(getApplicationContext(), comicDetail.comicId, episodeId,
                            AnalyticsUtil.getTypeName(comicDetail.type));
                }
            }
        });
        footerBinder.setShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog("menu_footer_share_data");
                if (comicDetail != null) {
                    LogDispatcher.reportReadShare(getApplicationContext(), comicDetail.comicId, episodeId,
                            AnalyticsUtil.getTypeName(comicDetail.type));
                }
            }
        });
        footerBinder.setPreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPreviousEpisode();
                LogDispatcher.reportReadPreviousEpisode(getApplicationContext(), comicDetail.comicId, episodeId,
                        AnalyticsUtil.getTypeName(comicDetail.type));
            }
        });
        footerBinder.setNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextEpisode();
                LogDispatcher.reportReadNextEpisode(getApplicationContext(), comicDetail.comicId, episodeId,
                        AnalyticsUtil.getTypeName(comicDetail.type));
            }
        });
        adapter.register(FooterItem.class, footerBinder);
        CommentBinder commentBinder = new CommentBinder();
        // Despite the setter name, this handler upvotes the comment held in the view's tag. The
        // count, colour and text change at once, before the request is sent; a comment already
        // marked liked only gets a toast.
        commentBinder.setReplyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.hasAccessToken()) {
                    showFastLoginDialog();
                } else {
                    Object obj = v.getTag();
                    if (obj != null) {
                        ApiEpisodeCommentResult.ApiEpisodeComment comment = (ApiEpisodeCommentResult.ApiEpisodeComment) obj;
                        if (!comment.isLiked()) {
                            comment.markLiked();
                            comment.likeCount++;
                            v.setSelected(true);
                            TextView textView = (TextView) v;
                            textView.setTextColor(getResources().getColor(R.color.green_text_color));
                            textView.setText(AppUtils.formatPopularity(getApplicationContext(), comment.likeCount));
                            HttpApi.postCommentUpvote(1, comment.id, eventBus, -1);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.has_upvoted, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        commentBinder.setMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCommentPage();
            }
        });
        adapter.register(CommentsItem.class, commentBinder);
        adapter.register(RecommendItem.class, new RecommendBinder());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Needs comicDetail to be set, because the purchase controller is given its id and type;
     * onCreate calls it only after loadDetail succeeded. Reading time is counted whenever the page
     * list stops scrolling.
     */
    private void initReadView() {
        toolbar.setVisibility(View.GONE);
        customContentView.setBackgroundColor(getResources().getColor(R.color.read_bg_color));
        recyclerView = readView.contentView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    accumulateReadTime();
                }
            }
        });
        readView.setMenuDetailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comicDetail != null) {
                    openDetail(comicDetail.comicId);
                }
            }
        });
        readView.setMenuMoreClickListener(menuMoreClickListener);
        readView.setBackClickListener(backClickListener);
        readView.setCommentEditClickListener(commentEditClickListener);
        readView.setSendCommentClickListener(sendCommentClickListener);
        readView.setNextClickListener(nextClickListener);
        readView.purchaseController.setErrorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensureEpisodeLoaded(episodeId, currentEpisode);
            }
        });
        readView.purchaseController.setUnsupportedListener(new PurchaseOptionsView.UnsupportedListener() {
            @Override
            public void onLinkClick(String url) {
                handleUrl(url);
            }
        });
        readView.purchaseController.setComicId(comicDetail.comicId);
        readView.purchaseController.setBuyType(comicDetail.type);
    }

    private void resetReadTimer() {
        readStartTime = System.currentTimeMillis();
    }

    private void updateScreenWidth() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
    }

    /**
     * Closes any ReadActivity already open before starting the new one, so only one reader exists.
     * It is started with request code 1000, and finishWithResult answers with result code 1004.
     */
    public static void launch(Activity source, int detailId, int episodeId, int lastPage, boolean enterAnim) {
        ActivityUtils.finishActivity(ReadActivity.class, false);
        Intent intent = new Intent();
        intent.putExtra("detail_id", detailId);
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("last_page_record", lastPage);
        intent.setClass(source, ReadActivity.class);
        source.startActivityForResult(intent, 1000);
        source.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Posts a like for the current episode unless the cached copy already has one. The reply is
     * handled in onEventMainThread(PostResult), which updates the counts.
     */
    private void markEpisodeRead() {
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
        if (episode != null && !episode.likeStatus) {
            HttpApi.postEpisodeLike(episodeId, eventBus);
        }
    }

    private void checkPermissions() {
        GoodCommentUtils.handleAppDetailReturn(this, new GoodCommentUtils.ReturnListener() {
        });
    }

    /**
     * Opens the episode at the given index. If it is in the cached list, a sensitive-content
     * prompt may appear, and its download state picks local pictures, a placeholder, or a network
     * load followed by ensureEpisodeLoaded. Otherwise a range of one episode starting at the index
     * is loaded, and the first result is opened the same way.
     */
    private void loadEpisodePictures(int targetEpisode) {
        ComicLog.logSilent(logTag, "readNewEpisodePicture: " + targetEpisode);
        pictureResult = null;
        ComicDetailEpisodesResult.ComicEpisode episode = findEpisodeInList(getEpisodeList(), targetEpisode);
        if (episode != null) {
            ComicLog.logSilent(logTag, "readNewEpisodePicture: ep status = " + episode.toString());
            if (episode.isAdultProhibited()) {
                if (PrefsHelper.isComicSensitivePrompt(this)) {
                    showDialog("comic_sensitive_content");
                }
            }
            // This copies the field, not the argument; every caller passes targetEpisode, so both
            // hold the same value.
            currentEpisode = this.targetEpisode;
            int state = DownloadHelper.getEpisodeStatus(detailId, episode.id);
            if (2 == state) {
                resetAllContent();
                episodeId = episode.id;
                showDownloadedPictures(episodeId);
                loadCustomPictures();
            } else if (1 == state) {
                resetAllContent();
                episodeId = episode.id;
                prepareRemoteEpisode(episodeId);
                loadCustomPictures();
            } else {
                loadEpisode(episode.id);
                ensureEpisodeLoaded(episode.id, episode.index);
            }
        } else {
            EpisodeListListener listener = new EpisodeListListener() {
                @Override
                public void onLoadFailed(int start, int count) {
                    Toast.makeText(ReadActivity.this, R.string.loading_episode_fail,
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onEpisodesLoaded(int kind, int total, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                    ComicDetailEpisodesResult.ComicEpisode episode = episodes.get(0);
                    loadEpisode(episode.id);
                    ensureEpisodeLoaded(episode.id, episode.index);
                }
            };
            EpisodeCache.loadEpisodeRange(comicDetail.comicId, comicDetail.episodesCount,
                    targetEpisode, 1, listener);
        }
    }

    // Adds the time since the last check to the read time, capped by how many pages are visible.
    private void accumulateReadTime() {
        // A zero start means the timer was never started, so nothing is counted.
        if (readStartTime == 0) {
            return;
        }
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            if (firstVisible >= 0 && lastVisible >= 0) {
                int totalPages = 0;
                if (pictureResult != null && pictureResult.pictures != null) {
                    totalPages = pictureResult.pictures.length;
                }
                long now = System.currentTimeMillis();
                long elapsed = now - readStartTime;
                // The tail allowance is 13000 * 2 + 4000 = 30000 ms for the items after the last
                // page. With 20 pages, first visible 18 and last visible 21, the cap is (20 - 18)
                // * 13000 + 30000 = 56000 ms. With only items past the pages visible it is 30000
                // ms, and with pages 3 to 4 visible it is 26000 ms.
                long maxTime = 13000 * 2 + 4000;
                long viewingTime;
                if (totalPages > 0 && lastVisible >= totalPages) {
                    if (firstVisible < totalPages) {
                        viewingTime = (totalPages - firstVisible) * 13000 + maxTime;
                    } else {
                        viewingTime = maxTime;
                    }
                } else {
                    viewingTime = (lastVisible - firstVisible + 1) * 13000;
                }
                if (elapsed > viewingTime) {
                    elapsed = viewingTime;
                }
                // The start moves to now even when the span was cut to the cap, so time beyond the
                // cap is dropped rather than carried over.
                readStartTime = now;
                totalReadTime += elapsed;
            }
        }
    }

    /**
     * Registers the receiver for both the download broadcast and battery changes; onDestroy
     * unregisters it along with the matching PrefsHelper receiver.
     */
    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("download_update_comic_broadcast");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(downloadReceiver, filter);
        PrefsHelper.registerBatteryReceiver(getApplicationContext());
    }

    /**
     * Clears every flag that gates showPictures, so the next episode waits for its own results.
     */
    private void resetAllContent() {
        ComicLog.logSilent(logTag, "resetAllContent: ");
        picturesShown = false;
        resetCustomContent();
        resetCartoonContent();
    }

    private void resetCartoonContent() {
        ComicLog.logSilent(logTag, "resetCartoonContent: ");
        showDownloadedPicture = false;
        pictureLoaded = false;
        pictureResult = null;
        lastPage = 0;
        picturesShown = false;
    }

    private void resetCustomContent() {
        customContentLoaded = false;
        customContent = null;
    }

    /**
     * The reward screen needs a user token; without one, the login dialog opens with the source
     * "read_reward".
     */
    private void openReward() {
        if (!TextUtils.isEmpty(PrefsHelper.getUserToken(this))) {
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
     * Stores where the reader is: the first visible item, limited to the last page so a position
     * past the pages is recorded as the final page, with its progress from calcReadProgress. It
     * then adds the episode history, requests a cloud sync for logged-in users and touches the
     * favorite entry.
     */
    private void saveReadRecord() {
        // The record is only written when getChildCount() reports more than zero.
        if (layoutManager.getChildCount() > 0) {
            ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
            int episodeIndex = episode != null ? episode.index : currentEpisode;
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            if (firstVisiblePosition >= readView.getPageCount()) {
                firstVisiblePosition = readView.getPageCount() - 1;
            }
            float progress = calcReadProgress(firstVisiblePosition);
            HistoryDao.saveComicRecord(getApplication(), comicDetail, episodeId, episodeIndex,
                    firstVisiblePosition, progress);
            HistoryDao.addComicEpisodeHistory(getApplication(), comicDetail.comicId, episodeId);
            if (UserSession.hasAccessToken()) {
                CloudHistorySync.requestSync();
            }
            FavoriteManager.touchFavorite(getApplication(), comicDetail);
        }
    }

    /**
     * Checks run in order: network, login, then non-empty text. The reply is handled by
     * commentPostCallback, and the analytics event is sent when the request is made, not when it
     * succeeds.
     */
    private void sendComment(String content) {
        if (!SdkConfig.networkConnected) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG).show();
            return;
        }
        if (!UserSession.hasAccessToken()) {
            showFastLoginDialog();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            showToast(this, R.string.detail_comment_content_null_text);
            return;
        }
        HttpApi.postEpisodeComment(detailId, episodeId, content, commentPostCallback);
        if (comicDetail != null) {
            LogDispatcher.reportReadCommend(this, comicDetail.comicId, episodeId,
                    AnalyticsUtil.getTypeName(comicDetail.type));
        }
    }

    /**
     * With pictures, builds the page items once per episode, then adds the ad slot for non-VIP
     * users, the footer, a recommendation slot on the last episode and a comment slot. addItem
     * skips types already present, so calling again does not duplicate them. Without pictures the
     * list becomes a single error item with a retry button.
     */
    private void refreshAdapterData() {
        ComicLog.logSilent(logTag, "setAdapterData: mPictureShowed = " + picturesShown);
        if (pictureResult != null && pictureResult.pictures != null && pictureResult.pictures.length != 0) {
            if (!picturesShown) {
                picturesShown = true;
                setPictureResult(pictureResult, showDownloadedPicture);
            }
            if (!UserSession.isVip()) {
                addItem(new AdItem(nativeAd));
            }

            FooterItem footerItem = new FooterItem();
            footerItem.detail = comicDetail;
            footerItem.episode = getCachedEpisode(episodeId);
            addItem(footerItem);
            if (!hasMoreEpisodes()) {
                addItem(new RecommendItem());
            }
            addItem(new CommentsItem());
            Collections.sort(items);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        } else {
            items.clear();
            items.add(new ErrorItem());
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list with a single EmptyItem; prepareRemoteEpisode uses it.
     */
    private void showLoadingState() {
        items.clear();
        items.add(new EmptyItem());
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the list with a single LoadingItem; used while the picture request runs and before
     * local pictures are read.
     */
    private void showRetryState() {
        items.clear();
        items.add(new LoadingItem());
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Evicts the previous pages from Fresco's memory cache, then replaces the whole list with one
     * page item per picture. This drops the ad, footer and other items until refreshAdapterData
     * adds them back. Nothing changes when the result has no pictures.
     */
    private void setPictureResult(ApiComicPicturesResult pictureResult, boolean downloaded) {
        ComicLog.logSilent(logTag, "setAdapterPicResult: showDownloadedPicture = " + downloaded);
        if (!imageUris.isEmpty()) {
            for (Uri uri : imageUris) {
                Fresco.getImagePipeline().evictFromMemoryCache(uri);
            }
            imageUris.clear();
        }
        ApiComicPicturesResult.ApiPictureResult[] pictures = pictureResult.pictures;
        if (pictures != null && pictures.length > 0) {
            items.clear();
            for (int i = 0; i < pictures.length; i++) {
                DetailItem item = new DetailItem();
                ApiComicPicturesResult.ApiPictureResult picture = pictures[i];
                item.detail = comicDetail;
                item.episodeId = episodeId;
                item.picture = picture;
                int width = picture.width;
                int height = picture.height;
                item.loadFailed = false;
                item.downloaded = downloaded;
                items.add(item);
            }
            readView.setPageCount(pictureResult);
            // lastPage is applied both to the layout manager and to the page indicator, so both
            // start at the restored page.
            layoutManager.scrollToPositionWithOffset(lastPage, 0);
            readView.setPage(lastPage);
        }
    }

    private void restoreOrientation() {
        int orientation = PrefsHelper.getScreenOrientation(this);
        setOrientation(orientation);
    }

    private void keepScreenOn() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Adds the item only if no item of its view type is present yet.
     */
    private void addItem(BaseItem item) {
        if (isItemTypeAbsent(item.getViewType())) {
            items.add(item);
        }
    }

    /**
     * Stores the choice and requests it: 0 is portrait and 1 landscape; any other value is stored
     * but requests nothing.
     */
    private void setOrientation(int orientation) {
        PrefsHelper.setScreenOrientation(this, orientation);
        if (orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void incrementExitCount() {
        exitPromptCount++;
    }

    private void refreshEpisodeState() {
        updateNextButton();
        updateEpisodeInfo();
    }

    /**
     * Opens the episode chosen at launch. The download state from loadDetail selects local
     * pictures (2) or a placeholder (1). Otherwise the target index comes from the cached episode,
     * or if that is missing from the history's last natural episode, and loadEpisodePictures
     * handles it.
     */
    private void resolveEpisode() {
        if (getCachedEpisode(episodeId) != null) {
            currentEpisode = getCachedEpisode(episodeId).index;
        }
        switch (episodeDownloadState) {
            case 2:
                targetEpisode = currentEpisode;
                refreshEpisodeState();
                showDownloadedPictures(episodeId);
                break;
            case 1:
                targetEpisode = currentEpisode;
                refreshEpisodeState();
                prepareRemoteEpisode(episodeId);
                break;
            default:
                ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
                if (episode != null) {
                    targetEpisode = episode.index;
                } else {
                    ComicDetailResult.ComicDetail detail =
                            HistoryDao.getComicDetail(this, comicDetail.comicId);
                    if (detail != null) {
                        targetEpisode = detail.lastNaturalEpisode;
                    }
                }
                loadEpisodePictures(targetEpisode);
                break;
        }
    }

    /**
     * Reads the episode's pictures from local storage synchronously and shows them at once;
     * showDownloadedPicture lets showPictures proceed without the custom content answer.
     */
    private void showDownloadedPictures(int episodeId) {
        ComicLog.logSilent(logTag, "showDownloadPictures: ");
        updateEpisodeTitle(episodeId);
        showDownloadedPicture = true;
        pictureResult = DownloadHelper.loadPictures(getApplicationContext(), episodeId);
        pictureLoaded = true;
        showRetryState();
        showPictures();
    }

    /**
     * Uses the stored page only when the history's last episode is the one being opened; otherwise
     * lastPage is left as it is.
     */
    private void restoreLastPage() {
        ComicDetailResult.ComicDetail detail = HistoryDao.getComicDetail(getApplicationContext(), detailId);
        if (detail != null) {
            if (episodeId == detail.lastEpisode) {
                lastPage = detail.lastPage;
            }
        }
    }

    /**
     * Shows the title, clears the page indicator and count, and leaves an EmptyItem placeholder;
     * no picture request is made here.
     */
    private void prepareRemoteEpisode(int episodeId) {
        updateEpisodeTitle(episodeId);
        readView.setPage(-1);
        readView.resetPageCount();
        showLoadingState();
    }

    /**
     * True once 13 seconds have passed since the last counted span, the same per-page unit
     * accumulateReadTime uses.
     */
    private boolean isReadTimeout() {
        return System.currentTimeMillis() - readStartTime >= 13000;
    }

    private void updateEpisodeTitle(int episodeId) {
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
        if (episode != null) {
            readView.setEpisodeTitle(episode.title);
        }
    }

    /**
     * Next needs a current index below the total count and a known episode id.
     */
    private boolean canGoNext() {
        return currentEpisode < comicDetail.episodesCount && episodeId != -1;
    }

    private void updateEpisodeInfo() {
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
        if (episode != null) {
            readView.setLikeState(episode.likeStatus, episode.likeCount);
        }
    }

    private void resetAdLayout() {
        if (readView != null) {
            readView.setAdLayoutSelect(false);
        }
    }

    private void updateNextButton() {
        if (canGoNext()) {
            readView.setNextViewAvailable(true);
        } else {
            readView.setNextViewAvailable(false);
        }
    }

    /**
     * Members get no ad. Any earlier ad is destroyed and its received flag cleared, so each call
     * starts a fresh load. It is called on create and on every episode change.
     */
    private void loadNativeAd() {
        if (MemberChecker.isMember()) {
            return;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
            adReceived = false;
        }
        ComicLog.logSilent(adLogTag, "createAndLoadNativeAd: ");
        nativeAd = new AdNative(AppConfig.getTcadComicReadKey(), this, "漫画阅读", 1);
        AdListener2 listener = new AdListener2() {
            @Override
            public void onAdClosed(int i, boolean isVideo) {
                ComicLog.logSilent(adLogTag, "onAdDismiss: ");
            }

            @Override
            public void onAdMessage(String s) {
                ComicLog.logSilent(adLogTag, "onAdAction: ");
            }

            @Override
            public void onAdReceived(int i) {
                ComicLog.logSilent(adLogTag, "onReceiveAd: ");
                // Only the first received callback per ad is handled; it stores the ad in the
                // existing AdItem and refreshes that row.
                if (adReceived) {
                    return;
                }
                adReceived = true;
                if (readView == null || adapter == null) {
                    return;
                }
                ComicLog.logSilent(adLogTag, "onAdLoaded: mLastPage = " + lastPage + " mReadView.getPageCount() = " + readView.getPageCount());
                for (int j = 0; j < items.size(); j++) {
                    BaseItem item = items.get(j);
                    if (item instanceof AdItem) {
                        ((AdItem) item).ad = nativeAd;
                        adapter.notifyItemChanged(j);
                    }
                }
            }

            @Override
            public void onAdClicked(int i) {
                ComicLog.logSilent(adLogTag, "onAdClick: ");
            }

            @Override
            public void onAdDisplayed(int i) {
                ComicLog.logSilent(adLogTag, "onAdShow: ");
                LogDispatcher.reportGenericAd(ReadActivity.this, "embedded",
                        AdManager.vendorKeyAt(28), "show");
            }

            @Override
            public void onAdFailed(int i, int i1) {
                ComicLog.logSilent(adLogTag, "onReceiveAdFailed: ");
            }
        };
        nativeAd.setListener(listener);
        nativeAd.loadAd();
    }

    /**
     * Builds the list once both network results are in, or right away for downloaded pages. An
     * empty or missing result still goes to refreshAdapterData, which shows the error item. With a
     * banner, a copy of the pages is made with the banner inserted. The comments are then
     * reloaded, and on the last episode the recommendations too.
     */
    private void showPictures() {
        ComicLog.logSilent(logTag, "showPictures: " + " | mShowDownloadedPicture = " + showDownloadedPicture);
        if (!pictureLoaded || !customContentLoaded) {
            if (!showDownloadedPicture) {
                return;
            }
        }
        if (pictureResult == null || pictureResult.pictures == null || pictureResult.pictures.length == 0) {
            ComicLog.logSilent(logTag, "showPictures: error");
            refreshAdapterData();
            return;
        }
        MissionReporter.reportRegisterMission(this);
        List<ApiComicPicturesResult.ApiPictureResult> result;
        if (customContent != null) {
            result = new ArrayList<ApiComicPicturesResult.ApiPictureResult>(
                    pictureResult.pictures.length + 1);
            result.addAll(Arrays.asList(pictureResult.pictures));
            ApiComicPicturesResult.ApiPictureResult bannerResult =
                    new ApiComicPicturesResult.ApiPictureResult();
            bannerResult.imageUrl = customContent.imagePath;
            bannerResult.localPath = customContent.linkUrl;
            bannerResult.width = customContent.width;
            bannerResult.height = customContent.height;
            // The insert position is one-based. With 10 pages, position 4 puts the banner at list
            // index 3, giving 11 entries; position 15 appends it; 0 or a negative value is changed
            // to 1 and puts it first. The banner's link URL travels in localPath.
            if (customContent.insertPosition > result.size()) {
                result.add(bannerResult);
            } else {
                if (customContent.insertPosition <= 0) {
                    customContent.insertPosition = 1;
                }
                result.add(customContent.insertPosition - 1, bannerResult);
            }
            ApiComicPicturesResult withBanner = new ApiComicPicturesResult();
            withBanner.pictures = new ApiComicPicturesResult.ApiPictureResult[result.size()];
            withBanner.pictures = result.toArray(withBanner.pictures);
            pictureResult = withBanner;
            // Consuming the banner keeps later calls, from the purchase callbacks or a
            // configuration change, from inserting it again.
            customContent = null;
        }
        refreshAdapterData();
        loadHotComments();
        if (!hasMoreEpisodes()) {
            loadRecommends();
        }
    }

    /**
     * With an ad ready, the ad option is selected when it was not selected yet, or when select
     * forces it; an ad_enable event is logged only if the purchase panel is visible. With no ad
     * ready, the option is deselected.
     */
    private void updateAdLayout(boolean select) {
        if (isAdReady()) {
            if (!readView.purchaseController.isAdSelected() || select) {
                readView.setAdLayoutSelect(true);
                if (readView.purchaseController.isVisible()) {
                    LogDispatcher.reportAd(this, "ad_enable", currentAdVendor());
                }
            }
        } else {
            readView.setAdLayoutSelect(false);
        }
    }

    /**
     * The record is saved before the debounce, so even an ignored tap writes the history. Within
     * 1000 ms of the last accepted action nothing else happens. Otherwise the purchase panel is
     * hidden and the index refreshed from the cache; if a later episode exists it is loaded, the
     * scroll state reset and the read time reported, else a toast says there is none.
     */
    private void goNextEpisode() {
        saveReadRecord();
        long now = System.currentTimeMillis();
        if (now - lastNavigateTime > 1000) {
            PushMessageManager.refreshPushMessages(this, getPageType(), pushMessageView);
            readView.purchaseController.hideWithAnimation(false, null);
            lastNavigateTime = now;
            ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
            if (episode != null) {
                currentEpisode = episode.index;
            }
            if (currentEpisode < comicDetail.episodesCount) {
                targetEpisode = currentEpisode + 1;
                loadEpisodePictures(targetEpisode);
                recyclerView.resetScrollState();
                incrementExitCount();
                uploadReadTime();
            } else {
                Toast.makeText(this, getString(R.string.next_episode_none_text), Toast.LENGTH_SHORT).show();
            }
            // Scrolling is re-enabled because the purchase panel disables it in onPayDialogShown
            // and onBuyInfoEmpty.
            layoutManager.setScrollEnabled(true);
            if (!isAdReady()) {
                attachAdView(readView.adMissionContainer);
            }
            // A new native ad is requested for the new episode, and the ad view is attached again
            // when no ad is ready.
            loadNativeAd();
        }
    }

    /**
     * Updates only the cached episode; updateEpisodeInfo and the footer read it afterwards.
     */
    private void markEpisodeLiked() {
        ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
        if (episode != null) {
            episode.likeStatus = true;
            episode.likeCount++;
        }
    }

    /**
     * Same flow as goNextEpisode in the other direction, stopping at index 1.
     */
    private void goPreviousEpisode() {
        saveReadRecord();
        long now = System.currentTimeMillis();
        if (now - lastNavigateTime > 1000) {
            PushMessageManager.refreshPushMessages(this, getPageType(), pushMessageView);
            readView.purchaseController.hideWithAnimation(false, null);
            lastNavigateTime = now;
            ComicDetailEpisodesResult.ComicEpisode episode = getCachedEpisode(episodeId);
            if (episode != null) {
                currentEpisode = episode.index;
            }
            if (currentEpisode > 1) {
                targetEpisode = currentEpisode - 1;
                loadEpisodePictures(targetEpisode);
                recyclerView.resetScrollState();
                incrementExitCount();
                uploadReadTime();
            } else {
                Toast.makeText(this, getString(R.string.pre_episode_none_text), Toast.LENGTH_SHORT).show();
            }
            layoutManager.setScrollEnabled(true);
            if (!isAdReady()) {
                attachAdView(readView.adMissionContainer);
            }
            loadNativeAd();
        }
    }

    /**
     * Scrolls the table of contents by one pixel; when the list can move, RecyclerView reports
     * this to tocScrollListener, which checks the edge rows again.
     */
    private void scrollTocBy() {
        RecyclerView tocRecyclerView = readView.getTocRecyclerView();
        if (tocRecyclerView != null) {
            tocRecyclerView.scrollBy(0, 1);
        }
    }

    /**
     * Unlike the buttons, there is no 1000 ms debounce. Indexes outside 1 to episodesCount only
     * save the record and refresh the ad.
     */
    private void jumpToEpisode(int index) {
        saveReadRecord();
        readView.purchaseController.hideWithAnimation(false, null);
        if (index >= 1 && index <= comicDetail.episodesCount) {
            targetEpisode = index;
            loadEpisodePictures(targetEpisode);
            recyclerView.resetScrollState();
            incrementExitCount();
            uploadReadTime();
        }
        if (!isAdReady()) {
            attachAdView(readView.adMissionContainer);
        }
        loadNativeAd();
    }

    /**
     * Counts the open span first, then reports whole seconds. For example, 59999 ms becomes 59 s,
     * and the remainder is dropped when the total is reset.
     */
    private void uploadReadTime() {
        accumulateReadTime();
        ComicLog.logSilent(logTag, "uploadReadTime: " + totalReadTime / 1000 + "s");
        HttpApi.reportPlaybackProgress(detailId, episodeId, 1, totalReadTime / 1000);
        totalReadTime = 0;
    }

    /**
     * The ad view is removed before any prompt. If GoodCommentUtils has its dialog enabled, that
     * dialog is shown and the activity stays. If the comic is not a favorite and
     * shouldShowFavoriteDialog accepts the count, the count resets and the activity stays.
     * Otherwise it finishes.
     */
    private void handleBackPress() {
        removeAdView(readView.adMissionContainer);
        if (GoodCommentUtils.isGiveRiceEnabled()) {
            GoodCommentUtils.showDialogIfCanGive(this);
            return;
        }
        if (!FavoriteManager.isFavorited(this, comicDetail)
                && shouldShowFavoriteDialog(exitPromptCount)) {
            exitPromptCount = 0;
        } else {
            finishWithResult();
        }
    }

    /**
     * Sets result code 1004 and calls the superclass exit directly, skipping the override that
     * would run the prompts again.
     */
    private void finishWithResult() {
        final Intent intent = new Intent();
        setResult(1004, intent);
        super.exitWithTransition();
    }

    /**
     * Every exit through this method passes the prompts of handleBackPress.
     */
    @Override
    public void exitWithTransition() {
        handleBackPress();
    }

    /**
     * Order matters here. The content is reset before the new id is set, so restoreLastPage reads
     * the history for the new episode and the two requests that follow start with cleared flags.
     */
    private void loadEpisode(int episodeId) {
        ComicLog.logSilent(logTag, "getCartoonContent: episode_id = " + episodeId + " | " +
                               "mCurEpisodeId = " + this.episodeId);
        resetAllContent();
        currentEpisode = targetEpisode;
        this.episodeId = episodeId;
        restoreLastPage();
        updateEpisodeTitle(this.episodeId);
        loadPictures();
        loadCustomPictures();
    }

    /**
     * The answer arrives as onCartoonPicturesEvent, or as a RequestError with the picture error
     * code.
     */
    private void loadPictures() {
        ComicLog.logSilent(logTag, "getCartoonPictures: ");
        showRetryState();
        HttpApi.fetchComicPictures(episodeId, eventBus);
    }

    /**
     * Loads a page of the table of contents for an action: 0 around the current episode, 1 the
     * page before, 2 the page after. The offset comes from EpisodeUtils, and nothing is requested
     * outside 1 to episodesCount. Results are dropped if the panel was closed in the meantime.
     */
    private void loadEpisodeList(int action) {
        int offset = EpisodeUtils.resolveEpisodeIndex(action, currentEpisode, getTocAdapter());
        if (offset <= 0 || offset > comicDetail.episodesCount) {
            return;
        }
        final EpisodeUtils.EpisodeLoadListener listener = new EpisodeUtils.EpisodeLoadListener() {
            @Override
            public void onSuccess(int event, int current, ArrayList<ComicDetailEpisodesResult.ComicEpisode> list) {
                if (!readView.isCartoonVisible()) {
                    return;
                }
                RecyclerView tocRecyclerView = readView.getTocRecyclerView();
                EpisodeListAdapter adapter = getTocAdapter();
                if (tocRecyclerView != null && adapter != null) {
                    switch (event) {
                        case 0:
                            adapter.setEpisodes(list, EpisodeUtils.needsLoadNext(list, comicDetail.episodesCount),
                                    EpisodeUtils.needsLoadPrevious(list), current);
                            int position = adapter.getEpisodePosition(currentEpisode);
                            adapter.setCurrentEpisode(position);
                            int toScroll = EpisodeUtils.adjustScrollIndex(tocRecyclerView, position);
                            tocRecyclerView.scrollToPosition(toScroll);
                            break;
                        case 1:
                            adapter.prependEpisodes(list, EpisodeUtils.needsLoadPrevious(list));
                            adapter.setCurrentEpisode(adapter.getEpisodePosition(currentEpisode));
                            // After prepending, the list scrolls down by the added rows so the
                            // same episodes stay in view; one row less is used once the header is
                            // gone. For 20 episodes without a header, that is 19 rows of the
                            // size_53 height.
                            int height = (int) getResources().getDimension(R.dimen.size_53);
                            if (list != null) {
                                int top = (list.size() - (adapter.isHeaderShown() ? 0 : 1)) * height;
                                tocRecyclerView.scrollBy(0, top);
                            }
                            break;
                        case 2:
                            adapter.appendEpisodes(list, EpisodeUtils.needsLoadNext(list, comicDetail.episodesCount));
                            break;
                    }
                    scrollTocBy();
                }
            }

            @Override
            public void onFailure(int event) {
                if (!readView.isCartoonVisible()) {
                    return;
                }
                EpisodeListAdapter adapter = getTocAdapter();
                if (adapter != null) {
                    switch (event) {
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
                    scrollTocBy();
                }
            }
        };
        EpisodeUtils.loadEpisodes(action, comicDetail.comicId, comicDetail.episodesCount, offset,
                listener);
    }

    /**
     * Refreshes the next button and like state, then asks for the banner. The answer arrives as
     * onCustomPicturesEvent, or as a RequestError with the custom content code.
     */
    private void loadCustomPictures() {
        ComicLog.logSilent(logTag, "getCustomPictures: ");
        refreshEpisodeState();
        HttpApi.fetchCustomContent(episodeId, eventBus);
    }

    /**
     * After a purchase result, onAdLoaded toggles the controls and allows scrolling again.
     */
    @Override
    protected void onBuyResult(ShowContentResult contentResult) {
        super.onBuyResult(contentResult);
        onAdLoaded();
    }

    /**
     * The purchase panel covers the page, so the controls are hidden and scrolling is locked until
     * onAdLoaded or the next navigation allows it. Without buy info the panel shows its error
     * state; with it, the panel's options go to updateAdLayout or buyWithReward. Pictures already
     * loaded are shown again under the panel.
     */
    @Override
    protected void onPayDialogShown(BuyEpisodeInfoResult.BuyEpisodeInfo buyInfo) {
        ComicLog.logSilent(logTag, "showPayDialog: ");
        super.onPayDialogShown(buyInfo);
        readView.purchaseController.setChapterId(episodeId);
        readView.clearFunctionAnimations();
        readView.showFunctions(false);

        if (readView.isSecondFunctionVisible()) {
            readView.hideSecondFunction(false);
        }
        layoutManager.setScrollEnabled(false);
        if (buyInfo == null) {
            onBuyInfoEmpty();
        } else {
            readView.purchaseController.bind(buyInfo, new PurchaseOptionsView.PurchaseListener() {
                @Override
                public void onAdToggle(boolean selected, int position) {
                    updateAdLayout(selected);
                }

                @Override
                public void onPurchaseItemClick(PayClickEvent product) {
                    buyWithReward(episodeId, product);
                }
            });
        }
        readView.showPurchaseLayout();
        if (pictureResult != null) {
            showPictures();
        }
    }

    /**
     * Same locking as onPayDialogShown, with the panel in its error state; its retry runs
     * ensureEpisodeLoaded for the current episode.
     */
    @Override
    protected void onBuyInfoEmpty() {
        super.onBuyInfoEmpty();
        ComicLog.logSilent(logTag, "showPayFailDialog: ");
        readView.clearFunctionAnimations();
        readView.showFunctions(false);
        if (readView.isSecondFunctionVisible()) {
            readView.hideSecondFunction(false);
        }
        layoutManager.setScrollEnabled(false);
        readView.purchaseController.showErrorState();
        if (pictureResult != null) {
            showPictures();
        }
    }

    @Override
    protected void onAutoBuyChanged(int state) {
        super.onAutoBuyChanged(state);
        readView.setSupportSubscribe(state);
    }

    @Override
    protected void saveBrightness(boolean followSystem, int brightness) {
        super.saveBrightness(followSystem, brightness);
        readView.setBrightnessState(followSystem, brightness);
    }

    @Override
    protected void onEpisodeError(BuyEpisodeFailed event) {
        super.onEpisodeError(event);
        showBuyFailDialog(event.message, event.episodeId);
    }

    @Override
    protected void onBuyDataLoaded(BuyEpisodeSuccess event) {
        super.onBuyDataLoaded(event);
        onAdLoaded();
    }

    /**
     * Down and up always count time. Moves only count after 13 seconds, so a drag does not restart
     * the span on every event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                accumulateReadTime();
                break;
            case MotionEvent.ACTION_UP:
                accumulateReadTime();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isReadTimeout()) {
                    accumulateReadTime();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Re-enables the scrolling that the purchase panel locked.
     */
    @Override
    protected void onAdLoaded() {
        super.onAdLoaded();
        readView.toggleFunctions();
        layoutManager.setScrollEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The picture request counts as finished even on failure, so showPictures can show the error
     * item. On success, hostNames gets one slot per backup host plus one for the first picture's
     * host; with two backups it holds three names.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCartoonPicturesEvent(ApiComicPicturesResult it) {
        ComicLog.logSilent(logTag, "onCartoonPicturesEvent: ");
        pictureLoaded = true;
        if (it.pictures != null && "success".equals(it.status)) {
            pictureResult = it;
            if (pictureResult.backupImageHosts != null) {
                hostNames = new String[pictureResult.backupImageHosts.length + 1];
            }
            if (pictureResult.backupImageHosts != null && pictureResult.pictures != null && pictureResult.pictures.length > 0) {
                String url = pictureResult.pictures[0].imageUrl;
                Uri uri = Uri.parse(url);
                hostNames[0] = uri.getHost();
                String[] hosts = pictureResult.backupImageHosts;
                for (int i = 1, count = hostNames.length; i < count; i++) {
                    hostNames[i] = hosts[i - 1];
                }
            }
        }
        showPictures();
    }

    /**
     * Keeps the last visible position as lastPage, then rebuilds the layout manager and adapter
     * for the new width. It lists the current items again and scrolls to the position saved by the
     * orientation listener.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ComicLog.logSilent(logTag, "onConfigurationChanged: ");
        updateScreenWidth();
        if (layoutManager != null) {
            lastPage = layoutManager.findLastVisibleItemPosition();
        }
        if (null != readView) {
            recyclerView = readView.contentView;
            readView.setOrientation(newConfig.orientation);
            initAdapter();
            showPictures();
            recyclerView.scrollToPosition(savedScrollPosition);
        }
    }

    /**
     * Flags, orientation, event bus and receivers are set up before the content view. The activity
     * finishes when the ids are invalid or no detail can be built, because the later steps use
     * comicDetail without checking. The read timer starts last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        restoreOrientation();
        updateScreenWidth();
        registerEventBus();
        registerBatteryReceiver();
        readView = new ReadControlLayout(this);
        setContentView(readView);
        if (!restoreIds(savedInstanceState) || !loadDetail()) {
            finish();
            return;
        }

        checkAutoBuy(detailId);
        EpisodeCache.lockComic(detailId);
        initReadView();
        initAdapter();
        bindReadViewListeners();
        restoreLastPage();
        resolveEpisode();
        loadCustomPictures();
        attachAdView(readView.adMissionContainer);
        updateEpisodeTitle(episodeId);
        incrementExitCount();
        loadEpisodeList(0);
        loadNativeAd();
        initBrightness();
        PageObserver pageObserver = new PageObserver(this, "6");
        getLifecycle().addObserver(pageObserver);
        resetReadTimer();
    }

    /**
     * The banner request counts as finished even without content. Pages from the network are shown
     * once the pictures have also arrived; downloaded pages were already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomPicturesEvent(ComicCustomContentResult it) {
        ComicLog.logSilent(logTag, "onCustomPicturesEvent: ");
        customContentLoaded = true;
        if (it.content != null && "success".equals(it.status)) {
            customContent = it.content;
        }
        if (pictureLoaded) {
            if (!showDownloadedPicture) {
                showPictures();
            }
        }
    }

    /**
     * Reports the remaining read time, then releases the event bus, the receivers, the comic lock,
     * the ad view and Fresco's memory caches.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        uploadReadTime();
        unregisterEventBus();
        unregisterReceiverSafe(downloadReceiver);
        clearAutoBuy(detailId);
        EpisodeCache.unlockComic(detailId);
        PrefsHelper.unregisterBatteryReceiver(getApplicationContext());
        if (readView != null) {
            FrameLayout container = readView.adMissionContainer;
            if (container != null) {
                removeAdView(container);
            }
        }
        handler.removeCallbacks(null);
        Fresco.getImagePipeline().clearMemoryCaches();
        dismissDialog("edit_dialog_tag");
    }

    /**
     * Handles only like replies. On success, the cached episode and the footer row are updated,
     * the row with a partial payload. Otherwise the server's message, or a default one, is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostResult it) {
        if (ErrorCodes.LIKE_EPISODE == it.code) {
            if ("success".equals(it.status)) {
                markEpisodeLiked();
                updateEpisodeInfo();
                for (int i = 0; i < items.size(); i++) {
                    BaseItem item = items.get(i);
                    if (item instanceof FooterItem) {
                        ((FooterItem) item).episode = getCachedEpisode(episodeId);
                        adapter.notifyItemChanged(i, "like_payload");
                    }
                }
                showToastText(getApplication(), getString(R.string.like_episode_success));
            } else if (!TextUtils.isEmpty(it.message)) {
                showToastText(getApplication(), it.message);
            } else {
                showToast(getApplicationContext(), R.string.like_episode_failed);
            }
        }
    }

    /**
     * History is saved whenever the reader leaves the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveReadRecord();
    }

    /**
     * On return, the ad option is re-evaluated without forcing it, and GoodCommentUtils handles a
     * return from the app page.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        updateAdLayout(false);
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The detail and episode ids are always saved; restoreIds prefers them to the intent when the
     * activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("detail_id", detailId);
        outState.putInt("episode_id", episodeId);
        // "last_page" is written only when getChildCount() reports more than zero. restoreIds then falls back
        // to 0.
        if (layoutManager.getChildCount() > 0) {
            lastPage = layoutManager.findLastVisibleItemPosition();
            outState.putInt("last_page", lastPage);
        }
    }

    /**
     * The edit dialog starts with the draft kept in the control bar and reports back through
     * commentSendListener.
     */
    @Override
    protected Fragment createDialogFragmentByTag(String tag) {
        if ("edit_dialog_tag".equals(tag)) {
            String content = readView != null ? readView.getEditTextContent() : null;
            CommentEditDialogFragment fragment = CommentEditDialogFragment.newInstance(content);
            fragment.setListener(commentSendListener);
            return fragment;
        }
        return super.createDialogFragmentByTag(tag);
    }

    /**
     * Continue only closes the prompt. Skip opens the next episode, or on the last one shows a
     * toast and finishes with a result.
     */
    @Override
    protected View createDialogViewByTag(String tag) {
        if (tag.equals("comic_sensitive_content")) {
            SensitiveContentView containerView = new SensitiveContentView(this);
            containerView.setContinueClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("comic_sensitive_content");
                }
            });
            containerView.setSkipClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentEpisode < comicDetail.episodesCount) {
                        dismissDialog("comic_sensitive_content");
                        goNextEpisode();
                    } else {
                        showToast(ReadActivity.this, R.string.no_more);
                        finishWithResult();
                    }
                }
            });
            return containerView;
        }
        return super.createDialogViewByTag(tag);
    }

    /**
     * After an ad closes, the ad view is attached again and the ad option deselected.
     */
    @Override
    public void onAdDismissed() {
        super.onAdDismissed();
        attachAdView(readView.adMissionContainer);
        resetAdLayout();
    }

    /**
     * When no ad fills, the ad option is re-evaluated without forcing a selection.
     */
    @Override
    protected void onAdNotFill() {
        super.onAdNotFill();
        updateAdLayout(false);
    }

    @Override
    protected void onAdError(int errorCode, int type) {
        super.onAdError(errorCode, type);
    }

    /**
     * After a profile change, the current episode is checked again through ensureEpisodeLoaded.
     */
    @Override
    protected void onUserProfileUpdated() {
        super.onUserProfileUpdated();
        ensureEpisodeLoaded(episodeId, currentEpisode);
    }

    /**
     * Marks the failed request as finished, so showPictures, which waits for both results, can go
     * on and show what it has.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RequestError event) {
        ComicLog.logSilent(logTag, "onEventMainThread: ");
        if (ErrorCodes.CUSTOM_CONTENT_ERROR == event.code) {
            customContentLoaded = true;
            if (!showDownloadedPicture) {
                showPictures();
            }
        } else if (ErrorCodes.PICTURE_ERROR == event.code) {
            pictureLoaded = true;
            if (!showDownloadedPicture) {
                showPictures();
            }
        }
    }

    /**
     * Keeps the download states known locally: each episode of the fresh list with a matching id
     * takes the old state. Only a successful result that has episodes is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComicDetailResult it) {
        if (it.isSuccess() && it.detail != null && it.detail.episodes != null) {
            ArrayList<ComicDetailEpisodesResult.ComicEpisode> keep = getEpisodeList();
            ComicDetailEpisodesResult.ComicEpisode[] newList = it.detail.episodes;
            for (ComicDetailEpisodesResult.ComicEpisode old : keep) {
                for (ComicDetailEpisodesResult.ComicEpisode episode : newList) {
                    if (old.id == episode.id) {
                        episode.downloadState = old.downloadState;
                        break;
                    }
                }
            }
            // The full detail, with the merged download states, replaces the current one.
            comicDetail = it.detail;
        }
    }
}
