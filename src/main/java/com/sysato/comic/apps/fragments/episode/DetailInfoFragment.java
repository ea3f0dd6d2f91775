/*
 * Shows one comic's detail page as a vertical list of sections in a RecyclerView. The comic is
 * found by the id passed to newInstance: it is looked up with HttpApi.loadComicDetail, then
 * AppDataCache, and fetched over the network only if both return nothing. Once the detail is
 * known, loadAll draws the sections it already supports and starts four separate loads (latest
 * episode, forum, also-likes, recommendations). Each load stores its result in a field and calls
 * populateItems again, which adds any new sections and sorts the list. Like and favorite changes
 * arrive through EventBus subscribers and click listeners and refresh only the summary row.
 */
package com.sysato.comic.apps.fragments.episode;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.google.android.material.appbar.AppBarLayout;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.DetailActivity;
import com.sysato.comic.apps.fragments.BaseFragment;
import com.sysato.comic.apps.player.PlayerActivity;
import com.sysato.comic.apps.shortcut.ShortcutTag;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ApiCartooncontentAlsoLikesResult;
import com.sysato.comic.models.ApiCartoonsRecommendResult;
import com.sysato.comic.models.ApiDetailForumResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.PostResult;
import com.bravovio.web.RequestError;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.config.ErrorCodes;
import app.cache.EpisodeCache;
import app.detail.binder.AdContainerBinder;
import app.detail.binder.DetailActivityBinder;
import app.detail.binder.DetailCartoonBinder;
import app.detail.binder.DetailEpisodeBinder;
import app.detail.binder.DetailForumBinder;
import app.detail.binder.DetailInfoBinder;
import app.detail.binder.DetailRecommendBinder;
import app.detail.binder.OrderedItem;
import app.comic.detail.item.ComicDetailAlsoLikesItem;
import app.comic.detail.item.ComicDetailBasicItem;
import app.comic.detail.item.ComicDetailCoverItem;
import app.comic.detail.item.ComicDetailEpisodeItem;
import app.comic.detail.item.ComicDetailForumItem;
import app.comic.detail.item.ComicDetailRecommendItem;
import app.comic.detail.item.ComicDetailSummaryItem;
import app.player.callback.EpisodeListListener;
import app.player.callback.PlaybackStateListener;
import app.selection.MemberChecker;

import com.drakeet.multitype.MultiTypeAdapter;

import app.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailInfoFragment extends BaseFragment implements PlaybackStateListener {

    private static final String TAG = ComicLog.tagFor(DetailInfoFragment.class);

    /**
     * Set in onCreateView; every method that touches it runs after that.
     */
    private RecyclerView recyclerView;
    /**
     * Null until a lookup or fetch succeeds; populateItems treats null as "nothing to show".
     */
    private ComicDetailResult.ComicDetail detail;
    /**
     * Latest episode from EpisodeCache; while null, populateItems adds no episode section.
     */
    private ComicDetailEpisodesResult.ComicEpisode episode;
    private List<ApiCartoonsRecommendResult.ApiCartoonsRecommend> recommends;
    private List<ApiCartooncontentAlsoLikesResult.ApiAlsoLikesResult> alsoLikes;
    private ApiDetailForumResult forum;
    /**
     * Stays 0 when the fragment has no arguments, and becomes -1 when the arguments lack
     * "cartoon_id".
     */
    private int cartoonId;
    private MultiTypeAdapter adapter;
    /**
     * Section rows shared by populateItems and the notify methods; addItemIfAbsent keeps it free
     * of repeated ids.
     */
    private List<OrderedItem> items = new ArrayList<>();
    /**
     * Start as an expanded, uncollapsed app bar, which is its state before the first offset
     * callback.
     */
    private boolean expanded = true;
    private boolean collapsed = false;
    /**
     * One Toast reused by both show methods so a new message replaces the visible one.
     */
    private Toast toast;
    /**
     * Kept so onDestroyView can detach the offset listener it registered.
     */
    private AppBarLayout offsetAppBar;
    private AppBarLayout.OnOffsetChangedListener offsetChangedListener;

    @Override
    public void onFavoriteChanged() {
        notifyFavoriteChanged();
    }

    @Override
    public void onComplete() {
        // Playback reported completion, so the latest-episode row is fetched again.
        loadEpisode();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist first: loadDetail can call populateItems synchronously, and that
        // uses the adapter.
        setupRecyclerView();
        loadDetail();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
        registerEventBus();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Falls back to -1 when the key is missing.
            cartoonId = getArguments().getInt("cartoon_id", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_info, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the offset listener so the activity's AppBarLayout stops calling into this
        // fragment after its view is gone.
        if (offsetAppBar != null) {
            offsetAppBar.removeOnOffsetChangedListener(offsetChangedListener);
            offsetAppBar = null;
            offsetChangedListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
        unregisterEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDetailFavoriteEvent(ShortcutTag ev) {
        Logger.log(ev);
        notifyFavoriteChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostResult result) {
        // Only events carrying ErrorCodes.LIKE_EPISODE are handled; other PostResult codes are
        // ignored.
        if (ErrorCodes.LIKE_EPISODE == result.code) {
            if ("success".equals(result.status)) {
                // Updates the local detail instead of refetching, then repaints the summary row
                // with the like payload.
                detail.isLike = true;
                detail.likeCount++;
                notifyLikeChanged();
                showTextToast(getActivity(), getString(R.string.like_episode_success));
            } else {
                // Shows the message from the result when there is one, and the generic failure
                // string otherwise.
                if (!TextUtils.isEmpty(result.message)) {
                    showTextToast(getContext(), result.message);
                } else {
                    showResToast(getContext(), R.string.like_episode_failed);
                }

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RequestError result) {
        if (ErrorCodes.LIKE_EPISODE == result.code) {
            showResToast(getContext(), R.string.network_error);
        }
    }

    /**
     * Skips an item whose getId() matches a row already in the list, so calling populateItems
     * again never duplicates a section. The row already in the list is kept as it is.
     */
    private void addItemIfAbsent(OrderedItem item) {
        if (isNewItem(item.getId())) {
            items.add(item);
        }
    }

    /**
     * Linear scan over the current rows, which is enough for the handful of sections here.
     */
    private boolean isNewItem(int id) {
        for (OrderedItem item : items) {
            if (item.getId() == id) {
                return false;
            }
        }
        return true;
    }

    private void loadDetail() {
        // Tries the synchronous sources first, API then AppDataCache, so a known comic renders
        // with no network round trip.
        ComicDetailResult result = HttpApi.loadComicDetail(cartoonId);
        if (result == null) {
            result = AppDataCache.getComicDetail(cartoonId);
        }
        if (result != null && result.detail != null) {
            detail = result.detail;
            loadAll();
        } else {
            // Last resort is an asynchronous fetch. If it returns no detail, populateItems runs
            // with detail still null and shows an empty list.
            HttpApi.fetchComicDetail(cartoonId, true, ErrorCodes.DETAIL_SOURCE, new ResultListener() {
                @Override
                public void onResult(ResponseData responseData) {
                    ComicDetailResult result = (ComicDetailResult) responseData.data;
                    if (result != null && result.detail != null) {
                        detail = result.detail;
                        loadAll();
                    } else {
                        populateItems();
                    }
                }
            });
        }
    }

    /**
     * Sets up the layout manager and the adapter, maps each item class to its binder and wires the
     * summary row's buttons. When hosted in DetailActivity it also links the app bar to the list's
     * scroll state.
     */
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MultiTypeAdapter();
        DetailInfoBinder binder = new DetailInfoBinder(getContext());
        binder.setLikeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the like request through the fragment's event bus; the subscribers above
                // react only to events carrying ErrorCodes.LIKE_EPISODE.
                HttpApi.postCartoonId(cartoonId, eventBus);
            }
        });
        binder.setRewardClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reward handling belongs to the hosting activity; any other host makes the click
                // do nothing.
                if (getContext() instanceof DetailActivity) {
                    ((DetailActivity) getContext()).onRewardClick();
                } else if (getContext() instanceof PlayerActivity) {
                    ((PlayerActivity) getContext()).onRewardClick();
                }
            }
        });
        binder.setFavoriteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DetailActivity toggles the favorite itself; in PlayerActivity the toggle happens
                // here and the summary row is refreshed right after.
                if (getContext() instanceof DetailActivity) {
                    ((DetailActivity) getContext()).onFavoriteClick();
                } else if (getContext() instanceof PlayerActivity) {
                    if (!FavoriteManager.isFavorited(getContext(), detail)) {
                        FavoriteManager.addFavorite((Activity) getContext(), detail);
                        Toast.makeText(getContext(), R.string.detail_favorite_success_text, Toast.LENGTH_SHORT).show();
                    } else {
                        FavoriteManager.removeFavorite(getContext(), detail);
                        Toast.makeText(getContext(), R.string.detail_cancel_favorite_text, Toast.LENGTH_SHORT).show();
                    }
                    notifyFavoriteChanged();
                }
            }
        });
        binder.setShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only ComicBaseActivity hosts can open the share menu dialog.
                if (getContext() instanceof ComicBaseActivity) {
                    ((ComicBaseActivity) getContext()).showMenuDialog("detail_menu_dialog_tag");
                }
            }
        });
        // Each item class must be registered before setItems, or MultiTypeAdapter cannot find a
        // binder for that row.
        adapter.register(ComicDetailSummaryItem.class, binder);
        adapter.register(ComicDetailCoverItem.class, new AdContainerBinder());
        adapter.register(ComicDetailBasicItem.class, new DetailActivityBinder());
        adapter.register(ComicDetailEpisodeItem.class, new DetailEpisodeBinder());
        adapter.register(ComicDetailRecommendItem.class, new DetailCartoonBinder());
        adapter.register(ComicDetailForumItem.class, new DetailForumBinder());
        adapter.register(ComicDetailAlsoLikesItem.class, new DetailRecommendBinder(getContext()));

        recyclerView.setAdapter(adapter);
        recyclerView.setVerticalScrollBarEnabled(false);

        // Elevation tracking needs DetailActivity's AppBarLayout; in other hosts it is skipped.
        if (getActivity() instanceof DetailActivity) {
            final AppBarLayout appBarLayout = ((DetailActivity) getActivity()).getAppBarLayout();
            if (appBarLayout != null) {
                offsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {

                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        ComicLog.logSilent(TAG, "onOffsetChanged: " + verticalOffset);
                        // Offsets are zero or negative. With a total scroll range of 300, an
                        // offset of 0 gives expanded, -300 gives collapsed and -120 gives neither.
                        int offset = Math.abs(verticalOffset);
                        expanded = offset == 0;
                        collapsed = offset == appBarLayout.getTotalScrollRange();
                    }
                };
                appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
                offsetAppBar = appBarLayout;

                // Show the app bar shadow when it is collapsed or the list is scrolled under it
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        ComicLog.logSilent(TAG, "onScrolled: " + recyclerView.canScrollVertically(-1));
                        // Adds a shadow when the bar is fully collapsed, or when it is expanded
                        // but the list is scrolled so that content sits under it. In every other
                        // state the elevation goes back to 0.
                        if (collapsed || (expanded && recyclerView.canScrollVertically(-1))) {
                            // View.setElevation exists only from API 21 onward, so older devices
                            // get no shadow change.
                            if (android.os.Build.VERSION.SDK_INT >= 21) {
                                appBarLayout.setElevation(getResources().getDimension(R.dimen.elevation_4));
                            }
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= 21) {
                                appBarLayout.setElevation(0);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Keeps the id in the arguments Bundle, so it is read again in onCreate when the fragment is
     * recreated.
     */
    public static DetailInfoFragment newInstance(int cartoonId) {
        DetailInfoFragment fragment = new DetailInfoFragment();
        Bundle args = new Bundle();
        args.putInt("cartoon_id", cartoonId);
        fragment.setArguments(args);
        return fragment;
    }

    private void notifyLikeChanged() {
        // Only summary rows are updated; passing a payload asks the adapter for a partial rebind
        // of that row instead of a full redraw.
        for (int i = 0; i < items.size(); ++i) {
            OrderedItem item = items.get(i);
            if (item instanceof ComicDetailSummaryItem) {
                ((ComicDetailSummaryItem) item).detail = detail;
                adapter.notifyItemChanged(i, "payload_like_key");
            }
        }
    }

    /**
     * Same walk as notifyLikeChanged, with the favorite payload key.
     */
    private void notifyFavoriteChanged() {
        for (int i = 0; i < items.size(); ++i) {
            OrderedItem item = items.get(i);
            if (item instanceof ComicDetailSummaryItem) {
                ((ComicDetailSummaryItem) item).detail = detail;
                adapter.notifyItemChanged(i, "payload_favorite_key");
            }
        }
    }

    /**
     * Rebuilds the section list from whatever data has arrived so far. It is called after every
     * load, so each optional section appears once its data is present.
     */
    private void populateItems() {
        ComicLog.logSilent(TAG, "setData: ");
        // With no detail, the list is cleared and shown empty.
        if (detail == null) {
            items.clear();
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            return;
        }

        addItemIfAbsent(new ComicDetailSummaryItem(detail));

        // The cover section is added only for non-members.
        if (!MemberChecker.isMember()) {
            addItemIfAbsent(new ComicDetailCoverItem(detail));
        }

        // The basic section is added only when coupons are enabled or there is a reward prompt to
        // show.
        if(detail.isCouponEnabled() || !TextUtils.isEmpty(detail.rewardPrompt)) {
            addItemIfAbsent(new ComicDetailBasicItem(detail));
        }

        if (episode != null) {
            addItemIfAbsent(new ComicDetailEpisodeItem(detail, episode));
        }

        if (recommends != null && recommends.size() > 0) {
            addItemIfAbsent(new ComicDetailRecommendItem(detail, recommends));
        }

        if (forum != null && forum.detail != null) {
            addItemIfAbsent(new ComicDetailForumItem(detail, forum.detail));
        }

        if (alsoLikes != null && alsoLikes.size() > 0) {
            addItemIfAbsent(new ComicDetailAlsoLikesItem(detail, alsoLikes));
        }

        // Rows arrive in whatever order the loads finish; sorting by OrderedItem's natural order
        // fixes their positions on screen.
        Collections.sort(items);

        adapter.setItems(items);
        adapter.notifyDataSetChanged();

    }

    /**
     * Copies the returned array into an ArrayList. An empty array still becomes a list, but
     * populateItems then skips the section.
     */
    private void loadAlsoLikes() {
        HttpApi.fetchAlsoLikes(detail.comicId,
                new ResultListener() {
                    @Override
                    public void onResult(ResponseData responseData) {
                        if (responseData != null && responseData.data != null) {
                            ApiCartooncontentAlsoLikesResult result = (ApiCartooncontentAlsoLikesResult) responseData.data;
                            if (result.data != null) {
                                alsoLikes = new ArrayList<>(Arrays.asList(result.data));
                                populateItems();
                            }
                        }
                    }
                });
    }

    /**
     * Uses only the first episode returned. A failed load leaves episode as it was.
     */
    private void loadEpisode() {
        // Only books get an episode section; others never request one.
        if (!PrefsHelper.isBook(detail)) {
            return;
        }

        // Requests the range at detail.episodesCount with a count of 1.
        EpisodeCache.loadEpisodeRange(detail.comicId,
                detail.episodesCount, detail.episodesCount,
                1, new EpisodeListListener() {
                    @Override
                    public void onLoadFailed(int start, int count) {

                    }

                    @Override
                    public void onEpisodesLoaded(int min, int max, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
                        if (episodes != null && episodes.size() > 0) {
                            episode = episodes.get(0);
                            // Update an existing episode item in place; otherwise rebuild the list
                            for (int i = 0; i < items.size(); ++i) {
                                OrderedItem item = items.get(i);
                                if (item instanceof ComicDetailEpisodeItem) {
                                    ((ComicDetailEpisodeItem) item).episode = episode;
                                    adapter.notifyItemChanged(i);
                                    return;
                                }
                            }
                            populateItems();
                        }
                    }
                });
    }

    /**
     * populateItems runs first so the summary and basic rows show before any of the four
     * asynchronous loads finish.
     */
    private void loadAll() {
        populateItems();
        loadEpisode();
        loadForum();
        loadAlsoLikes();
        loadRecommends();
    }

    /**
     * A response with no data leaves forum null, so no forum row is added.
     */
    private void loadForum() {
        HttpApi.fetchDetailForum(detail.comicId, new ResultListener() {
            @Override
            public void onResult(ResponseData responseData) {
                if (responseData != null && responseData.data != null) {
                    forum = (ApiDetailForumResult) responseData.data;
                    populateItems();
                }
            }
        });
    }

    /**
     * recommends may still be null or empty here; populateItems adds the section only when it has
     * entries.
     */
    private void loadRecommends() {
        HttpApi.fetchCartoonsRecommend(detail.comicId, new ResultListener() {
            @Override
            public void onResult(ResponseData responseData) {
                if (responseData != null && responseData.data != null) {
                    ApiCartoonsRecommendResult result = (ApiCartoonsRecommendResult) responseData.data;
                    recommends = result.data;
                    populateItems();
                }
            }
        });
    }

    /**
     * The toast is created with the first caller's context; later calls only change its text.
     */
    protected void showResToast(Context context, int resId) {
        if (toast == null) {
            toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        }
        toast.setText(resId);
        toast.show();
    }

    protected void showTextToast(Context context, String text) {
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    /**
     * Gives callers this fragment as a PlaybackStateListener so they can register it for playback
     * callbacks.
     */
    public PlaybackStateListener asListener() {
        return this;
    }
}
