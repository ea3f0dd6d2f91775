/*
 * Hosts a bottom dock bar shared by the main screens. Each setContentView overload wraps the
 * caller's content inside activity_main so that the dock stays on screen. Tapping a dock item
 * replaces this activity with the matching tab activity. Tapping the item that is already current
 * only sends a local broadcast. Notice badges for the book case and person docks reload on every
 * resume through StoragePaths callbacks. Back opens an exit dialog; confirming it sets
 * exitRequested, which onDestroy reads.
 */
package com.sysato.comic.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.book.fiction.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.sysato.comic.activity.BookCaseActivity;
import com.sysato.comic.activity.FloatButtonActivity;
import com.sysato.comic.layouts.DockBarItemView;
import com.sysato.comic.layouts.MainDockBar;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.loaders.StoragePaths;

import app.selection.MangaMessageStore;
import app.selection.ReceiverUtils;

/**
 * 包含主界面bottom navigation bar的activity
 */
public class MainDockActivity extends FloatButtonActivity {
	/**
	 * Assigned in both setContentView overloads, so every dock lookup below assumes content has
	 * been set first.
	 */
	protected MainDockBar dockBar;

	/**
	 * Id of the dock treated as current. It stays -1 until selectDockItem or a first click sets
	 * it, so any first tap launches a tab.
	 */
	private int selectedDockId = -1;
	public int currentTab = 0;
	/**
	 * Set only by a confirmed exit through clearInstance. A tab switch also finishes the activity
	 * but leaves this false.
	 */
	private boolean exitRequested;

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcastReceived(context, intent);
		}
	};

	private View.OnClickListener dockClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int dockId = v.getId();
			// A tap on the current dock does not relaunch its activity. It only notifies local
			// broadcast listeners.
			if (selectedDockId == dockId) {
				//重复点击广播消息
				broadcastRepeatClick(dockId);
			} else {
				selectedDockId = dockId;
				// Ids are compared against the dock bar's own views, so any other id is recorded
				// but opens nothing.
				if (selectedDockId == dockBar.getHomeDock().getId()) {
					startTabActivity(HomeActivity.class);
				} else if (selectedDockId == dockBar.getPersonDock().getId()) {
					startTabActivity(PersonActivity.class);
				} else if (selectedDockId == dockBar.getBookCaseDockView().getId()) {
					startTabActivity(BookCaseActivity.class);
				}
			}
		}
	};

	private View.OnClickListener exitCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDialog("exit_dialog_tag");
		}
	};
	private View.OnClickListener exitConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clearInstance();
		}
	};
	private StoragePaths.ResultCallback bookCaseNoticeListener = new StoragePaths.ResultCallback() {
		@Override
		public void onResult(Object result) {
			// The result must be an Integer; null or another type fails on the cast. Zero or a
			// negative count hides the dot.
			int notice = (int) result;
			DockBarItemView bookDockView = dockBar.getBookCaseDockView();
			if (notice > 0) {
				bookDockView.setNoticePointVisibility(true);
			} else {
				bookDockView.setNoticePointVisibility(false);
			}
		}
	};
	private StoragePaths.ResultCallback personNoticeListener = new StoragePaths.ResultCallback() {
		@Override
		public void onResult(Object result) {
			int noticeCount = (int) result;
			int count = MangaMessageStore.countNewMessages();
			DockBarItemView view = dockBar.getPersonDock();
			// The two counts are added: 3 from the loader plus 2 new messages shows 5 on the
			// person dock and passes 5 to the hook.
			view.setNotice(noticeCount + count);
			onNoticeCountChanged(noticeCount + count);
		}
	};

	/**
	 * CLEAR_TOP plus finish makes a tab switch replace the current screen instead of stacking it.
	 * It also drops anything above an existing instance of the target.
	 */
	private void startTabActivity(Class<?> activity) {
		Intent intent = new Intent();
		if (activity == HomeActivity.class) {
			intent.setClass(this, HomeActivity.class);
		} else if (activity == PersonActivity.class) {
			intent.setClass(MainDockActivity.this, PersonActivity.class);
		} else if (activity == BookCaseActivity.class) {
			intent.setClass(MainDockActivity.this, BookCaseActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		setResult(RESULT_OK);
		// Called right after startActivity so this switch runs without the default animation.
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Hook for subclasses, called by both setContentView overloads once dockBar is set.
	 */
	protected void onContentViewSet() {

	}

	protected void onNoticeCountChanged(int count) {

	}

	protected void broadcastRepeatClick(int dockId) {
		Intent intent = new Intent("broadcast_action_dock_item_repetition_click");
		intent.putExtra("dock_bar_id", dockId);
		// Carries the tapped view's id as dock_bar_id, reaching only receivers in this process
		// that registered for this action.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public final MainDockBar getDockBar() {
		return dockBar;
	}

	/**
	 * Marks the tab's dock as selected and records its id, so a later tap on it counts as a
	 * repeat. Any value other than 0, 1 or 2 selects nothing, keeps selectedDockId and installs no
	 * click listener.
	 */
	protected void selectDockItem(int currentTab) {
		ViewGroup dockView = null;
		// 0: 首页 1: 书架 2: 个人
		switch (currentTab) {
			case 0:
				dockView = dockBar.getHomeDock();
				dockBar.setOnItemClick(dockClickListener);
				dockView.setSelected(true);
				break;
			case 1:
				dockView = dockBar.getBookCaseDockView();
				dockBar.setOnItemClick(dockClickListener);
				dockView.setSelected(true);
				break;
			case 2:
				dockView = dockBar.getPersonDock();
				dockBar.setOnItemClick(dockClickListener);
				dockView.setSelected(true);
				break;
		}
		if (dockView != null) {
			selectedDockId = dockView.getId();
		}
	}

	protected void onBroadcastReceived(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// The action list must match the one registered in onCreate; intents with other
			// actions are ignored.
			if ("download_update_comic_broadcast".equals(action)
					|| "download_delete_comic_broadcast".equals(action)
					|| "download_update_book_broadcast".equals(action)
					|| "download_delete_book_broadcast".equals(action)) {
				onDownloadChanged();
			}
		}
	}

	private void onDownloadChanged() {
	}

	public void registerNoticeListeners() {
		// Runs on each resume, so both badges refresh whenever the screen returns. The results
		// arrive through the two callbacks above.
		StoragePaths.startLoader(this, 1200, null, personNoticeListener);
		StoragePaths.countUnread(this, bookCaseNoticeListener);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's down event is consumed and opens the exit dialog; every other event
		// goes to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			showDialogByTag("exit_dialog_tag");
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void clearInstance() {
		super.clearInstance();
		exitRequested = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ComicApps.isInitialized) {
			PrefsHelper.setIsFirstRun(this, false);
		}
		ReceiverUtils.registerActions(this, downloadReceiver
				, "download_update_comic_broadcast"
				, "download_delete_comic_broadcast"
				, "download_update_book_broadcast"
				, "download_delete_book_broadcast");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ReceiverUtils.unregister(this, downloadReceiver);
		if (exitRequested) {
			// Only a confirmed exit resets the home category id; tab switches keep it.
			HomeActivity.sHomeCategoryId = -1;
		}
		// Runs whenever any dock screen is destroyed, including on each tab switch.
		Fresco.getImagePipeline().clearMemoryCaches();
	}
	@Override
	protected void onResume() {
		super.onResume();
		registerNoticeListeners();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_main);
		// dockBar is looked up before onContentViewSet runs, so the hook can use it.
		dockBar = findViewById(R.id.dock_bar_view);
		FrameLayout containLayout = findViewById(R.id.contain_layout);
		LayoutInflater.from(this).inflate(layoutResID, containLayout, true);
		onContentViewSet();
	}

	@Override
	protected View createDialogViewByTag(String tag) {
		// The confirm button calls clearInstance and cancel dismisses the dialog by the same tag.
		// Other tags go to the superclass.
		if ("exit_dialog_tag".equals(tag)) {
			ConfirmMessageView exitView = new ConfirmMessageView(this);
			exitView.setConfirmText(R.string.exit);
			exitView.setConfirmClickListener(exitConfirmListener);
			exitView.setCancelClickListener(exitCancelListener);
			exitView.setMessage(R.string.app_exit);
			return exitView;
		}
		return super.createDialogViewByTag(tag);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(R.layout.activity_main);
		dockBar = findViewById(R.id.dock_bar_view);
		FrameLayout containLayout = findViewById(R.id.contain_layout);
		containLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
				, ViewGroup.LayoutParams.MATCH_PARENT));
		onContentViewSet();
	}
}
