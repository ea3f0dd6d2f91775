package com.sysato.comic.apps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.book.fiction.R;
import com.sysato.comic.activity.GuideActivity;
import com.sysato.comic.activity.NewUserRecommendActivity;
import com.sysato.comic.logics.PrefsHelper;

import app.config.AppConfig;

/**
 * The launcher. It shows while start-up runs, then hands its launch intent on, extras included
 * (push_message_url, favorite_comic_notify_tag, the new-user type and detail_id that HomeActivity
 * reads): to GuideActivity on a first run that still needs a gender, to NewUserRecommendActivity
 * for a new user, else to HomeActivity.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * How long the welcome screen stays up, in milliseconds.
     */
    private static final long SHOW_TIME = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable forwardTask = new Runnable() {
        @Override
        public void run() {
            forward();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Start-up has run by now; MainDockActivity clears the first-run flag only once this is
        // set.
        ComicApps.isInitialized = true;
        handler.postDelayed(forwardTask, SHOW_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(forwardTask);
    }

    private void forward() {
        if (isFinishing()) {
            return;
        }
        Class<?> target;
        if (PrefsHelper.isFirstRun(this) && PrefsHelper.isNeedShowGenderHint(this)) {
            target = GuideActivity.class;
        } else if (PrefsHelper.getNewUserFlag(this) == AppConfig.stateNormal) {
            target = NewUserRecommendActivity.class;
        } else {
            target = HomeActivity.class;
        }
        // The launch intent is reused, as GuideActivity and NewUserRecommendActivity do, so its
        // extras and type reach the next screen. Only the target class changes.
        Intent intent = getIntent() != null ? getIntent() : new Intent();
        intent.setClass(this, target);
        startActivity(intent);
        overridePendingTransition(R.anim.home_fade_in, R.anim.anim_launch_activity_out);
        finish();
    }
}
