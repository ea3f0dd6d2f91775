/*
 * Lists the locally stored reading and viewing history vertically and opens a tapped entry through
 * the host ComicBaseActivity. Records are loaded asynchronously from LocalSyncManager and applied
 * on the UI thread. They reload when the login history-sync broadcast arrives. When the fragment
 * is created with the shortcut flag, the first completed load also opens the first returned
 * record, once.
 */
package com.sysato.comic.apps.fragments.bookcase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.layouts.viewholders.CartoonListViewHolder;
import com.sysato.comic.models.ComicDetailResult;

import analytics.LogDispatcher;
import app.selection.AppUtils;
import app.selection.ComicListCallback;
import app.selection.LocalSyncManager;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class HistoryFragment extends BaseBookCaseFragment {

	/**
	 * Set from the "short_cut_history" argument in initViews and cleared by the first load that
	 * uses it.
	 */
	private boolean shortCutHistory = false;


	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			if (tag != null && getActivity() != null) {
				ComicDetailResult.ComicDetail detail = (ComicDetailResult.ComicDetail) tag;
				ComicBaseActivity baseActivity = (ComicBaseActivity) getActivity();
				if (baseActivity == null) {
					return;
				}

				// The tapped record comes straight from the history list, so it is opened as is,
				// with no history lookup as favorites do.
				baseActivity.openEpisodeByDownloadState(detail);
				LogDispatcher.reportBookShelfKeepWatching(getContext(), "history", "unknown", detail.comicId);
			}
		}
	};

	/**
	 * Passing true makes the first completed load open the first record.
	 */
	public static HistoryFragment newInstance(boolean shortCutHistory) {
		Bundle args = new Bundle();
		args.putBoolean("short_cut_history", shortCutHistory);
		HistoryFragment fragment = new HistoryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected BookCaseAdapter createAdapter() {
		return new HistoryAdapter(getContext());
	}

	@Override
	protected void loadData() {
		if (getActivity() == null) return;

		adapter.setState(2);
		nudgeScroll();
		// Results that arrive after the activity is gone are dropped.
		LocalSyncManager.LocalSyncLoader.loadHistory(new ComicListCallback() {
			@Override
			public void onResult(@NotNull final ArrayList<ComicDetailResult.ComicDetail> detail) {
				final Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adapter instanceof HistoryAdapter) {
							((HistoryAdapter) adapter).setItems(detail);
							nudgeScroll();
							updateEditMenu();
							if (detail == null || detail.size() == 0 && getUserVisibleHint()) {
								reportExposure();
							}

							ComicLog.logSilent(TAG, "onLoadFinished: mShortCutHistory = " + shortCutHistory);
							// opened from the shortcut: jump straight into the most recent entry once
							if (shortCutHistory) {
								// Cleared before opening so that later reloads, for example after
								// a history sync broadcast, do not open the entry again.
								shortCutHistory = false;
								if (detail != null && detail.size() > 0) {
									ComicDetailResult.ComicDetail lastReadOne = detail.get(0);
									if (activity instanceof ComicBaseActivity) {
										((ComicBaseActivity) activity).openEpisodeByDownloadState(lastReadOne);
									}
								}
							}
						}
					}
				});
			}
		});
	}

	@Override
	protected void attachRecycler(RecyclerView recyclerView) {
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
	}

	@Override
	protected void initViews() {
		Bundle args = getArguments();
		if (args != null) {
			shortCutHistory = args.getBoolean("short_cut_history", false);
		}

		// Marks this book-case page as type 1; FavoriteFragment uses 0.
		bookCaseType = 1;
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);
		if ("broadcast_action_login_history_sync_finish".equals(intent.getAction())) {
			loadData();
		}
	}

	private class HistoryAdapter extends BookCaseAdapter<ComicDetailResult.ComicDetail> {
		@Override
		protected BaseViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context).inflate(R.layout.history_item_layout, parent, false);
			return new CartoonListViewHolder(view);
		}

		@Override
		protected void bindItem(@NonNull BaseViewHolder holder, ComicDetailResult.ComicDetail comicInfo, int position) {

			if (comicInfo != null) {
				CartoonListViewHolder h = (CartoonListViewHolder) holder;
				h.coverView.setImageURI(comicInfo.imgUrl);
				h.titleView.setText(comicInfo.title);
				h.authorView.setText(context.getResources().getString(R.string.category_item_author, comicInfo.author));

				applyTextStyle(h.statusView, comicInfo.episodesCount, comicInfo.status, comicInfo.type);

				// History rows never show the selection checkbox.
				h.checkBox.setVisibility(View.GONE);
				// The last-position line depends on the content type. Types 1 and 3 pass
				// lastNaturalEpisode unchanged, and type 4 passes it to the video helper.
				switch (comicInfo.type) {
					case 1:
						AppUtils.setPersonLastHistory(context, h.readHistoryView, comicInfo.lastNaturalEpisode, comicInfo.episodesCount);
						break;
					case 2:
						// the player saves the episode's zero-based index; the row names the episode
						AppUtils.setPersonVideoLastHistory(context, h.readHistoryView, comicInfo.lastEpisode + 1, comicInfo.episodesCount);
						break;
					case 3:
						AppUtils.setPersonBookLastHistory(context, h.readHistoryView, comicInfo.lastNaturalEpisode, comicInfo.episodesCount);
						break;
					case 4:
						AppUtils.setPersonVideoLastHistory(context, h.readHistoryView, comicInfo.lastNaturalEpisode, comicInfo.episodesCount);
						break;

				}
				// The tag carries the record to itemClickListener.
				holder.itemView.setTag(comicInfo);
				holder.itemView.setOnClickListener(itemClickListener);

			}
		}

		private HistoryAdapter(Context context) {
			super(context);
		}

		@Override
		protected int getEmptyTextRes() {
			return R.string.book_case_history_empty_text;
		}
	}

}
