/*
 * Shows downloaded comics, books or audio books in a list, one type at a time, chosen through tab
 * views built from TYPE_TABS. The tab index comes from the "position" argument and maps to a type
 * code (0, 1 or 3). nudgeScroll uses that code to pick which DownloadHelper details it loads into
 * the private DownloadAdapter. While started, the fragment listens for download-update broadcasts
 * and runs a one-second polling refresh that repeats while downloads of the selected type are
 * unfinished; onStop unregisters the receiver and cancels the refresh. currentType is the shared
 * state read by the receiver, the polling runnable, the loader and the manager launcher.
 */
package com.sysato.comic.apps.fragments.bookcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.activity.DownloadEpisodeListActivity;
import com.sysato.comic.activity.DownloadManagerActivity;
import com.sysato.comic.apps.fragments.BaseFragment;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.DownloadViewHolder;
import com.sysato.comic.layouts.viewholders.LoadingViewHolder;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.DownloadDetailInfo;

import analytics.LogDispatcher;
import app.download.DownloadHelper;
import app.selection.AppUtils;
import app.selection.ReceiverUtils;
import app.adapter.StateListAdapter;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends BaseFragment implements ListActions {

	public static final String TAG = DownloadFragment.class.getSimpleName();

	/**
	 * Each row pairs a tab label with the type code stored in its tag. The codes are 0, 1 and 3,
	 * not the row index, so position 2 selects type 3.
	 */
	private static final int[][] TYPE_TABS = {{R.string.comic_title, 0}, {R.string.book_title, 1}, {R.string.audio_book_title, 3}};
	private RecyclerView recyclerView;
	private DownloadAdapter adapter;
	private LinearLayout typeContainer;
	/**
	 * Set when a refresh post is queued and cleared by cancelRefresh, so a burst of broadcasts
	 * collapses into a single queued refresh.
	 */
	private boolean refreshPending = false;
	/**
	 * Selected type code from TYPE_TABS column 1; it stays 0 when the position argument matches no
	 * tab.
	 */
	private int currentType = 0;
	/**
	 * Tab index from the "position" argument, not a list position.
	 */
	private int position;

	/**
	 * An update broadcast triggers a delayed refresh only when it matches the selected type; for
	 * example, a book update is ignored while the comic tab (0) is shown. The dock repeat-click
	 * scrolls to the top only while the fragment is marked user-visible.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (currentType == 0 && "download_update_comic_broadcast".equals(action)) {
				scheduleRefresh(true);
			}else if (currentType == 1 && "download_update_book_broadcast".equals(action)) {
				scheduleRefresh(true);
			}else if (currentType == 3 && "download_update_audio_book_broadcast".equals(action)) {
				scheduleRefresh(true);
			}else if ("broadcast_action_dock_item_repetition_click".equals(intent.getAction()) && getUserVisibleHint()) {
				if (recyclerView != null) recyclerView.smoothScrollToPosition(0);
			}
		}
	};

	public ListActions refresh() {
		return this;
	}

	/**
	 * Redraws the existing rows without reloading the list, so each row's progress text from
	 * DownloadHelper.getDownloadSummary is recomputed.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			// Clearing refreshPending here is what lets the scheduleRefresh calls below queue the
			// next run; while it is still set they would do nothing.
			cancelRefresh();

			// keep polling while downloads of the selected type are still running
			if (currentType == 0 && DownloadHelper.hasUnfinishedEpisode()) {
				scheduleRefresh(true);
			}else if (currentType == 1 && DownloadHelper.hasUnfinishedBook()) {
				scheduleRefresh(true);
			}else if (currentType == 3 && DownloadHelper.hasUnfinishedAudioBook()) {
				scheduleRefresh(true);
			}
		}
	};

	@Override
	public void refreshData() {
		nudgeScroll();
	}

	@Override
	public void openManager() {
		// Opens the manager screen only when the current type has at least one download, and
		// passes the type code as the "type" extra.
		if (!adapter.isItemsEmpty()) {
			Intent intent = new Intent(getContext(), DownloadManagerActivity.class);
			intent.putExtra("type", currentType);
			startActivity(intent);
		}
	}

	private void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			// Without arguments, position stays 0, which selects the comic tab.
			position = args.getInt("position", 0);
		}
	}

	private void setupRecyclerView() {
		adapter = new DownloadAdapter(getContext());
		adapter.setType(currentType);

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
	}


	/**
	 * Inflates one tab per TYPE_TABS row, selects the row whose index equals position and takes
	 * currentType from it. It must run before setupRecyclerView, which copies currentType into the
	 * adapter. If position is out of range, no tab is selected and currentType stays 0.
	 */
	private void initTypeItems() {

		for (int i = 0; i < TYPE_TABS.length; i++) {
			TextView itemView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.book_case_type_item_layout, typeContainer, false);

			itemView.setText(TYPE_TABS[i][0]);
			itemView.setTag(TYPE_TABS[i][1]);
			itemView.setSelected(i == position);
			itemView.setOnClickListener(typeClickListener);
			typeContainer.addView(itemView);

			if (i == position) {
				currentType = TYPE_TABS[i][1];
			}

			ComicLog.logSilent(TAG, "initTypeItem: i = " + i + ", titleIds = " + TYPE_TABS[i][0]+","+TYPE_TABS[i][1]);
		}
	}

	public static DownloadFragment newInstance(int pos) {

		Bundle args = new Bundle();
		args.putInt("position", pos);

		DownloadFragment fragment = new DownloadFragment();
		fragment.setArguments(args);

		return fragment;
	}


	/**
	 * Reloads the list, saves the choice in preferences and reports its analytics name. The caller
	 * must set currentType first, because nudgeScroll reads it.
	 */
	private void switchType(int type) {

		nudgeScroll();
		PrefsHelper.setDownloadSelectedType(getContext(), type);
		LogDispatcher.reportBookShelfContentType(getActivity(), "download", typeName(type));

	}

	/**
	 * Deselects every tab and selects the clicked one. The Integer tag holds the type code set in
	 * initTypeItems.
	 */
	private View.OnClickListener typeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < typeContainer.getChildCount(); i++) {
				View view = typeContainer.getChildAt(i);
				if (view != null) {
					view.setSelected(false);
				}
			}

			v.setSelected(true);
			Object tag = v.getTag();

			ComicLog.logSilent(TAG, "onClick: Tag = " + tag);

			if (tag != null) {
				currentType = (int) tag;
				adapter.setType(currentType);
				switchType(currentType);
			}
		}
	};

	private void nudgeRecyclerView() {
		if (recyclerView != null) {
			recyclerView.smoothScrollBy(0, 1);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		readArguments();
		initTypeItems();
		setupRecyclerView();
		nudgeScroll();
	}

	/**
	 * Registers all three type-specific update actions plus the dock repeat-click; the receiver
	 * filters them by currentType.
	 */
	private void registerReceivers() {
		if (getContext() == null) {
			return;
		}

		ReceiverUtils.registerActions(getContext(), broadcastReceiver, "download_update_comic_broadcast",
				"download_update_book_broadcast",
				"download_update_audio_book_broadcast",
				"broadcast_action_dock_item_repetition_click");
	}

	/**
	 * Synchronized with cancelRefresh on refreshPending. With delay true, the run comes after 1000
	 * ms. A call made while a run is pending does nothing, even if it asks for no delay.
	 */
	private synchronized void scheduleRefresh(boolean delay) {
		if (!refreshPending) {
			refreshPending = true;
			if (delay) {
				handler.postDelayed(refreshRunnable, 1000L);
			}else {
				handler.post(refreshRunnable);
			}
		}
	}

	private synchronized void cancelRefresh() {
		refreshPending = false;
		handler.removeCallbacks(refreshRunnable);
	}

	private void unregisterReceivers() {
		if (getContext() == null) {
			return;
		}

		ReceiverUtils.unregister(getContext(), broadcastReceiver);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_download, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		registerReceivers();
		// Starts the polling cycle; refreshRunnable keeps it going only while downloads of the
		// current type are unfinished.
		scheduleRefresh(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceivers();
		// Removes any queued run so that no refresh fires after the fragment stops.
		cancelRefresh();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		typeContainer = view.findViewById(R.id.book_case_fragment_item_layout);
		recyclerView = view.findViewById(R.id.book_case_fragment_recycler);
	}

	/**
	 * Shows the loading state, reads the details for the current type synchronously and hands them
	 * to the adapter, which then switches to content or empty. DownloadHelper uses its own codes:
	 * tab type 0 reads 1, type 1 reads 3, and type 3 reads 4. Any other currentType leaves the
	 * adapter in state 2.
	 */
	protected void nudgeScroll() {

		if (getActivity() == null)
			return;

		adapter.setState(2);
		nudgeRecyclerView();

		switch (currentType) {
			case 0:

				ArrayList<DownloadDetailInfo> comic = DownloadHelper.getDetailsByType(1);
				if (adapter != null) {
					adapter.setItems(comic);
				}
				break;
			case 1:
				ArrayList<DownloadDetailInfo> book = DownloadHelper.getDetailsByType(3);
				if (adapter != null) {
					adapter.setItems(book);
				}
				break;
			case 3:
				ArrayList<DownloadDetailInfo> audioBook = DownloadHelper.getDetailsByType(4);
				if (adapter != null) {
					adapter.setItems(audioBook);
				}
				break;

			default:
				break;
		}

		nudgeRecyclerView();
	}

	/**
	 * Analytics label for a type code; any code not listed yields "unknown".
	 */
	private String typeName(int type) {
		String typeName = "unknown";

		switch(type) {
			case 0:
				typeName = "comic";
				break;
			case 1:
				typeName = "fiction";
				break;
			case 2:
				typeName = "video";
				break;
			case 3:
				typeName = "sound_fiction";
				break;
		}

		return typeName;
	}


	/**
	 * Content rows use view type 0 and are bound from items; type 2 is a full-size LoadingView and
	 * type 5 is the empty message. The type field holds the tab type code used for progress text
	 * and click reports.
	 */
	private class DownloadAdapter extends StateListAdapter {

		private List<DownloadDetailInfo> items;
		private int type;

		private DownloadAdapter(Context context) {
			super(context);
		}

		private void bindStatus(TextView statusView, int status, int count, int read) {
			AppUtils.setEpisodeText(getContext(), statusView, status, count, read);
		}

		private void setType(int type) {
			this.type = type;
		}

		/**
		 * Keeps the list by reference and switches to state 5 when it is null or empty, otherwise
		 * to state 0.
		 */
		private void setItems(List<DownloadDetailInfo> items) {
			this.items = items;
			if (items == null || items.isEmpty()) {
				setState(5);
			}else {
				setState(0);
			}
		}

		@Override
		protected int getContentCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
			switch(getItemViewType(position)) {

				case 0:
					// Content rows index items directly by adapter position.
					final DownloadDetailInfo info = items.get(position);
					if (info != null) {
						DownloadViewHolder h = (DownloadViewHolder) holder;
						h.cover.setImageURI(info.imageUrl);
						h.title.setText(info.title);
						h.author.setText(context.getResources().getString(R.string.category_item_author, info.author));
						bindStatus(h.status, info.episodeCount, info.status, info.type);
						h.downloadProgress.setText(DownloadHelper.getDownloadSummary(context, type, info.comicId));

						h.itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the episode list for this download by comicId and reports
								// the click under the tab's analytics name.
								DownloadEpisodeListActivity.launch(context, info.comicId);

								LogDispatcher.reportBookShelfContentClick(getContext(), "download", typeName(type), info.comicId);

							}
						});
					}
					break;
				// Empty state: fills the holder's empty text and icon with the download-specific
				// resources.
				case 5:
					TextView emptyText = holder.itemView.findViewById(R.id.loading_empty_text);
					ImageView emptyIcon = holder.itemView.findViewById(R.id.loading_empty_icon);
					emptyText.setText(R.string.download_none);
					emptyIcon.setImageResource(R.drawable.book_case_empty_icon);
					break;
			}
		}

		@NonNull
		@Override
		public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			switch(viewType) {
				case 0:
					View view = LayoutInflater.from(context).inflate(R.layout.download_item_layout, parent, false);
					return new DownloadViewHolder(view);

				case 2:
					LoadingView loadingView = new LoadingView(context);
					loadingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

					return new LoadingViewHolder(loadingView);
				default:
					return super.onCreateViewHolder(parent, viewType);
			}
		}

		/**
		 * Used by openManager; returns true for a null list as well as an empty one.
		 */
		protected boolean isItemsEmpty() {
			return items == null || items.size() == 0;
		}
	}
}
