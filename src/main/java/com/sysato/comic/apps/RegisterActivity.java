/*
 * Registers a new account from a name and password form, then turns the returned access token into
 * a saved user profile before closing. A tap on the register button validates the fields, shows a
 * progress dialog and calls PassportApi.register with taskCallback, and onWebResponse handles the
 * replies by response code. A register or login reply stores the token and asks for the user
 * profile. The profile reply saves it, starts favorite and history syncs, and finishes with result
 * 1002, also opening RegisterSuccessActivity when the profile has a facebookId. Leaving through
 * exitWithTransition returns result 1012 instead, and both results carry the caller's login_from
 * value.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.book.fiction.R;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.logics.CloudHistorySync;
import com.sysato.comic.logics.FavoriteSyncManager;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.logics.push.PushMessageManager;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.RegisterResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.ResponseData;

import analytics.LogDispatcher;
import app.config.ErrorCodes;
import app.selection.AppUtils;
import app.hamipass.core.HamiPassManager;
import com.gyf.immersionbar.ImmersionBar;

public class RegisterActivity extends DarkTitleBarActivity {

    /**
     * Origin tag read from the login_from extra in onCreate. It stays null when the extra is
     * absent and is echoed back in every result intent this activity sets.
     */
    private String loginFrom=null;

    private EditText userNameEdit;
    private EditText passwordEdit;

    private Button registerButton;
    private ImageView passwordVisibleToggle;

    /**
     * Image view used as a checkbox through its selected state. It starts selected in initViews,
     * and validateInput only passes while it is selected.
     */
    private ImageView termsCheckBox;



    /**
     * Switches the password field between masked and plain text, using the toggle's selected state
     * as the current mode.
     */
    private View.OnClickListener togglePasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (passwordVisibleToggle.isSelected()) {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordVisibleToggle.setSelected(false);
            } else {
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordVisibleToggle.setSelected(true);
            }
            // Puts the cursor back at the end of the text after the transformation change.
            passwordEdit.setSelection(passwordEdit.getText().length());
        }
    };

    /**
     * The request only starts once validateInput accepts both fields. onWebResponse handles the
     * reply under RESPONSE_REGISTER_ID.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String account = userNameEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            if (validateInput(account, password)) {
                AppUtils.hideKeyboard(RegisterActivity.this, v);
                // The dialog shown here is dismissed in each of the three reply branches of
                // onWebResponse.
                showDialogById(1002);

                setOnCancelListener(null);
                PassportApi.register(account, password, taskCallback);
            }
        }
    };

    /**
     * Checks run in a fixed order and stop at the first failure with a single toast: empty
     * account, empty password, a password under 6 characters, then an unselected terms box. A
     * 5-character password shows the length error even when the terms box is also cleared.
     */
    private boolean validateInput(String account, String password) {
        if (TextUtils.isEmpty(account)) {
            showToast(getApplicationContext(), R.string.register_no_name_text);
            return false;
        } else if (TextUtils.isEmpty(password)) {
            showToast(getApplicationContext(), R.string.register_no_pwd_text);
            return false;
        } else if (password.length() < 6) {
            showToast(getApplicationContext(), R.string.register_pwd_length_error_text);
            return false;
        } else if (!termsCheckBox.isSelected()) {
            showToast(getApplicationContext(), R.string.not_select_terms_service);
            return false;
        }
        return true;
    }

    /**
     * Fills the terms_service format string with the agreement and policy names, then underlines
     * both names and makes each one open WebViewActivity on its own page.
     */
    private SpannableString buildTermsSpannable() {
        String userAgreementText = getResources().getString(R.string.user_agreement);
        String privacyPolicyText = getResources().getString(R.string.privacy_policy);
        String fullTermsText = getResources().getString(R.string.terms_service, userAgreementText, privacyPolicyText);

        // the user agreement name starts at a fixed offset in the terms text
        int userAgreementStart = 7;
        // Span positions come from arithmetic rather than a search of the string. The formatted
        // text must therefore put the agreement name at offset 7 and the policy name one character
        // after it. With a 4-character agreement name, the agreement spans 7 to 11 and the policy
        // starts at 12. If the text is shorter than these offsets, setSpan throws
        // IndexOutOfBoundsException.
        int userAgreementEnd = userAgreementStart + userAgreementText.length();
        int privacyPolicyStart = userAgreementEnd + 1;
        int privacyPolicyEnd = privacyPolicyStart + privacyPolicyText.length();

        SpannableString spannableString = new SpannableString(fullTermsText);
        spannableString.setSpan(new UnderlineSpan(), userAgreementStart, userAgreementEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Passes the page address through the web_view_url extra and slides the new screen in from
        // the right.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent();
                intent.setClass(RegisterActivity.this, WebViewActivity.class);
                intent.putExtra("web_view_url", "http://comics.example/web/clause");
                startActivity(intent);
                RegisterActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        };
        spannableString.setSpan(clickableSpan, userAgreementStart, userAgreementEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new UnderlineSpan(), privacyPolicyStart, privacyPolicyEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent();
                intent.setClass(RegisterActivity.this, WebViewActivity.class);
                intent.putExtra("web_view_url", "http://comics.example/web/privacypolicy");
                startActivity(intent);
                RegisterActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        };
        spannableString.setSpan(privacyClickableSpan, privacyPolicyStart, privacyPolicyEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Styles the status bar and makes the toolbar transparent over the background, then looks up
     * the form views and wires the register, password toggle and terms box listeners. Every lookup
     * uses findViewById, so this must run after setContentView.
     */
    private void initViews() {
        ImmersionBar statusBar = ImmersionBar.with(this);
        statusBar.statusBarColor(R.color.manka_green);
        statusBar.statusBarDarkFont(false);
        statusBar.init();

        titleActivityLayout.setFitsSystemWindows(true);
        titleActivityLayout.setBackgroundResource(R.drawable.register_bg);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setBackIcon();

        userNameEdit = findViewById(R.id.register_user_name);
        passwordEdit = findViewById(R.id.register_user_pwd);

        passwordVisibleToggle = findViewById(R.id.register_user_pwd_visible);
        registerButton = findViewById(R.id.register_btn);
        registerButton.setOnClickListener(registerClickListener);
        passwordVisibleToggle.setOnClickListener(togglePasswordListener);

        termsCheckBox = findViewById(R.id.terms_service_image_view);
        // Because the box starts checked, the terms check passes unless the user clears it.
        termsCheckBox.setSelected(true);
        TextView termsServiceTextView = findViewById(R.id.terms_service_text_view);
        termsServiceTextView.setText(buildTermsSpannable());
        // LinkMovementMethod lets the ClickableSpans receive taps. Without it, the names would
        // only be underlined text.
        termsServiceTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsServiceTextView.setHighlightColor(getResources().getColor(R.color.item_press_color));
        termsCheckBox.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });
    }


    /**
     * Exit path that reports result 1012 with login_from.
     */
    @Override
    public void exitWithTransition() {
        Intent intent = new Intent();
        intent.putExtra("login_from" ,loginFrom);
        setResult(1012, intent);
        super.exitWithTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.register_title_text);
        setContentView(R.layout.activity_register);


        // The launching intent may carry no extras, in which case loginFrom stays null.
        Intent intent = getIntent();
        if(intent != null){
            Bundle  bundle = intent.getExtras();
            if(bundle != null){
                loginFrom = bundle.getString("login_from", null);
            }
        }


        initViews();

        Lifecycle lifecycle = getLifecycle();
        lifecycle.addObserver(new PageObserver(this, "37"));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onWebResponse(ResponseData data) {
        if (ErrorCodes.RESPONSE_REGISTER_ID == data.code) {
            dismissProgressDialog();
            // A null payload and a canceled load both end in the generic failure toast.
            if (data.data != null && !loadingCanceled) {
                RegisterResult result = (RegisterResult) data.data;
                // Success needs both the success flag and user data. Otherwise the server message
                // is shown and the form stays open for another attempt.
                if (result.isSuccess() && result.userData != null) {
                    //get token
                    UserSession.getInstance().setAccessToken(this, result.accessToken);
                    //get user profile
                    HttpApi.fetchUserProfile(PrefsHelper.getNewUserFlag(this), "", taskCallback);
                    HttpApi.registerPushToken();
                    // Records the registration under the normal label with the new user id.
                    LogDispatcher.reportRegister(this, "normal", result.userData.userId);
                } else {
                    Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
                }
            } else {
                showToast(this, R.string.register_fail_text);
            }
        } else if (ErrorCodes.loginRequest == data.code) {
            dismissProgressDialog();
            if (data.data != null && !loadingCanceled) {
                LoginResult result = (LoginResult) data.data;
                LoginResult.LoginUserData loginUserData = result.userData;
                if (result.isSuccess() && loginUserData != null) {
                    showToast(this, R.string.login_success_text);
                    UserSession.getInstance().setAccessToken(this, result.access_token);
                    HttpApi.fetchUserProfile(PrefsHelper.getNewUserFlag(this), "", taskCallback);
                    HttpApi.registerPushToken();
                } else {
                    Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (ErrorCodes.userProfileRequest == data.code) {
            dismissProgressDialog();
            if (data.data != null && !loadingCanceled) {
                UserProfileResult result = (UserProfileResult)data.data;
                UserProfileResult.UserProfileData profileData = result.data;
                // Only a successful reply carrying profile data completes sign-up. The block saves
                // the profile, binds the subscriber, syncs the account and starts favorite and
                // history syncs before leaving.
                if (result.isSuccess() && profileData != null){
                    UserSession.getInstance().clearAccessToken(this);
                    PrefsHelper.updateUserProfile(this, profileData);
                    HamiPassManager.bindSubscriber();
                    PassportApi.syncAccount(getApplicationContext());
                    // Each sync reports completion only through a local broadcast action. That
                    // broadcast is sent independently of this activity closing below.
                    FavoriteSyncManager.startSyncWithCallback(new FavoriteSyncManager.SyncCallback() {
                        @Override
                        public void onResult(int created, int uploaded, int updated, int deleted) {
                            LocalBroadcastManager.getInstance(RegisterActivity.this).sendBroadcast(new Intent("broadcast_action_login_favorite_sync_finish"));
                        }
                    });

                    CloudHistorySync.requestSyncWithListener(new CloudHistorySync.SyncListener() {
                        @Override
                        public void onSyncFinished() {
                            LocalBroadcastManager.getInstance(RegisterActivity.this).sendBroadcast(new Intent("broadcast_action_login_history_sync_finish"));
                        }
                    });
                    PushMessageManager.clearPushMessages(this);
                    String token = UserSession.getInstance().accessToken;
                    //判断资料中是否有facebook号
                    if (TextUtils.isEmpty(result.data.facebookId)){
                        Intent intent = new Intent();
                        intent.putExtra("user_token",token);
                        intent.putExtra("login_from" ,loginFrom);
                        // Calling super.exitWithTransition skips this class's override, so result
                        // 1002 with the token is not replaced by 1012.
                        setResult(1002,intent);
                        super.exitWithTransition();
                    }else {
                        Intent intent = new Intent();
                        intent.putExtra("user_token",token);
                        intent.putExtra("isVip",result.data.isVip);
                        intent.putExtra("login_from" ,loginFrom);
                        setResult(1002,intent);
                        super.exitWithTransition();
                        // Started right after the exit call, so the success screen follows this
                        // one.
                        AppUtils.startActivityForResultWithTransition(this, RegisterSuccessActivity.class);
                    }
                }else {
                    Toast.makeText(this,result.message,Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            // Codes not handled above fall through to DarkTitleBarActivity.
            super.onWebResponse(data);
        }
    }
}
