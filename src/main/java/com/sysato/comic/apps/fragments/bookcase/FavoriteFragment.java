/*
 * Shows the user's favorites in a three-column grid, with a trailing "add more" cell that opens
 * the category screen. Data is loaded asynchronously from LocalSyncManager and applied on the UI
 * thread. The list reloads when a cloud sync reports changes through onResult or when the login
 * favorite-sync broadcast arrives. A cloud sync starts when the page becomes visible, but only if
 * the user has an access token and a sync is pending. Tapping a favorite clears its new mark and
 * opens it through the host ComicBaseActivity.
 */
package com.sysato.comic.apps.fragments.bookcase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.activity.NewCategoryActivity;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.layouts.category.CartoonGridItemView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.CartoonGridViewHolder;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.FavoriteSyncManager;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.UserSession;

import analytics.LogDispatcher;
import app.context.SdkApplication;
import app.selection.ComicListCallback;
import app.selection.LocalSyncManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FavoriteFragment extends BaseBookCaseFragment implements FavoriteSyncManager.SyncCallback {
	/**
	 * Shared by every item cell; each cell's tag is its ComicDetail, set in bindItem.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			if (tag != null && getActivity() != null) {
				ComicDetailResult.ComicDetail detail = (ComicDetailResult.ComicDetail) tag;
				// Opens from the stored history record when one exists. Otherwise it opens a new
				// detail with only comicId and type copied and videoEpisodeId set to 0.
				FavoriteManager.clearNewState(getContext(), detail);

				ComicDetailResult.ComicDetail temp = HistoryDao.getHistoryDetail(detail.comicId, detail.type);
				if (temp == null) {
					temp = new ComicDetailResult.ComicDetail();
					temp.videoEpisodeId = 0;
					temp.comicId = detail.comicId;
					temp.type = detail.type;
				}
				((ComicBaseActivity) getActivity()).openEpisodeByDownloadState(temp);
				// Reports under "collect" using the favorite's comicId, which also names the
				// opened record.
				LogDispatcher.reportBookShelfContentClick(getContext(), "collect", "unknown", detail.comicId);

			}
		}
	};
	@Override
	public void onResult(int ignore, int deleted, int remote, int sameTime) {
		if (deleted + ignore + remote + sameTime > 0) {
			loadData();
		}
	}

	/**
	 * Starts a sync with this fragment as the callback when the user is logged in and a sync is
	 * pending. The notice toast appears only once, because the enabled flag is cleared right after
	 * it is shown.
	 */
	private void syncCloudFavorites() {
		if (UserSession.hasAccessToken() && FavoriteSyncManager.isSyncPending()) {
			FavoriteSyncManager.startSyncWithCallback(this);

			if (FavoriteSyncManager.isSyncEnabled()) {
				Toast.makeText(SdkApplication.getInstance(), R.string.sycn_cloud_favorite, Toast.LENGTH_SHORT).show();
				FavoriteSyncManager.setSyncEnabled(false);
			}
		}
	}

	public static FavoriteFragment newInstance() {
		FavoriteFragment fragment = new FavoriteFragment();
		return fragment;
	}

	@Override
	protected BookCaseAdapter createAdapter() {
		return new FavoriteAdapter(getContext());
	}

	@Override
	protected void loadData() {
		if (getActivity() == null) return;

		adapter.setState(2);
		nudgeScroll();
		LocalSyncManager.LocalSyncLoader.loadFavorites(new ComicListCallback() {
			@Override
			public void onResult(@NotNull final ArrayList<ComicDetailResult.ComicDetail> detail) {
				android.app.Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adapter instanceof FavoriteAdapter) {
							((FavoriteAdapter) adapter).setItems(detail);
							nudgeScroll();
							updateEditMenu();

							if (detail == null || detail.size() == 0 && getUserVisibleHint()) {
								reportExposure();
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {

			Context context = getContext();
			if (context == null) {
				return;
			}

			syncCloudFavorites();
		}
	}

	@Override
	protected void attachRecycler(RecyclerView recyclerView) {
		// Three columns. The lookup below gives favorites and the add-more cell one column each,
		// and any other view type, such as loading or empty, the full row.
		final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// items and the trailing "add more" cell take one column, everything else the full row
				switch (adapter.getItemViewType(position)) {
					case 0:
					case 10:
						return 1;
					default:
						return 3;
				}
			}
		});

		recyclerView.addItemDecoration(new SpacingItemDecoration());
		recyclerView.setLayoutManager(gridLayoutManager);
		// Horizontal padding on the list itself, added to the per-column offsets from
		// SpacingItemDecoration.
		int padding = (int) getResources().getDimension(R.dimen.home_category_padding_left_right);
		recyclerView.setPadding(padding, 0, padding, 0);
	}

	@Override
	protected void initViews() {
		// Marks this book-case page as type 0; HistoryFragment uses 1.
		bookCaseType = 0;
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);
		if ("broadcast_action_login_favorite_sync_finish".equals(intent.getAction())) {
			loadData();
		}
	}

	@Override
	public void onPageVisible() {
		super.onPageVisible();
		syncCloudFavorites();
	}

	/**
	 * Adds view type 10, the add-more cell, after the last favorite in the shared BookCaseAdapter.
	 */
	private class FavoriteAdapter extends BookCaseAdapter<ComicDetailResult.ComicDetail> {
		// one extra slot for the trailing "add more" item
		@Override
		protected int getContentCount() {
			return items == null ? 0 : items.size() + 1;
		}

		@Override
		public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
			// The add-more cell has no data; its click opens the category screen with -1.
			if (getItemViewType(position) == 10) {
				AddMoreViewHolder h = (AddMoreViewHolder) holder;
				h.itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NewCategoryActivity.Companion.start(context, -1);
					}
				});
			} else {
				super.onBindViewHolder(holder, position);
			}
		}

		@Override
		@NonNull
		public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			if (viewType == 10) {
				View view = LayoutInflater.from(context).inflate(R.layout.favorite_item_add_more_layout, parent, false);
				return new AddMoreViewHolder(view);
			} else {
				return super.onCreateViewHolder(parent, viewType);
			}
		}

		@Override
		public int getItemViewType(int position) {
			// The add-more slot is the index right after the last item; with four items it is
			// position 4. With an empty list the extra slot is not typed 10 and is left to the
			// base adapter.
			if (items != null && items.size() > 0 && position == items.size()) {
				return 10;
			}

			return super.getItemViewType(position);
		}

		@Override
		protected BaseViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context).inflate(R.layout.favorite_item_layout, parent, false);
			return new CartoonGridViewHolder(view);
		}

		@Override
		protected void bindItem(@NonNull BaseViewHolder holder, ComicDetailResult.ComicDetail comicInfo, int position) {
			if (comicInfo != null) {
				CartoonGridViewHolder h = (CartoonGridViewHolder) holder;
				CartoonGridItemView view = h.contentView;
				view.setCover(comicInfo.imgUrl);
				view.setTitle(comicInfo.title);

				view.setChapterStatus(comicInfo.type, comicInfo.status, comicInfo.episodesCount);
				// The update badge shows only when isNew is exactly 1.
				h.updateIcon.setVisibility(comicInfo.isNew == 1 ? View.VISIBLE : View.GONE);
				holder.itemView.setTag(comicInfo);
				holder.itemView.setOnClickListener(itemClickListener);
			}
		}

		private FavoriteAdapter(Context context) {
			super(context);
		}

		@Override
		protected int getEmptyTextRes() {
			return R.string.book_case_favorite_empty_text;
		}
	}

	private class AddMoreViewHolder extends BaseViewHolder {
		public View itemLayout;

		public AddMoreViewHolder(View itemView) {
			super(itemView);
			itemLayout = itemView.findViewById(R.id.item_layout);
		}
	}

	/**
	 * Splits the side spacing so that every column gives up the same total width and adjacent
	 * cells stay sideSpacing apart.
	 */
	private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
		private int sideSpacing;
		private int bottomSpacing;

		public SpacingItemDecoration() {
			bottomSpacing = (int) getResources().getDimension(R.dimen.home_item_item2item_bottom);
			sideSpacing = (int) getResources().getDimension(R.dimen.home_item_item2item_padding);

		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			int position = parent.getChildAdapterPosition(view);
			// Loading (2) and empty (5) cells span the full row and get no offsets.
			switch (adapter.getItemViewType(position)) {
				case 2:
				case 5:
					outRect.top = 0;
					outRect.left = 0;
					outRect.right = 0;
					outRect.bottom = 0;
					break;
				default:
					// The column is taken from position % 3, which matches the grid only while
					// every earlier cell spans one column. With sideSpacing 30, column 0 gets 0
					// and 20, column 1 gets 10 and 10, and column 2 gets 20 and 0. Each column
					// then gives up 20 and each gap is 30.
					int offset = position % 3;
					if (offset == 0) {
						outRect.left = 0;
						outRect.right = sideSpacing * 2 / 3;
					} else if (offset == 1) {
						outRect.left = sideSpacing / 3;
						outRect.right = sideSpacing / 3;
					} else {
						outRect.left = sideSpacing * 2 / 3;
						outRect.right = 0;
					}
					outRect.top = 0;
					outRect.bottom = bottomSpacing;
					break;
			}
		}
	}

}
