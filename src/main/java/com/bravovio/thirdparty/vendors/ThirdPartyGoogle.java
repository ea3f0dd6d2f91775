/*
 * Provides Google sign-in behind the ThirdPartyProvider interface, with a share method that does
 * nothing. login builds sign-in options, adding an ID token request when the manifest metadata
 * supplies a client id, creates a GoogleApiClient auto-managed by the activity, and starts the
 * sign-in activity. The outcome returns through onActivityResult, which fills and saves mUserInfo,
 * notifies the listener kept from login and releases the client. Login state only reflects whether
 * user info is cached, and that cache is restored from storage at construction.
 */
package com.bravovio.thirdparty.vendors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.bravovio.thirdparty.annotations.ThirdPartyFactory;

import app.share.thirdparty.ShareContent2;
import app.share.thirdparty.ThirdPartyCallback;
import app.share.thirdparty.ThirdPartyProvider;
import app.share.thirdparty.UserInfo;
import app.share.thirdparty.resources.ShareResourceIds;

import androidx.fragment.app.FragmentActivity;

/**
 * 三方Google登录实现类。<br>
 * <p>支持功能：<br>
 * <ul>
 *     <li>登录</li>
 *     <li>登出</li>
 * </ul>
 *     不支持分享
 * </p>
 */
public class ThirdPartyGoogle extends ThirdPartyProvider implements
        GoogleApiClient.OnConnectionFailedListener {

    @ThirdPartyFactory
    public static ThirdPartyProvider create(Activity activity, int type){
        return new ThirdPartyGoogle(activity, type);
    }

    /**
     * Request code that tags the sign-in activity; onActivityResult ignores every other code.
     */
    private final static int RC_SIGN_IN = 2303;

    private GoogleApiClient mGoogleApiClient;
    private UserInfo mUserInfo;
    /**
     * Listener from the latest login call, used by onActivityResult and onConnectionFailed; it is
     * not cleared after use.
     */
    private ThirdPartyCallback mListener;

    private ThirdPartyGoogle(Activity activity, int type){
        super(type);
        mUserInfo = load(activity);
    }

    @Override
    protected int getIcon(Context context) {
        return 0;
    }

    @Override
    protected String getName(Context context) {
        return context.getString(ShareResourceIds.providerName);
    }

    @Override
    public boolean isLogin() {
        // No token is checked: a saved profile counts as logged in until logout clears it.
        return mUserInfo != null;
    }

    @Override
    public void login(Activity activity, ThirdPartyCallback listener) {
        // enableAutoManage needs a FragmentActivity; any other activity fails at once with error
        // code 0.
        if (activity instanceof FragmentActivity) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail().requestProfile();

            // Without the metadata client id, sign-in still runs but no ID token is requested, so
            // account.getIdToken gives null and UserInfo.token stays null.
            String clientId = getClientId(activity);
            if (clientId != null) {
                builder.requestIdToken(clientId);
            }

            GoogleSignInOptions gso = builder.build();

            // Auto-management ties the client's connection to the activity's lifecycle and sends
            // connection failures to onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .enableAutoManage((FragmentActivity) activity, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            // Stored before the sign-in activity starts so the result handlers can reach it.
            mListener = listener;

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if (listener != null) {
            listener.onError(mType, 0, null);
        }
    }

    @Override
    public void logout(Context context) {
        // Clears cached and stored user info only; no Google API call is made.
        mUserInfo = null;
        clear(context);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }

        // A successful result with an account becomes a new UserInfo; profileUrl stays unset when
        // the account has no photo.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            if (account != null) {
                mUserInfo = new UserInfo();
                mUserInfo.token = account.getIdToken();
                mUserInfo.uid = account.getId();
                mUserInfo.name = account.getDisplayName();
                Uri photoUri =  account.getPhotoUrl();
                if (photoUri != null) {
                    mUserInfo.profileUrl = photoUri.toString();
                }
                mUserInfo.email = account.getEmail();

                save(activity, mUserInfo);

                if (mListener != null) {
                    mListener.onSuccess(mType, mUserInfo);
                }

                // The client is released only after the listener has run; a failed connection
                // has released it already.
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.stopAutoManage((FragmentActivity)activity);
                    mGoogleApiClient.disconnect();
                    mGoogleApiClient = null;
                }

                return;
            }
        }

        // Reached on a failed result or on success without an account; both report error code 0.
        if (mListener != null) {
            mListener.onError(mType, 0, null);
        }

        // stopAutoManage detaches the client from the activity's lifecycle before it is
        // disconnected and dropped.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage((FragmentActivity)activity);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    /**
     * Does nothing and never calls the listener.
     */
    @Override
    public void share(Activity activity, ShareContent2 content, ThirdPartyCallback listener) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Reports error code 0 and drops the client reference without disconnecting it;
        // onActivityResult then skips its teardown.
        if (mListener != null) {
            mListener.onError(mType, 0, null);
        }

        mGoogleApiClient = null;
    }


    /**
     * Reads the OAuth client id from the application's manifest metadata under a fixed key; a null
     * context, absent metadata or a missing key all give null, and a failed package lookup is
     * ignored.
     */
    private static String getClientId(Context context) {
        if (context  == null) {
            return null;
        }

        String clientId = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle != null) {
                clientId = bundle.getString("google.oauth.client_id");
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        return clientId;
    }

}
