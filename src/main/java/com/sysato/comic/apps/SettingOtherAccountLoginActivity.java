/*
 * Lets the user link a Facebook or Google account and shows which of the two are linked. A row
 * click starts a third-party sign-in through ThirdPartyManager only when the session has no id for
 * that provider. bindCallback then sends the returned credentials to PassportApi along with
 * eventBus. A successful PostResult triggers a profile fetch, and the UserProfileResult handler
 * saves the profile and starts account, favorite and history syncs. onResume redraws both rows'
 * linked state from UserSession.
 */
package com.sysato.comic.apps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import com.book.fiction.R;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.layouts.settings.OtherAccountLoginView;
import com.sysato.comic.logics.CloudHistorySync;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.FavoriteSyncManager;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.page.lifecycle.PageObserver;

import app.share.thirdparty.ThirdPartyCallback;
import app.share.thirdparty.ThirdPartyManager;
import app.share.thirdparty.UserInfo;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingOtherAccountLoginActivity extends DarkTitleBarActivity {

    private OtherAccountLoginView accountLoginView;

    /**
     * Does nothing once the session holds a facebookId, so a linked account cannot be linked again
     * from this row.
     */
    private View.OnClickListener facebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(TextUtils.isEmpty(UserSession.getInstance().facebookId)){
                ThirdPartyManager.login(1, SettingOtherAccountLoginActivity.this, bindCallback);
            }
        }
    };

    /**
     * Time of the last accepted Google tap. Taps within 1000 ms of it are ignored, and because it
     * starts at 0 the first tap always passes.
     */
    private long lastClickTime;
    private View.OnClickListener googleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime > 1000){
                lastClickTime= currentTime;
                if(TextUtils.isEmpty(UserSession.getInstance().googleId)){
                    ThirdPartyManager.login(4, SettingOtherAccountLoginActivity.this, bindCallback);
                }
            }
        }
    };

    /**
     * A sign-in error shows the provider's message, or a default text when that message is empty.
     * A successful sign-in opens a progress dialog before the bind request.
     */
    private ThirdPartyCallback bindCallback = new ThirdPartyCallback() {
        @Override
        public void onError(int type, int code, String msg) {
            String errorMsg = msg;
            if (TextUtils.isEmpty(errorMsg)){
                errorMsg = getString(R.string.third_party_sign_in_error);
            }
            Toast.makeText(SettingOtherAccountLoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(int type, Object data) {
            showDialogById(1014);
            UserInfo info = (UserInfo) data;
            // Type 4 is the value googleClickListener passes to ThirdPartyManager.login, so it
            // routes to bindGoogle. Any other type, including the 1 sent from the Facebook row,
            // goes to bindFacebook, which takes an expiry instead of an email.
            if(type == 4) {
                PassportApi.bindGoogle(info.uid, info.name, info.profileUrl, info.email, info.token, eventBus);
            }else {
                PassportApi.bindFacebook(info.uid, info.name, info.profileUrl, info.token, info.expireAt, eventBus);
            }
        }
    };



    /**
     * Marks each row bound when the session holds an id for it. As set in initViews, the top row
     * is Facebook and the bottom row is Google.
     */
    private void refreshBindStatus(){
        UserSession session = UserSession.getInstance();
        if(!TextUtils.isEmpty(session.facebookId)){
            accountLoginView.topItem.setItemBindState(true);
        }else {
            accountLoginView.topItem.setItemBindState(false);
        }

        if(!TextUtils.isEmpty(session.googleId)){
            accountLoginView.bottomItem.setItemBindState(true);
        }else {
            accountLoginView.bottomItem.setItemBindState(false);
        }
    }


    private void initViews() {
        accountLoginView = (OtherAccountLoginView) findViewById(R.id.other_account_login_view);
        accountLoginView.topItem.setItemImage(R.drawable.ic_other_account_login_facebook);
        accountLoginView.topItem.setItemName(R.string.facebook_name);
        accountLoginView.topItem.setOnClickListener(facebookClickListener);

        accountLoginView.bottomItem.setItemImage(R.drawable.ic_other_account_login_google);
        accountLoginView.bottomItem.setItemName(R.string.google_name);
        accountLoginView.bottomItem.setOnClickListener(googleClickListener);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any click can start a bind, so the result events have a subscriber.
        // onDestroy unregisters it.
        registerEventBus();
        setTitleRes(R.string.settings_other_account_login);
        setContentView(R.layout.activity_other_account_login);
        initViews();

        Lifecycle lifecycle = getLifecycle();
        lifecycle.addObserver(new PageObserver(this, "29"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including the first start, so both rows reflect the
        // current session.
        refreshBindStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostResult(PostResult result){
        if(result.isSuccess()){
            Toast.makeText(this, R.string.bind_third_party_success, Toast.LENGTH_SHORT).show();
            //刷新用户信息
            HttpApi.fetchUserProfileAsync(eventBus);
        }else {
            dismissProgressDialog();
            Toast.makeText(this, TextUtils.isEmpty(result.message) ? getString(R.string.bind_error) : result.message, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserProfileEvent(UserProfileResult result){
        dismissProgressDialog();
        if (result.data != null && result.isSuccess()){
            UserProfileResult.UserProfileData profileData = result.data;
            UserSession.getInstance().clearAccessToken(this);
            PrefsHelper.updateUserProfile(this, profileData);
            PassportApi.syncAccount(getApplicationContext());
            FavoriteSyncManager.startSync();
            CloudHistorySync.requestSync();
        }
    }
}
