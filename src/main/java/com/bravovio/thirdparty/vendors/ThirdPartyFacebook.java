/*
 * Provides Facebook login, profile lookup, link sharing and friend-id listing behind the
 * ThirdPartyProvider interface. The constructor initializes the SDK and one CallbackManager, then
 * restores cached user info, moving data kept under older per-field keys into the current store.
 * Login, sharing and profile requests all finish asynchronously. Dialog results arrive through
 * onActivityResult, which must be forwarded so the CallbackManager can dispatch them to the
 * registered callbacks. A successful login starts a Graph me request whose response updates the
 * shared mUserInfo, saves it and hands it to the caller's listener.
 */
package com.bravovio.thirdparty.vendors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.bravovio.thirdparty.annotations.ThirdPartyFactory;

import app.share.thirdparty.ShareContent2;
import app.share.thirdparty.ThirdPartyCallback;
import app.share.thirdparty.ThirdPartyProvider;
import app.share.thirdparty.UserInfo;
import app.share.thirdparty.strings.ShareStringIds;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdPartyFacebook extends ThirdPartyProvider {

	/**
	 * Format string that takes the Facebook user id; the resulting picture address becomes
	 * UserInfo.profileUrl.
	 */
	private final static String FACEBOOK_PROFILE_URL_FORMATE = "https://graph.facebook.com/%s/picture?width=200&height=200";

	/**
	 * Entry point marked with ThirdPartyFactory; each call builds a new instance, which
	 * initializes the SDK again.
	 */
	@ThirdPartyFactory
	public static ThirdPartyProvider create(Activity activity, int type) {
		return new ThirdPartyFacebook(activity, type);
	}

	/**
	 * Cached profile: restored at construction, overwritten after each profile response, cleared
	 * on logout.
	 */
	private UserInfo mUserInfo;
	private CallbackManager mCallbackManager;
	/**
	 * Set once SDK setup is done; onActivityResult checks it before forwarding results.
	 */
	private boolean isInit = false;
	
	private ThirdPartyFacebook(Activity activity, int type) {
		super(type);

		FacebookSdk.sdkInitialize(activity);
		mCallbackManager = CallbackManager.Factory.create();
		isInit = true;


		// Currently stored data wins; the older per-field keys are read only when nothing is
		// stored, and what they yield is saved in the current form so later loads find it
		// directly.
		mUserInfo = load(activity);
		if (mUserInfo == null) {
			mUserInfo = loadOldData(activity);
			if (mUserInfo != null) {
				save(activity, mUserInfo);
			}
		}
	}
	
	@Override
	protected int getIcon(Context context) {
		return 0;
	}

	@Override
	protected String getName(Context context) {
		return context.getString(ShareStringIds.providerName);
	}

	@Override
	public boolean isLogin() {
		// Login state follows the SDK's current access token, not mUserInfo, so a cached profile
		// without a token still counts as logged out.
		return AccessToken.getCurrentAccessToken() != null;
	}

	@Override
	public void login(Activity activity, ThirdPartyCallback listener) {
		if (activity == null) {
			return;
		}
			
		// With a token already present, login skips the dialog and only fetches the profile again.
		if (isLogin()) {
			getUserProfile(activity, listener);
		} else {
			// A fresh callback is registered on the shared CallbackManager before the flow starts,
			// so the result forwarded through onActivityResult reaches this listener.
			LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookLoginCallback(activity, listener) );
			// One specific package name asks only for public_profile; every other package also
			// asks for the birthday permission, matching the field list chosen in getUserProfile.
			if (activity.getPackageName().equals("com.book.fiction")) {
				LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
			} else {
				LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_birthday"));
			}

		}
	}

	@Override
	public void logout(Context context) {
		LoginManager.getInstance().logOut();
		// Clears both the in-memory profile and its stored copy after the SDK logout.
		mUserInfo = null;
		clear(context);
	}

	@Override
	public void share(Activity activity, ShareContent2 content,
			final ThirdPartyCallback listener) {
		if (activity == null || content == null) {
			return;
		}

		// Without a token, sharing first runs login and publishes only once login succeeds; a
		// login failure reaches the caller's listener with its message dropped.
		if (AccessToken.getCurrentAccessToken() != null) {
			publishStory(activity, content.title, content.targetUrl, content.text, content.imageUrl, content.summary, listener);
		} else {
			login(activity, new ThirdPartyCallback() {
				@Override
				public void onSuccess(int type, Object result) {
					publishStory(activity, content.title, content.targetUrl, content.text, content.imageUrl, content.summary, listener);
				}

				@Override
				public void onError(int type, int error, String msg) {
					if (listener != null) {
						listener.onError(type, error, null);
					}
				}
			});
		}
	}
	
	@Override
	public void getFriendsList(Activity activity, ThirdPartyCallback listener) {
		// Runs asynchronously with the current token; GetFriendsListener turns the response into a
		// comma-separated id string or an error.
		GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GetFriendsListener(listener));
		request.executeAsync();
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results are ignored until setup has finished, and an SDK-not-initialized exception from
		// the manager is swallowed.
		if (isInit && mCallbackManager != null) {
			try {
				mCallbackManager.onActivityResult(requestCode, resultCode, data);
			} catch (FacebookSdkNotInitializedException e) {

			}
		}
	}

	/**
	 * The requested fields depend on the package name: the same package that skips the birthday
	 * permission in login also leaves birthday out here.
	 */
	private void getUserProfile(Context context, ThirdPartyCallback listener) {
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new UserProfileCallback(context, listener));

		Bundle parameters = new Bundle();
		if (context.getPackageName().equals("com.book.fiction")) {
			parameters.putString("fields", "id,name,email,gender,first_name,last_name");
		} else {
			parameters.putString("fields", "id,name,email,birthday,gender,first_name,last_name");
		}
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Builds a link share: URLs passed as null are not set, and a non-empty description also
	 * becomes the quote.
	 */
	private void publishStory(Activity activity, String title, String linkAddress, String desc, String videoUrl, String imageUrl, final ThirdPartyCallback listener) {
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
				.setContentTitle(title)
				.setContentDescription(desc);

		if (videoUrl != null) {
			builder.setContentUrl(Uri.parse(videoUrl));
		}

		if (imageUrl != null) {
			builder.setImageUrl(Uri.parse(imageUrl));
		}

		if (!TextUtils.isEmpty(desc)) {
			builder.setQuote(desc);
		}

		ShareLinkContent content = builder.build();

		FacebookDialogBase<ShareContent, Sharer.Result> shareDialog = new ShareDialog(activity);

		// 判断能否弹出分享对话框
		if (shareDialog.canShow(content)) {
			// The share callback goes on the same CallbackManager as login, so the dialog result
			// also returns through onActivityResult; cancel and error both report code -1.
			shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onCancel() {
					if (listener != null) {
						listener.onError(ThirdPartyFacebook.this.mType, -1, null);
					}
				}

				@Override
				public void onError(FacebookException e) {
					if (listener != null) {
						listener.onError(ThirdPartyFacebook.this.mType, -1, null);
					}
				}

				@Override
				public void onSuccess(Sharer.Result result) {
					if (listener != null) {
						listener.onSuccess(ThirdPartyFacebook.this.mType, result);
					}
				}

			});
			// When canShow is false, no dialog opens and the listener gets an error.
			shareDialog.show(content);
		} else {
			if (listener != null) {
				listener.onError(ThirdPartyFacebook.this.mType, -1, null);
			}
		}
	}

	/**
	 * Handles the login result and clears its listener after the first outcome, so a repeated
	 * callback cannot report a second result.
	 */
	private class FacebookLoginCallback implements FacebookCallback<LoginResult> {
		private ThirdPartyCallback mListener;
		private Activity mActivity;

		public FacebookLoginCallback(Activity activity, ThirdPartyCallback listener) {
			mListener = listener;
			mActivity = activity;
		}

		@Override
		public void onCancel() {
			if (mListener != null) {
				mListener.onError(ThirdPartyFacebook.this.mType, -1, null);
			}
			mListener = null;
		}

		@Override
		public void onError(FacebookException error) {
			if (mListener != null) {
				mListener.onError(ThirdPartyFacebook.this.mType, -1, null);
			}
			mListener = null;
		}

		@Override
		public void onSuccess(LoginResult result) {
			// Success only starts the profile request; the caller hears back from
			// UserProfileCallback, which now holds the listener.
			getUserProfile(mActivity, mListener);
			mListener = null;
		}
	}

	private class UserProfileCallback implements GraphRequest.GraphJSONObjectCallback {
		private Context mContext;
		private ThirdPartyCallback mListener;

		public UserProfileCallback(Context context, ThirdPartyCallback listener) {
			mContext = context;
			mListener = listener;
		}

		@Override
		public void onCompleted(JSONObject object, GraphResponse response) {
			// A profile is accepted only if the response has a body and a token still exists,
			// because updateUserProfile reads that token's value and expiry.
			if (object != null && AccessToken.getCurrentAccessToken() != null) {
				updateUserProfile(mContext, object);

				// mUserInfo is non-null here because updateUserProfile creates it when missing;
				// the listener is cleared after one report.
				if (mListener != null && mUserInfo != null) {
					mListener.onSuccess(ThirdPartyFacebook.this.mType, mUserInfo);
					mListener = null;
				}
			} else {
				if (mListener != null) {
					mListener.onError(ThirdPartyFacebook.this.mType, -1, null);
					mListener = null;
				}
			}
		}
	}

	private class GetFriendsListener implements GraphRequest.GraphJSONArrayCallback {
		private ThirdPartyCallback mListener;

		private GetFriendsListener(ThirdPartyCallback listener) {
			mListener = listener;
		}

		@Override
		public void onCompleted(JSONArray array, GraphResponse response) {
			// A null array, as when the request fails, is reported as error code 0.
			if (array == null) {
				if (mListener != null) {
					mListener.onError(ThirdPartyFacebook.this.mType, 0, null);
				}
				return;
			}

			final int count = array.length();
			final StringBuilder rst = new StringBuilder();

			// Each object entry adds a comma and its id: ids 11 and 22 build ",11,22", and
			// substring(1) below gives "11,22". Entries that are not objects are skipped.
			for (int i = 0; i < count; ++i) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null) {
					rst.append(",").append(obj.optString("id"));
				}
			}

			// An empty array, or one without any object entries, leaves the builder empty and is
			// reported as error code 0 rather than as an empty success.
			if (rst.length() > 0) {
				if (mListener != null) {
					mListener.onSuccess(ThirdPartyFacebook.this.mType, rst.substring(1));
				}
			} else {
				if (mListener != null) {
					mListener.onError(ThirdPartyFacebook.this.mType, 0, null);
				}
			}
		}
	}

	/**
	 * Merges a profile response into the shared mUserInfo, creating it on first use; missing
	 * fields become empty strings through optString, and the token and expiry come from the
	 * current AccessToken, which the caller has checked is non-null.
	 */
	private void updateUserProfile(Context context, JSONObject json) {
		if (mUserInfo == null) {
			mUserInfo = new UserInfo();
		}

		mUserInfo.uid = json.optString("id");
		mUserInfo.name = json.optString("name");
		mUserInfo.profileUrl = String.format(FACEBOOK_PROFILE_URL_FORMATE,  mUserInfo.uid);
		mUserInfo.birthday =  json.optString("birthday");
		mUserInfo.gender =  json.optString("gender");
		mUserInfo.token =  AccessToken.getCurrentAccessToken().getToken();
		mUserInfo.expireAt =  AccessToken.getCurrentAccessToken().getExpires().getTime();

		// Saved after every update so a later construction can restore the profile through load.
		save(context, mUserInfo);
	}

	/**
	 * Reads the older per-field storage; an empty or missing token means no usable old login and
	 * returns null.
	 */
	private UserInfo loadOldData(Context context) {
		String accessToken = loadString(context, "facebook_access_token");
		if (TextUtils.isEmpty(accessToken)) {
			return null;
		}
		UserInfo info = new UserInfo();
		info.token = accessToken;
		info.uid = loadString(context, "facebook_uid");
		info.name = loadString(context, "facebook_nickname");
		info.profileUrl = loadString(context, "facebook_profile_url");
		info.expireAt = loadLong(context, "facebook_expire_at");
		info.birthday = loadString(context, "facebook_birthday");
		info.gender = loadString(context, "facebook_gender");
		return info;
	}

}
