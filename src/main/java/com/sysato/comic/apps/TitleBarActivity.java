/*
 * Puts a white toolbar above the content of the dock screens. Each setContentView overload passes
 * activity_dark_title_bar_view up to MainDockActivity, which nests it inside activity_main. It
 * then sets up the toolbar and places the caller's content in custom_content_view. The title and
 * navigation listener are read only during toolbar setup, so the setters take effect only when
 * called before setContentView.
 */
package com.sysato.comic.apps;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.Toolbar;

import com.book.fiction.R;

/**
 * 包含标题栏（toolbar）的activity
 */
public class TitleBarActivity extends MainDockActivity {
	private FrameLayout contentContainer;
	protected Toolbar toolbar;
	protected LinearLayout titleLayout;
	private String titleText;

	/**
	 * 用于标题资源id获取标题
	 */
	private int titleResId;
	/**
	 * Toolbar elevation in pixels, read from elevation_4 in onCreate.
	 */
	private int elevationPx;
	private View.OnClickListener navigationListener;

	// API >= 21支持
	private boolean elevated = false;

	private void initViews() {
		contentContainer = (FrameLayout) findViewById(R.id.custom_content_view);
		titleLayout = (LinearLayout) findViewById(R.id.title_activity_layout);
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.manka_black));
		toolbar.setBackgroundColor(getResources().getColor(R.color.white));
		// A positive resource id wins over titleText; with neither set, no title is applied here.
		if (titleResId > 0) {
			toolbar.setTitle(titleResId);
		} else if (!TextUtils.isEmpty(titleText)) {
			toolbar.setTitle(titleText);
		}
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.person_setting);
		toolbar.setNavigationOnClickListener(navigationListener);
	}

	/**
	 * Needs setContentView to have run, since toolbar is assigned there. Below API 21 it does
	 * nothing.
	 */
	public void addElevation() {
		if (Build.VERSION.SDK_INT >= 21 && !elevated) {
			elevated = true;
			toolbar.setElevation(elevationPx);
		}
	}

	public void removeElevation() {
		if (Build.VERSION.SDK_INT >= 21 && elevated) {
			elevated = false;
			toolbar.setElevation(0);
		}
	}

	public void setNavigationListener(View.OnClickListener navigationListener) {
		this.navigationListener = navigationListener;
	}

	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		elevationPx = (int) getResources().getDimension(R.dimen.elevation_4);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up item leaves through exitWithTransition instead of the default handling.
		if (item.getItemId() == android.R.id.home) {
			exitWithTransition();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setContentView(@LayoutRes int layoutResId) {
		super.setContentView(R.layout.activity_dark_title_bar_view);
		setupToolbar();
		// initViews must come before the inflate below, which needs contentContainer.
		initViews();
		LayoutInflater.from(this).inflate(layoutResId, contentContainer, true);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(R.layout.activity_dark_title_bar_view);
		setupToolbar();
		initViews();
		// With no params, the FrameLayout default applies, which fills the container both ways.
		contentContainer.addView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(R.layout.activity_dark_title_bar_view);
		setupToolbar();
		initViews();
		contentContainer.addView(view, params);
	}
}
