/*
 * Wraps each subclass layout in a title-bar screen. Every setContentView overload first installs
 * the shared title-bar layout through the parent class. It then makes the toolbar the support
 * action bar, looks up the content frame, places the caller's layout or view inside it, and
 * enables the Up button. Titles must be stored with setTitleRes or setTitleText before
 * setContentView, because setupToolbar reads them only at that point. A seek bar listener lets
 * subclasses preview and store window brightness, and two helpers switch the toolbar shadow on and
 * off.
 */
package com.sysato.comic.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.book.fiction.R;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.WindowHelper;

public class DarkTitleBarActivity extends FloatButtonActivity {

    // CHECKSTYLE:OFF
    protected Toolbar toolbar;
    protected FrameLayout customContentView;
    protected View titleActivityLayout;
    // CHECKSTYLE:ON
    private int titleResId;
    private String titleText;
    /**
     * Toolbar shadow size in pixels, read in onCreate from the elevation_4 dimension and truncated
     * to an int.
     */
    private int elevation;
    /**
     * Tracks whether the shadow is currently applied, so addElevation and removeElevation only
     * touch the toolbar when the state really changes.
     */
    private boolean elevated = false;

    /**
     * Meant for brightness seek bars. Each progress step recolours the window at once, but the
     * value is saved only when the drag ends, and saving it with false turns off following the
     * system brightness.
     */
    protected SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            WindowHelper.applyWindowColor(getWindow(), progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            saveBrightness(false, seekBar.getProgress());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        elevation = (int) getResources().getDimension(R.dimen.elevation_4);
    }

    private void initViews() {
        customContentView = (FrameLayout) findViewById(R.id.custom_content_view);
        titleActivityLayout = findViewById(R.id.title_activity_layout);
        FrameLayout titleBarFrameLayout = (FrameLayout) findViewById(R.id.title_bar_frame_layout);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.manka_black));
        toolbar.setBackgroundResource(R.color.white);
        // A resource title takes precedence over text; with neither set, setTitle is not called at
        // all.
        if (titleResId > 0) {
            toolbar.setTitle(titleResId);
        } else if (!TextUtils.isEmpty(titleText)) {
            toolbar.setTitle(titleText);
        }
        setSupportActionBar(toolbar);
    }

    /**
     * Does nothing below Lollipop and when the shadow is already on. It dereferences toolbar, so
     * it must run after setContentView.
     */
    public void addElevation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !elevated) {
            elevated = true;
            toolbar.setElevation(elevation);
        }
    }

    public void removeElevation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && elevated) {
            elevated = false;
            toolbar.setElevation(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up-arrow taps leave the screen through exitWithTransition and are consumed; every other
        // item goes to the parent class.
        if (id == android.R.id.home) {
            exitWithTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void enableHomeAsUp() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    protected void saveBrightness(boolean isFollow, int value) {
        PrefsHelper.setFollowSystemBrightness(this, isFollow);
        PrefsHelper.setApplicationBrightness(this, value);
        // Re-applies the window style so the newly stored preferences take effect on this window.
        WindowHelper.applyWindowStyle(getWindow());
    }

    protected void setupActionBar() {
        enableHomeAsUp();
    }

    protected void setTitleRes(int resId) {
        this.titleResId = resId;
    }

    protected void setTitleText(String title) {
        this.titleText = title;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // This goes through FloatButtonActivity's resource overload, so the title-bar layout is
        // nested inside the float-button layout, and the caller's layout is then inflated into
        // custom_content_view.
        super.setContentView(R.layout.activity_dark_title_bar_view);
        // Toolbar setup must come before setupActionBar, because enableHomeAsUp does nothing while
        // no support action bar is set.
        setupToolbar();
        initViews();
        LayoutInflater.from(this).inflate(layoutResID, customContentView, true);
        setupActionBar();
        initPushMessageView();
    }

    @Override
    public void setContentView(View view) {
        // Same sequence as the resource overload, except the given view is added directly instead
        // of being inflated.
        super.setContentView(R.layout.activity_dark_title_bar_view);
        setupToolbar();
        initViews();
        customContentView.addView(view);
        setupActionBar();
        initPushMessageView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(R.layout.activity_dark_title_bar_view);
        setupToolbar();
        initViews();
        customContentView.addView(view, params);
        setupActionBar();
        initPushMessageView();
    }

    /**
     * Tints the standard back arrow white with SRC_ATOP, so only its opaque pixels take the
     * colour. It is skipped below Lollipop or when the drawable can't be loaded, and the title
     * turns white only when an action bar exists.
     */
    protected void setBackIcon() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Drawable upArrow = ContextCompat.getDrawable(this, com.book.fiction.R.drawable.abc_ic_ab_back_material);
        if (upArrow == null) {
            return;
        }
        upArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.white),
                PorterDuff.Mode.SRC_ATOP);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            toolbar.setTitleTextColor(getResources().getColor(R.color.white_text_color));
        }
    }
}
