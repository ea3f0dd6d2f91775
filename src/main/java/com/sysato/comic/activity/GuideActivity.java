/*
 * Shows a full-screen gender picker. Tapping the men or women view reports the choice, stores it
 * as 1 or 2 through PrefsHelper, turns off the gender hint and moves to HomeActivity. The intent
 * that launched this screen is reused for that move, and the guide then finishes itself.
 */
package com.sysato.comic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.book.fiction.R;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.page.lifecycle.PageObserver;

import analytics.LogDispatcher;

public class GuideActivity extends AppCompatActivity {

    private Intent intent;

    /**
     * Retargets the launching intent to HomeActivity so its extras carry over; a fresh intent is
     * created only if none was read. Calling finish removes the guide from the back stack.
     */
    private void navigateToHome() {
        if (intent == null) {
            intent = new Intent();
        }
        intent.setClass(this, HomeActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.home_fade_in, R.anim.anim_launch_activity_out);
        finish();
    }

    private void readIntent() {
        intent = getIntent();
    }

    private void setupGenderClicks() {
        final View menView = findViewById(R.id.user_gender_men);
        menView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogDispatcher.reportGenderSelect(GuideActivity.this, "male");
                selectGender(1);
            }
        });

        final View ladyView = findViewById(R.id.user_gender_women);
        ladyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogDispatcher.reportGenderSelect(GuideActivity.this, "female");
                selectGender(2);
            }
        });
    }

    /**
     * Gender is saved and the hint flag cleared before leaving.
     */
    private void selectGender(int gender) {
        PrefsHelper.setUserGender(this, gender);
        PrefsHelper.setNeedShowGenderHint(this, false);
        navigateToHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_guide);
        // Runs before the click handlers are attached, so navigateToHome finds the launching
        // intent.
        readIntent();
        setupGenderClicks();

        PageObserver observer = new PageObserver(this, "2");
        getLifecycle().addObserver(observer);
    }

}
