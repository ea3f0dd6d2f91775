/*
 * Shows a confirmation screen built from RegisterSuccessView, whose button sends the user home.
 * onCreate creates the view before bindListeners because the listener is attached to it. goHome
 * clears activities above HomeActivity, returns RESULT_OK and finishes with no animation.
 */
package com.sysato.comic.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.book.fiction.R;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.layouts.register.RegisterSuccessView;

public class RegisterSuccessActivity extends DarkTitleBarActivity {
    private RegisterSuccessView registerView;


    private View.OnClickListener goHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //to home
            goHome();
        }
    };

    private void bindListeners(){
        registerView.setBtnClickListener(goHomeListener);
    }

    private void goHome(){
        Intent intent = new Intent();
        intent.setClass(RegisterSuccessActivity.this, HomeActivity.class);
        // If HomeActivity already runs in this task, the activities stacked on it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        setResult(Activity.RESULT_OK);
        overridePendingTransition(0,0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerView = new RegisterSuccessView(this);
        setTitleRes(R.string.register_title_text);
        setContentView(registerView);
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view's image and drawable cleanup runs only once the activity is destroyed.
        registerView.refreshImages();
        registerView.clearDrawableCallbacks();
    }
}
