/*
 * Keeps the app's stored settings and account fields in one place as static methods, each reading
 * or writing a fixed key through PrefsUtil. Some methods take a Context and some use the
 * Context-free PrefsUtil overloads. A user counts as logged in when a user token is stored, and
 * logout undoes account, session, cookie and push state in a set order. Push banners and home
 * dialogs are saved as JSON text and rebuilt into model lists when read, and each edit reads the
 * whole list, changes it and writes it back. Other helpers format durations and relative times,
 * build colored spans, toggle the soft keyboard, open the points web page and show an SSL
 * confirmation dialog.
 */
package com.sysato.comic.logics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.IntRange;

import com.book.fiction.R;
import com.sysato.comic.apps.WebViewActivity;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.HomeDialogResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.logics.push.PushMessageManager;
import com.bravovio.account.AccountManager;
import com.bravovio.util.PrefsUtil;
import com.bravovio.webview.QxWebView;
import app.comic.purchase.EpisodePurchase;
import app.config.AppConfig;
import app.context.SdkApplication;
import app.context.SdkConfig;
import app.share.thirdparty.ThirdPartyManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members. The one static field is the battery receiver shared by
 * registerBatteryReceiver and unregisterBatteryReceiver.
 */
public class PrefsHelper {

	/**
	 * Logs the account out first, then clears local user data, third-party logins, web cookies and
	 * push messages. The activity markers are zeroed before the push token is registered again, so
	 * that registration runs after the session data above has been cleared.
	 */
	public static void logout(Context context) {
		AccountManager.logout(context);

		clearUserData(context);

		ThirdPartyManager.logout(context);
		QxWebView.clearCookies();
		PushMessageManager.clearPushMessages(context);

		// Zeroing both activity markers means the next account starts with no remembered newest
		// activity timestamp or highest id.
		PrefsHelper.setTidingTimestamp(context, 0);
		PrefsHelper.setTidingMaxId(context, 0);

		HttpApi.registerPushToken();

		PrefsHelper.setSynchronousTimestamp(0);
		// Clears the SDK-side token that setUserToken sets. This method does not write the
		// "user_token" preference itself.
		SdkConfig.setAccessToken(null);
	}

	/**
	 * 获取用户id
	 */
	public static int getUserId(Context context) {
		// Returns -1 when no user id has been stored.
		return PrefsUtil.getInt(context, "user_id", -1);
	}

	/**
	 * 设置用户id
	 */
	public static void setUserId(Context context, int userId) {
		PrefsUtil.putInt(context, "user_id", userId);
	}

	/**
	 * 获取用户token
	 */
	public static String getUserToken(Context context) {
		// Returns null when no token is stored, and isLoggedIn relies on that null.
		return PrefsUtil.getString(context, "user_token", null);
	}

	/**
	 * 设置用户token
	 */
	public static void setUserToken(Context context, String userToken) {
		// Passes the same value to SdkConfig and to the stored preference, so both hold the same
		// token after this call.
		SdkConfig.setAccessToken(userToken);
		PrefsUtil.putString(context, "user_token", userToken);
	}

	/**
	 * 设置昵称
	 */
	public static void setNickname(Context context, String nickname) {
		PrefsUtil.putString(context, "nickname", nickname);
	}

	/**
	 * 获取昵称
	 */
	public static String getNickname(Context context) {
		return PrefsUtil.getString(context, "nickname", null);
	}

	/**
	 * 设置图片链接
	 */
	public static void setImageUrl(Context context, String url) {
		PrefsUtil.putString(context, "image_url", url);
	}

	/**
	 * 获取图片连接
	 */
	public static String getImageUrl(Context context) {
		return PrefsUtil.getString(context, "image_url", null);
	}

	/**
	 * 设置email
	 */
	public static void setUserEmail(Context context, String email) {
		PrefsUtil.putString(context, "user_email", email);
	}

	/**
	 *获取email
	 */
	public static String getUserEmail(Context context) {
		return PrefsUtil.getString(context, "user_email", null);
	}

	/**
	 * 设置性别
	 */
	public static void setUserSex(Context context, int sex) {
		// Writes "user_sex", which is a different key from "user_gender" below. Each key has its
		// own default.
		PrefsUtil.putInt(context, "user_sex", sex);
	}

	/**
	 * 设置年龄
	 */
	public static void setUserAge(Context context, String age) {
		PrefsUtil.putString(context, "user_age", age);
	}

	/**
	 * 获取年龄
	 */
	public static String getUserAge(Context context) {
		return PrefsUtil.getString(context, "user_age", null);
	}

	/**
	 * 获取性别
	 */
	public static int getUserSex(Context context) {
		// Returns -1 when unset. In contrast, getUserGender falls back to 2.
		return PrefsUtil.getInt(context, "user_sex", -1);
	}

	/**
	 * 设置性别
	 */
	public static void setUserGender(Context context, int gender) {
		PrefsUtil.putInt(context, "user_gender", gender);
	}

	/**
	 * 获取性别
	 */
	public static int getUserGender(Context context) {
		// Returns 2 when no gender has been stored.
		return PrefsUtil.getInt(context, "user_gender", 2);
	}

	/**
	 * 设置用户等级
	 */
	public static void setUserLevel(Context context, int level) {
		PrefsUtil.putInt(context, "user_level", level);
	}

	/**
	 *获取用户等级
	 */
	public static int getUserLevel(Context context) {
		return PrefsUtil.getInt(context, "user_level", 0);
	}

	/**
	 * 设置是否VIP
	 */
	public static void setIsVip(Context context, int isVip) {
		// The VIP state is an int flag rather than a boolean. getIsVip reads 0 when nothing is
		// stored.
		PrefsUtil.putInt(context, "isVip", isVip);
	}

	/**
	 *获得是否VIP
	 */
	public static int getIsVip(Context context) {
		return PrefsUtil.getInt(context, "isVip", 0);
	}

	/**
	 * 设置google_id
	 */
	public static void setGoogleId(Context context, String googleId) {
		PrefsUtil.putString(context, "google_id", googleId);
	}

	/**
	 *获得Google_id
	 */
	public static String getGoogleId(Context context) {
		return PrefsUtil.getString(context, "google_id", null);
	}

	/**
	 * 设置facebook_id
	 */
	public static void setFacebookId(Context context, String faceBookId) {
		PrefsUtil.putString(context, "facebook_id", faceBookId);
	}

	/**
	 *获得facebookId
	 */
	public static String getFacebookId(Context context) {
		return PrefsUtil.getString(context, "facebook_id", null);
	}

	/**
	 * 设置是否是音频包月
	 */
	public static void setIsAudioVisualVip(Context context, int isAudioVisualVip) {
		PrefsUtil.putInt(context, "isAudioVisualVip", isAudioVisualVip);
	}

	/**
	 * 是否是音频包月
	 */
	public static int getIsAudioVisualVip(Context context) {
		return PrefsUtil.getInt(context, "isAudioVisualVip", 0);
	}

	/**
	 *设置 audio_visual_vip_expire_time
	 */
	public static void setAudioVisualVipExpireTime(Context context,
			long audioVisualVipExpireTime) {
		// Read back by getAudioVisualVipExpireTime, which returns -1 when the key is missing.
		PrefsUtil.putLong(context, "audio_visual_vip_expire_time", audioVisualVipExpireTime);
	}

	/**
	 * 设置余额
	 */
	public static void setBalance(Context context, int balance) {
		PrefsUtil.putInt(context, "balance", balance);
	}

	/**
	 * 获取余额
	 */
	public static int getBalance(Context context) {
		return PrefsUtil.getInt(context, "balance", 0);
	}

	/**
	 *设置阅读券
	 */
	public static void setUserReadCoupon(Context context, int userReadTicket) {
		PrefsUtil.putInt(context, "user_read_coupon", userReadTicket);
	}

	/**
	 * 获得阅读券
	 */
	public static int getUserReadCoupon(Context context) {
		return PrefsUtil.getInt(context, "user_read_coupon", 0);
	}

	/**
	 *设置vip过期时间
	 */
	public static void setVipExpireTime(Context context, long vipExpireTime) {
		PrefsUtil.putLong(context, "vip_expire_time", vipExpireTime);
	}

	/**
	 *获得vip过期时间
	 */
	public static long getVipExpireTime(Context context) {
		// A result of -1 means no VIP expiry time has been stored.
		return PrefsUtil.getLong(context, "vip_expire_time", -1);
	}

	/**
	 * 推送消息
	 */
	public static void setPushMessageAllIds(Context context,
			String pushMessageRectify) {
		// Holds a comma-joined id list in the form written by setPushMessageAllIdsList and parsed
		// by getPushMessageIdList.
		PrefsUtil.putString(context, "push_message_all_ids", pushMessageRectify);
	}

	/**
	 *获得PushMessageAllIds
	 */
	public static String getPushMessageAllIds(Context context) {
		return PrefsUtil.getString(context, "push_message_all_ids", null);
	}

	/**
	 * 月卡过期
	 */
	public static void setMonthCardExpire(Context context, long monthCardExpire) {
        // The same key is read by getMonthCardExpire and isMonthCardExpired.
        PrefsUtil.putLong(context, "month_card_expire", monthCardExpire);
	}

	/**
	 *获得月卡过期时间
	 */
	public static long getMonthCardExpire(Context context) {
		return PrefsUtil.getLong(context, "month_card_expire", -1);
	}

	/**
	 * 缓存点赞消息的ID
	 */
	public static void setMessagePraiseId(Context context, int curId) {
		PrefsUtil.putInt(context, "message_praise_id", curId);
	}
	/**
	 * 获得点赞消息的ID
	 */
	public static int getMessagePraiseId(Context context) {
		return PrefsUtil.getInt(context,"message_praise_id",0);
	}

	/**
	 * 缓存动态消息的ID
	 */
	public static void setMessageTrendId(Context context, int curId) {
		PrefsUtil.putInt(context, "message_trend_id", curId);
	}
	/**
	 * 获得动态消息的ID
	 */
	public static int getMessageTrendId(Context context) {
		return PrefsUtil.getInt(context,"message_trend_id",0);
	}

	/**
	 * 缓存最大的动态ID
	 */
	public static void setTidingMaxId(Context context, int curId) {
		// Only a setter exists here. logout resets this value to 0.
		PrefsUtil.putInt(context, "tiding_max_id", curId);
	}

	/**
	 * 缓存最新一条动态的时间戳
	 */
	public static void setTidingTimestamp(Context context, long curId) {
		// logout resets this value to 0. The parameter is a timestamp even though it is named like
		// an id.
		PrefsUtil.putLong(context, "tiding_timestamp", curId);
	}

	/**
	 * 缓存漫画消息的ID
	 */
	public static void setMessageMangaId(Context context, int curId) {
		PrefsUtil.putInt(context, "message_manga_id", curId);
	}
	/**
	 * 获得漫画消息的ID
	 */
	public static int getMessageMangaId(Context context) {
		return PrefsUtil.getInt(context,"message_manga_id",0);

	}

	/**
	 * Clears the UserSession singleton and every cached episode purchase. logout calls this before
	 * it clears third-party and web state.
	 */
	public static void clearUserData(Context context) {
		UserSession.getInstance().clear(context);
		EpisodePurchase.clearAll();
	}

	public static long getAudioVisualVipExpireTime(Context context) {
		return PrefsUtil.getLong(context, "audio_visual_vip_expire_time", -1);
	}

	/**
	 * Applies the profile to the session and also drops all cached episode purchases whenever a
	 * profile is applied.
	 */
	public static void updateUserProfile(Context context, UserProfileResult.UserProfileData userProfileData) {
		UserSession.getInstance().updateFromProfile(context, userProfileData);
		EpisodePurchase.clearAll();
	}

	/**
	 * Returns whatever change indicator UserSession reports. Unlike updateUserProfile, it leaves
	 * the cached episode purchases alone.
	 */
	public static int updateUserProfileDetectChange(Context context, UserProfileResult.UserProfileData userProfileData) {
		return UserSession.getInstance().updateFromProfileDetectChange(context, userProfileData);
	}

	public static void setIntPref(Context context, String key, int value) {
		PrefsUtil.putInt(context, key, value);
	}

	/**
	 * Returns -1 for a key that has never been written.
	 */
	public static int getIntPref(Context context, String key) {
		return PrefsUtil.getInt(context, key, -1);
	}

	public static void setBooleanPref(Context context, String key, boolean value) {
		PrefsUtil.putBoolean(context, key, value);
	}

	public static boolean getBooleanPref(Context context, String key) {
		// Returns true for a key that has never been written, so isPointTaskTips reads true until
		// it is set to false.
		return PrefsUtil.getBoolean(context, key, true);
	}

	/**
	 * Behaves the same as setIntPref.
	 */
	public static void setIntPrefByKey(Context context, String key, int value) {
		PrefsUtil.putInt(context, key, value);
	}

	/**
	 * Behaves the same as getIntPref, returning -1 for a missing key.
	 */
	public static int getIntPrefByKey(Context context, String key) {
		return PrefsUtil.getInt(context, key, -1);
	}

	/**
	 * Uses the decimal text of the int as the key, so key 42 reads "42". Returns 0 when that key
	 * is missing.
	 */
	public static int getPrefByIdKey(Context context, int key) {
		return PrefsUtil.getInt(context, String.valueOf(key), 0);
	}

	public static void setPrefByIdKey(Context context, int key, int value) {
		PrefsUtil.putInt(context, String.valueOf(key), value);
	}

	/**
	 * Turns milliseconds into a clock string. For example, 3723500 gives d=3723, then h=1, m=2,
	 * s=3, which prints "01:02:03". The value -65000 gives "-01:05".
	 */
	public static String formatDuration(long duration) {
		// Zero returns early. Any value under 1000 ms still reaches the code below and also prints
		// "00:00", because the seconds are truncated.
		if (duration == 0) return "00:00";

		boolean pre = false;
		// Remembers the sign and works on the absolute value, so the same division steps serve
		// both signs.
		if (duration < 0) {
			pre = true;
			duration = -duration;
		}

		// Integer division drops the milliseconds. The cast to int limits this method to durations
		// that fit in an int number of seconds.
		int d = (int) (duration / 1000);

		int h = d / 3600;
		int m = (d % 3600) / 60;
		int s = d % 60;

		// The hours field appears only when it is non-zero, so anything under an hour prints as
		// mm:ss.
		if (pre) {
			if (h != 0) {
				return String.format("-%02d:%02d:%02d", h, m, s);
			} else {
				return String.format("-%02d:%02d", m, s);
			}
		} else {
			if (h != 0) {
				return String.format("%02d:%02d:%02d", h, m, s);
			} else {
				return String.format("%02d:%02d", m, s);
			}
		}
	}

	public static boolean isLoggedIn(Context context) {
		// Any non-null stored token counts as logged in, including an empty one.
		return getUserToken(context) != null;
	}

	public static long getCurrentTimeSeconds() {
		// Returns whole seconds since the epoch, with the milliseconds truncated.
		return (System.currentTimeMillis() / 1000);
	}

	public static String getUserInfoJson(Context context) {
		return buildUserInfoJson(context).toString();
	}

	/**
	 * Builds the JSON from the stored id, nickname and image URL. The id is -1 when none is
	 * stored. Android's JSONObject.put drops the mapping when the value is null, so a missing
	 * nickname or image URL leaves that key out.
	 */
	private static JSONObject buildUserInfoJson(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", getUserId(context));
			json.put("nickname", getNickname(context));
			json.put("image_url", getImageUrl(context));
		} catch (JSONException e) {
		}
		return json;
	}

	/**
	 * Type code 1 marks a comic. A null detail gives false, as it does in the three checks below.
	 */
	public static boolean isComic(ComicDetailResult.ComicDetail comicDetail) {
		if (comicDetail != null && 1 == comicDetail.type) {
			return true;
		}
		return false;
	}

	/**
	 * Type code 2 marks a video.
	 */
	public static boolean isVideo(ComicDetailResult.ComicDetail comicDetail) {
		if (comicDetail != null && 2 == comicDetail.type) {
			return true;
		}
		return false;
	}

	/**
	 * Type code 3 marks a book.
	 */
	public static boolean isBook(ComicDetailResult.ComicDetail comicDetail) {
		if (comicDetail != null && 3 == comicDetail.type) {
			return true;
		}
		return false;
	}

	/**
	 * Type code 4 marks an audio book.
	 */
	public static boolean isAudioBook(ComicDetailResult.ComicDetail comicDetail) {
		if (comicDetail != null && 4 == comicDetail.type) {
			return true;
		}
		return false;
	}


	/**
	 * Fills a new DisplayMetrics from the default display of the window manager for the given
	 * context.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics;
	}

	/**
	 * Returns the top edge of the window's visible frame, in pixels, as reported by the decor
	 * view.
	 */
	public static int getVisibleFrameTop(Activity activity) {
		Rect r = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		return r.top;
	}

	public static boolean showSoftInput(Context context, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Passes flags 0 and returns the input method manager's own result for the request.
		return inputMethodManager.showSoftInput(view, 0);
	}

	public static boolean hideSoftInput(Context context, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the view, so the view must be attached for the keyboard to be
		// hidden.
		return inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
				0);
	}

	/**
	 * Colors the first occurrence of text inside the TextView. For example, "Hello world" with
	 * "world" colors 6 to 11. When text is not found, indexOf returns -1 and no span is added.
	 */
	public static void highlightText(Context context, TextView v, String text, int textColorId) {
		CharSequence charSequence = v.getText();
		// Copies the text through toString, so any spans already on the view are dropped when the
		// text is set back.
		SpannableStringBuilder spannableString = new SpannableStringBuilder(charSequence.toString());
		int start = 0;
		int end = 0;
		// When text is null, start and end both stay 0, so an empty span at 0 is added.
		if (text != null) {
			start = v.getText().toString().indexOf(text);
			end = start + text.length();
		}
		if (start >= 0) spannableString.setSpan(new ForegroundColorSpan(
				context.getResources().getColor(textColorId)), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		v.setText(spannableString);
	}

	/**
	 * Converts the int to text and uses the white-unit style of createColoredText.
	 */
	public static SpannableStringBuilder createColoredNumberText(Context context, int number, int unit) {
		return createColoredText(context, String.valueOf(number), unit);
	}

	/**
	 * Converts the int to text and uses the black-unit style of createColoredTextBlack.
	 */
	public static SpannableStringBuilder createColoredNumberTextBlack(Context context, int number, int unit) {
		return createColoredTextBlack(context, String.valueOf(number), unit);
	}

	/**
	 * Builds "number unit", with the number green, bold and 1.4 times larger, and the rest white.
	 * For example, "12" and a unit string "coins" give "12 coins": 0 to 2 is green and 2 to 8 is
	 * white, including the space.
	 */
	public static SpannableStringBuilder createColoredText(Context context, String number, int unit) {
		StringBuilder allString = new StringBuilder();
		String blank = " ";
		allString.append(number).append(blank).append(context.getResources().getString(unit));
		SpannableStringBuilder style = new SpannableStringBuilder(allString.toString());

		// With INCLUSIVE_INCLUSIVE, text inserted at either edge of the number also takes the
		// green color and larger size.
		style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.green)), 0, number.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE); // 设置绿色
		style.setSpan(new RelativeSizeSpan(1.4f), 0, number.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE); //设置大小
		style.setSpan(new StyleSpan(Typeface.BOLD), 0, number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置粗体
		// Starts at the end of the number, so the space and the unit string both get the trailing
		// color.
		style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.white)), number.length(), allString.toString().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		return style;
	}

	/**
	 * Has the same layout as createColoredText, but the unit part uses black_text_color instead of
	 * white.
	 */
	public static SpannableStringBuilder createColoredTextBlack(Context context, String number, int unit) {
		StringBuilder allString = new StringBuilder();
		String blank = " ";
		allString.append(number).append(blank).append(context.getResources().getString(unit));
		SpannableStringBuilder style = new SpannableStringBuilder(allString.toString());

		style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.green)), 0, number.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE); // 设置绿色
		style.setSpan(new RelativeSizeSpan(1.4f), 0, number.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE); //设置大小
		style.setSpan(new StyleSpan(Typeface.BOLD), 0, number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置粗体
		style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.black_text_color)), number.length(), allString.toString().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		return style;
	}

	/**
	 * Starts WebViewActivity with the points task URL from AppConfig, passed under the
	 * "web_view_url" extra.
	 */
	public static void openWebPage(Activity mContext){
		Intent intent = new Intent();
		intent.setClass(mContext, WebViewActivity.class);
		intent.putExtra("web_view_url", AppConfig.getPointsTaskUrl());
		mContext.startActivity(intent);
	}

	public static boolean isPointTaskTips(Context context){
		// Reads through getBooleanPref, so it is true until setPointTaskTips stores false.
		return getBooleanPref(context,"point_task_tips");
	}

	public static void setPointTaskTips(Context context,boolean isPointTaskTips){
		setBooleanPref(context,"point_task_tips",isPointTaskTips);
	}

	/**
	 * Parses the stored comma list into ints. For example, "3,7," gives [3, 7], because the empty
	 * trailing pieces are skipped. A non-numeric piece makes Integer.parseInt throw
	 * NumberFormatException to the caller.
	 */
	public static ArrayList<Integer> getPushMessageIdList(Context context) {
		String idStr = getPushMessageAllIds(context);
		ArrayList<Integer> messageIdlist = new ArrayList<Integer>();
		// A null or empty stored string gives an empty list, not null.
		if (!TextUtils.isEmpty(idStr)) {

			String[] contents = idStr.split(",");
			int len = contents.length;
			if (len > 0) {
				for (String item : contents) {
					if (!TextUtils.isEmpty(item)) {
						messageIdlist.add(Integer.parseInt(item));
					}
				}
			}
		}
		return messageIdlist;
	}

	/**
	 * 推送消息的最大ID
	 */
	public static int getPushMessageMaxId(Context context) {
		return PrefsUtil.getInt(context, "push_message_max_id", 0);
	}

	/**
	 * getPushMessageMaxId reads this key and returns 0 when it is missing.
	 */
	public static void setPushMessageMaxId(Context context, int id) {
		PrefsUtil.putInt(context, "push_message_max_id", id);
	}

	/**
	 * 清除推送消息最大ID的状态
	 */
	public static void clearPushMessageMaxId(Context context) {

		// Writes 0, which matches the default that getPushMessageMaxId returns for a missing key.
		PrefsUtil.putInt(context, "push_message_max_id", 0);
	}

	public static void clearPushMessageAllIds(Context context) {
        // Writes null. getPushMessageIdList then returns an empty list.
        PrefsUtil.putString(context, "push_message_all_ids", null);
	}

	/**
	 * Keeps only non-negative ids and puts a comma after each one. For example, [3, -1, 7] is
	 * stored as "3,7,". An empty list stores "", which reads back as an empty list.
	 */
	public static void setPushMessageAllIdsList(Context context,
			ArrayList<Integer> list) {
		StringBuilder sb = new StringBuilder();

		for (Integer item : list) {
			if (item >= 0) {
				sb.append(item).append(",");
			}
		}

		setPushMessageAllIds(context, sb.toString());
	}

	/**
	 * The 0 to 100 range is only an annotation hint and is not checked here.
	 */
	public static void setApplicationBrightness(Context context,
			@IntRange(from = 0, to = 100) int value) {
        PrefsUtil.putInt(context, "application_brightness_tag", value);
	}

	public static void setFollowSystemBrightness(Context context, boolean value) {
        PrefsUtil.putBoolean(context, "application_follow_system_tag", value);
	}

	public static int getApplicationBrightness(Context context) {
        // Reads through the PrefsUtil overload without a Context and returns 50 when the key is
        // missing.
        return PrefsUtil.getInt("application_brightness_tag", 50);
	}

	public static boolean isFollowSystemBrightness(Context context) {
        // Defaults to true, so the system brightness is followed until the user turns it off.
        return PrefsUtil.getBoolean(context,"application_follow_system_tag", true);
	}

	/*
	 * 获取点击小说上一章、下一章的方式，点击、还是滑动
	 * true 点击翻页
	 * false 左右滑动翻页
	 */
	public static boolean isClickTurnPage(Context context) {
        // Defaults to false, which is swipe paging in terms of the comment above.
        return PrefsUtil.getBoolean(context,"click_turn_page",false);
	}

	//设置翻页方式
	public static void setClickTurnPage(Context context , boolean isClickTurnPage) {
		PrefsUtil.putBoolean(context,"click_turn_page",isClickTurnPage);
	}

	public static void setDownloadNotify(Context context, boolean downloadNotify) {
        PrefsUtil.putBoolean(context,"download_notify", downloadNotify);
	}

	public static boolean isDownloadNotify(Context context) {
        // Defaults to true when never set.
        return PrefsUtil.getBoolean(context, "download_notify", true);
	}

	public static void setDownloadSelectedType(Context context, int type) {
		// Only the setter is shown here.
		PrefsUtil.putInt(context, "download_selected_type", type);
	}

	public static void setUseMobileNotify(Context context, boolean mUseMobileNotify) {
        PrefsUtil.putBoolean(context,"use_mobile_notify", mUseMobileNotify);
	}

	public static boolean isUseMobileNotify(Context context) {
        // Defaults to true when never set.
        return PrefsUtil.getBoolean(context,"use_mobile_notify", true);
	}

	public static void setIsFirstRun(Context context, boolean isFirstRun) {
        PrefsUtil.putBoolean(context,"first_run", isFirstRun);
	}

	public static boolean isFirstRun(Context context) {
        // Returns true until setIsFirstRun stores false.
        return PrefsUtil.getBoolean(context,"first_run", true);
	}

	public static int getFontMode() {
        // Uses the PrefsUtil overload without a Context and returns 0 when the key is missing.
        return PrefsUtil.getInt("font_mode", 0);
	}

	public static void setFontMode(final int fontMode) {
		PrefsUtil.putInt("font_mode", fontMode);
	}

	public static void setNeedShowGenderHint(Context context, boolean isNeedShowGenderHint) {
        PrefsUtil.putBoolean(context,"need_show_gender_hint", isNeedShowGenderHint);
	}

	public static boolean isNeedShowGenderHint(Context context) {
        // Defaults to true, so the hint is wanted until it is cleared.
        return PrefsUtil.getBoolean(context,"need_show_gender_hint", true);
	}

	public static long getSynchronousTimestamp() {
		// Returns 0 when the key is missing. logout writes 0 back here as well.
		return PrefsUtil.getLong("synchronous_timestamp", 0);
	}

	public static void setSynchronousTimestamp(long synchronousTimestamp) {
        PrefsUtil.putLong("synchronous_timestamp", synchronousTimestamp);
	}

	public static int getNewUserFlag(Context context) {
        // Reads without the given context and falls back to AppConfig.stateError when no flag is
        // stored.
        return PrefsUtil.getInt("is_new_user", AppConfig.stateError);
	}

	public static void setMissionNumber(Context context, int missionNumber) {
		PrefsUtil.putInt(context, "mission_number", missionNumber);
	}

	public static void setNewUserFlag(Context context, int newUserFlag) {
		PrefsUtil.putInt(context, "is_new_user", newUserFlag);
	}

	public static void setUserCenterTime(Context context, int id, long time) {
		// The key is "usre_center_" followed by the id, for example "usre_center_5". The getter
		// below builds the same text, so both must keep that prefix.
		PrefsUtil.putLong(context, "usre_center_" + id, time);
	}

	public static long getUserCenterTime(Context context, int id) {
		// Returns 0 when nothing is stored for that id.
		return PrefsUtil.getLong(context, "usre_center_" + id, 0);
	}

	/**
	 * Registers the shared static receiver for battery-change broadcasts on the given context. It
	 * is removed again only through unregisterBatteryReceiver.
	 */
	public static void registerBatteryReceiver(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(batteryReceiver, ifilter);
	}

	/**
	 * Swallows the IllegalArgumentException that unregisterReceiver throws when the receiver is
	 * not registered on that context, so an extra call does not throw.
	 */
	public static void unregisterBatteryReceiver(Context context) {
		try {
			context.unregisterReceiver(batteryReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

    /**
     * A single instance is shared by every context passed to registerBatteryReceiver.
     */
    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };


	public static int getBookReadTextSize(Context context) {
		// Returns 1 when no text size has been chosen.
		return PrefsUtil.getInt(context, "book_read_text_size", 1);
	}

	public static void setBookReadTextSize(Context context, int size) {
		PrefsUtil.putInt(context, "book_read_text_size", size);
	}

	public static void setCleanTime(Context context, long time) {
		PrefsUtil.putLong(context, "clean_time", time);

	}

	public static long getCleanTime(Context context) {
		// Returns -1 when no clean time has been stored.
		return PrefsUtil.getLong(context, "clean_time", -1);
	}

	public static void setIsMobileWarn(Context context, boolean isMobileWarner) {
		PrefsUtil.putBoolean(context, "is_mobile_Warn", isMobileWarner);
	}

	public static boolean isMobileWarn(Context context) {
		// Defaults to true, so the warning is on until it is turned off.
		return PrefsUtil.getBoolean(context, "is_mobile_Warn", true);
	}

	public static void setComicSensitivePrompt(Context context, boolean isPrompt) {
		// Uses the PrefsUtil overload without a Context, so the given context is not used.
		PrefsUtil.putBoolean("comic_sensitive_prompt", isPrompt);
	}

	public static boolean isComicSensitivePrompt(Context context) {
		// Reads without the given context and defaults to true.
		return PrefsUtil.getBoolean("comic_sensitive_prompt", true);
	}

	/**
	 * 漫画画面方向
	 */
	public static void setScreenOrientation(Context context, int index) {
		PrefsUtil.putInt(context, "screen_orientation", index);
	}

	public static int getScreenOrientation(Context context) {
		// Returns 0 when no orientation index is stored.
		return PrefsUtil.getInt(context, "screen_orientation", 0);
	}

	public static void setDockBarHeight(Context context, int dockBarHeight) {
		PrefsUtil.putInt(context, "dock_bar_height", dockBarHeight);
	}

	public static int getDockBarHeight(Context context) {
		// Returns 0 when no height has been recorded.
		return PrefsUtil.getInt(context, "dock_bar_height", 0);
	}

	public static void setBookReadGuideShown(Context context, boolean isShown) {
		PrefsUtil.putBoolean(context, "book_read_guide_show_tag", isShown);
	}

	public static boolean isBookReadGuideShown(Context context) {
		// Returns true when the key is missing.
		return PrefsUtil.getBoolean(context, "book_read_guide_show_tag", true);
	}

	public static void setBookReadColor(Context context, int colorId) {
		PrefsUtil.putInt(context, "book_read_color", colorId);
	}

	public static int getBookReadColor(Context context) {
		// Returns 0 when no color id is stored.
		return PrefsUtil.getInt(context, "book_read_color", 0);
	}

	public static void setCanDownloadBy3g(Context context, boolean bool) {
		PrefsUtil.putBoolean(context, "can_download_by_3g", bool);
	}

	public static boolean canDownloadBy3g(Context context) {
		// Defaults to false, so downloading over mobile data stays off until it is allowed.
		return PrefsUtil.getBoolean(context, "can_download_by_3g", false);
	}

	public static boolean isFavoriteDataMerged() {
        // Uses the application instance instead of a caller context, so it can be called without
        // one.
        return PrefsUtil.getBoolean(SdkApplication.getInstance(), "favorite_data_merge_download_data", false);
	}

	public static void setFavoriteDataMerged(boolean favoriteDataMerged) {
        PrefsUtil.putBoolean(SdkApplication.getInstance(), "favorite_data_merge_download_data", favoriteDataMerged);
	}

	public static boolean isShowGift(Context context) {
        // Defaults to false when never set.
        return PrefsUtil.getBoolean(context, "show_gift", false);
	}

	public static void setShowGift(Context context, boolean show) {
		PrefsUtil.putBoolean(context, "show_gift", show);
	}

	/**
	 * 获取fcm token
	 */
	public static String getFcmToken(Context context) {
		// Returns null when no FCM token has been saved.
		return PrefsUtil.getString(context, "fcm_token", null);
	}

	/**
	 * 保存fcm token
	 */
	public static void setFcmToken(Context context, String token) {
		PrefsUtil.putString(context, "fcm_token", token);
	}

	public static boolean isMonthCardExpired(Context context){
		// Reads the same key as getMonthCardExpire. Any value of zero or less, including the -1
		// returned when the key is missing, counts as expired. Any positive value counts as not
		// expired, and this method does not compare it with the current time.
		return PrefsUtil.getLong(context, "month_card_expire", -1) <= 0;
	}

	public static void clearRecordSubscriptionTag(Context context){
		// Writes null to the subscription tag key.
		PrefsUtil.putString(context, "record_subscription_tag", null);
	}

	public static void setDeletePurchaseHistoryTime(long time){
        // Uses the PrefsUtil overload without a Context.
        PrefsUtil.putLong("delete_purchase_history_time", time);
	}

	public static long getDeletePurchaseHistoryTime(){
		// Returns 0 when no delete time is stored.
		return PrefsUtil.getLong("delete_purchase_history_time", 0);
	}

	public static void clearServePushMessages(Context context) {
        // Writes null. getServePushMessages then returns an empty list.
        PrefsUtil.putString(context, "serve_push_message", null);
	}

	/**
	 * Turns each non-null push item into one JSON object and stores the whole array under
	 * "serve_push_message". The final write happens only after the loop, so a JSONException leaves
	 * the old stored value in place.
	 */
	public static void saveServePushMessages(Context context, ArrayList<PushMessagesDataResult.PushMessageItem> serves) {
		try {
			JSONArray array = new JSONArray();
			for (PushMessagesDataResult.PushMessageItem serve : serves) {
				if (serve != null) {
					JSONObject object = new JSONObject();
					object.put("id", serve.id);
					object.put("bg_color", serve.bgColor);
					object.put("text_color", serve.textColor);
					object.put("click_url", serve.clickUrl);
					object.put("close_after", serve.closeAfter);
					object.put("is_closeable", serve.closeable);
					object.put("close_when_switch", serve.closeWhenSwitch);
					object.put("weight", serve.weight);

					StringBuilder sb = new StringBuilder();
					for (String str : serve.inPage) {
						sb.append(str).append(",");
					}
					// trim removes only whitespace, so the trailing comma stays. For example,
					// ["home", "shelf"] is stored as "home,shelf,", and split on read drops the
					// empty last piece.
					object.put("in_page", sb.toString().trim());
					object.put("weight", serve.weight);
					object.put("created_at", serve.createdAt);
					JSONArray array1 = new JSONArray();
					for (PushMessagesDataResult.PushMessageItemContent content : serve.contents) {
						JSONObject object1 = new JSONObject();
						object1.put("text", content.text);
						object1.put("ellipsis", content.ellipsis);
						object1.put("color", content.color);
						array1.put(object1);
					}
					// The nested array is stored as a string. The reader has to parse it again
					// with new JSONArray.
					object.put("content", array1.toString());
					object.put("daily_times", serve.dailyTimes);
					// The "day" key holds shownCount. getServePushMessages compares this value
					// with today's day of the year.
					object.put("day", serve.shownCount);

					array.put(object);
				}
			}

            // The array replaces whatever was stored under this key before.
            PrefsUtil.putString(context, "serve_push_message", array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the push items from the stored JSON. A once-per-day item is skipped when its saved
	 * day matches today's DAY_OF_YEAR. For example, a saved 45 with today at 45 is left out, and
	 * tomorrow at 46 it is returned.
	 */
	public static ArrayList<PushMessagesDataResult.PushMessageItem> getServePushMessages(Context context) {
        String result = PrefsUtil.getString(context, "serve_push_message", null);

		ArrayList<PushMessagesDataResult.PushMessageItem> serv = new ArrayList<PushMessagesDataResult.PushMessageItem>();
		// A null or empty stored string gives an empty list.
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONArray array = new JSONArray(result);
				// A JSONException anywhere in the loop ends parsing, and the items collected up to
				// that point are returned.
				int len = array.length();
				for (int i = 0; i < len; i++) {
					PushMessagesDataResult.PushMessageItem item = new PushMessagesDataResult.PushMessageItem();
					JSONObject obj = array.optJSONObject(i);
					item.id = obj.optInt("id");
					item.bgColor = obj.optString("bg_color", null);
					item.textColor = obj.optString("text_color", null);
					item.clickUrl = obj.optString("click_url", null);
					item.closeAfter = obj.optInt("close_after");
					item.closeable = obj.optBoolean("is_closeable");
					item.closeWhenSwitch = obj.optBoolean("close_when_switch");
					item.weight = obj.optInt("weight");

					String[] inPage = obj.optString("in_page", null).split(",");
					item.inPage = inPage;
					item.createdAt = obj.optLong("created_at");

					String content = obj.optString("content", null);
					// "content" was written as a JSON string, so it has to be parsed into an array
					// here.
					JSONArray array1 = new JSONArray(content);
					PushMessagesDataResult.PushMessageItemContent[] contents = new PushMessagesDataResult.PushMessageItemContent[array1.length()];
					int length = array1.length();
					for (int j = 0; j < length; j ++){
						JSONObject object1 = array1.optJSONObject(j);
						PushMessagesDataResult.PushMessageItemContent content1 = new PushMessagesDataResult.PushMessageItemContent();
						content1.text = object1.optString("text");
						content1.ellipsis = object1.optBoolean("ellipsis");
						content1.color = object1.optString("color");
						contents[j] = content1;
					}
					item.contents = contents;
					item.dailyTimes = obj.optInt("daily_times");
					// Only once-per-day items get their shownCount restored. The other items keep
					// the default shownCount of a new item.
					if (item.isOncePerDay()) {
						item.shownCount = obj.optInt("day");
						Calendar calendar = Calendar.getInstance();
						int day = calendar.get(Calendar.DAY_OF_YEAR);
						if (day == item.shownCount) {
							continue;
						}
					}
					serv.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return serv;
	}

	/**
	 * Formats an epoch-seconds time relative to now. A different calendar year gives "MM-dd
	 * HH:mm". The same weekday within 24 hours gives "HH:mm". A later branch gives the yesterday
	 * or day-before string, and anything older gives "MM-dd HH:mm". For example, with now at
	 * Wednesday 10:00 and the time at Tuesday 22:00, diff is 0 and diffWeek is 1, so the result is
	 * the yesterday string with "22:00".
	 */
	public static String formatTimeAgo(Context mContext, long sec) {
		Date today = new Date();
		Date createDay = new Date(sec * 1000);

		// Counts whole 24-hour periods with truncation, so a time 30 hours ago gives 1.
		int diff = (int) ((today.getTime() - (createDay.getTime())) / 1000 / 3600 / 24);
		int diffWeek = today.getDay() - createDay.getDay();

		String result;
		// Wraps a negative weekday gap into 0 to 6. For example, today Monday (1) and the time on
		// Saturday (6) give -5, which becomes 2.
		diffWeek = diffWeek >= 0 ? diffWeek : (7 + diffWeek);
		int diffYear = today.getYear() - createDay.getYear();
		// Any positive year difference takes this branch, even for a time only hours before New
		// Year.
		if (diffYear > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
			result = sdf.format(new Date(sec * 1000));
		} else {
			if (diffWeek == 0 && diff == 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
				result = sdf.format(new Date(sec * 1000));
			} else if (diffWeek <= 1 && diff <= 2) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
				String time = sdf.format(new Date(sec * 1000));
				//昨天的格式
				result = mContext.getResources().getString(R.string.date_yesterday, time);
			} else if (diffWeek <= 2 && diff <= 3) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
				String time = sdf.format(new Date(sec * 1000));
				//前天的格式
				result = mContext.getResources().getString(R.string.date_beforeyesterday, time);
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
				result = sdf.format(new Date(sec * 1000));
			}
		}

		return result;
	}

    public static String getEmailActivatedTime(Context context) {
        // Returns null when the key is missing.
        return PrefsUtil.getString(context, "email_activated_time", null);
    }

	/**
	 * Loads the stored dialogs and removes each one whose end time, in epoch seconds, is before
	 * now. The list is written back only when something was removed. A dialog with no stored
	 * end_time reads as 0 and is removed.
	 */
	public static void removeExpiredHomeDialogs(Context context) {
		ArrayList<HomeDialogResult.DialogResult> results = getHomeDialogs(context);
		// getHomeDialogs returns null when nothing is stored or the stored text fails to parse, so
		// that case is skipped here.
		if (results != null && results.size() > 0) {
			// 移除过时的
			boolean removedAny = false;
			// Uses seconds so the value can be compared with endTime, which is in seconds.
			long secondEpoch = System.currentTimeMillis() / 1000;
			Iterator<HomeDialogResult.DialogResult> it = results.iterator();
			while (it.hasNext()) {
				HomeDialogResult.DialogResult dialog = it.next();
				if (secondEpoch > dialog.endTime) { // 已过期
					it.remove();
					removedAny = true;
				}
			}

			if (removedAny) {
				saveHomeDialogs(context, results);
			}
		}
	}

	/**
	 * Replaces the first stored dialog that has the same subId, then appends the new one at the
	 * end. When the given list is non-empty, that list is changed in place. A null or empty list
	 * is replaced by a new one-item list, and the result is always saved.
	 */
	public static void addHomeDialog(Context context, HomeDialogResult.DialogResult dialog, ArrayList<HomeDialogResult.DialogResult> dialogs) {
		boolean save = false;
		if (dialogs != null && dialogs.size() > 0) { // 不为空，已有，先删除再加进去
			Iterator<HomeDialogResult.DialogResult> it = dialogs.iterator();
			while (it.hasNext()) {
				HomeDialogResult.DialogResult oldDialog = it.next();
				// The break means only the first dialog with a matching subId is removed. Null
				// entries are passed over.
				if (oldDialog != null && oldDialog.subId == dialog.subId) {
					it.remove();
					break;
				}
			}
			dialogs.add(dialog);
			save = true;
		} else { // 没有，创建整个数组
			dialogs = new ArrayList<HomeDialogResult.DialogResult>();
			dialogs.add(dialog);
			save = true;
		}

		if (save) {
			saveHomeDialogs(context, dialogs);
		}
	}

	/**
	 * When serialization fails and returns null, the previously stored dialogs are kept.
	 */
	private static void saveHomeDialogs(Context context, ArrayList<HomeDialogResult.DialogResult> dialogs) {
		JSONArray array = homeDialogsToJson(dialogs);
		if (array != null) {
            PrefsUtil.putString(context, "home_announcement", array.toString());
		}
	}

	/**
	 * Writes each dialog at its list index under the JSON keys that getHomeDialogs reads. It
	 * returns null, not an array, when a JSONException is raised.
	 */
	private static JSONArray homeDialogsToJson(ArrayList<HomeDialogResult.DialogResult> dialogs) {
		try {
			JSONArray array = new JSONArray();
			for (int i = 0; i < dialogs.size(); i++) {
				HomeDialogResult.DialogResult p = dialogs.get(i);
				JSONObject object = new JSONObject();
				object.put("id", p.subId);
				object.put("image", p.imageUrl);
				object.put("url", p.linkUrl);
				object.put("all_count", p.shownTotal);
				object.put("intervalOneDay", p.intervalOneDay);
				object.put("day", p.shownToday);
				object.put("count", p.count);
				object.put("end_time", p.endTime);

				array.put(i, object);
			}
			return array;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null both when nothing is stored and when the text fails to parse. An array with no
	 * object entries gives an empty list. "all_count" maps to shownTotal and "day" maps to
	 * shownToday.
	 */
	public static ArrayList<HomeDialogResult.DialogResult> getHomeDialogs(Context context) {
		try {
            String result = PrefsUtil.getString(context, "home_announcement", null);
			if (!TextUtils.isEmpty(result)) {
				ArrayList<HomeDialogResult.DialogResult> dialogs = new ArrayList<HomeDialogResult.DialogResult>();
				JSONArray array = new JSONArray(result);
				int len = array.length();
				for (int i = 0; i < len; i++) {
					JSONObject obj = array.optJSONObject(i);
					// Entries that are not JSON objects are skipped instead of failing the whole
					// read.
					if (obj == null) continue;
					HomeDialogResult.DialogResult item = new HomeDialogResult.DialogResult();
					item.subId = obj.optInt("id");
					// optString with no fallback gives "" for a missing key, not null.
					item.imageUrl = obj.optString("image");
					item.shownTotal = obj.optInt("all_count");
					item.count = obj.optInt("count");
					item.linkUrl = obj.optString("url");
					item.intervalOneDay = obj.optInt("intervalOneDay");
					item.shownToday = obj.optInt("day");
					item.endTime = obj.optLong("end_time");

					dialogs.add(item);
				}
				return dialogs;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 判断字符是否为Xml有效字符
	 */
	public static boolean isValidXmlChar(char ch) {
		// Accepts tab, line feed, carriage return, 0x20 to 0xD7FF and 0xE000 to 0xFFFD. For
		// example, 'A' is accepted, while 0x01 and any surrogate half from 0xD800 to 0xDFFF give
		// false.
		if (ch == 0x9 || ch == 0xA || ch == 0xD || (ch >= 0x20 && ch <= 0xD7FF) || (ch >= 0xE000 && ch <= 0xFFFD) || (ch >= 0x10000 && ch <= 0x10FFFF)) {
			return true;
		}
		return false;
	}

	/**
	 * 显示SSL错误确认对话框
	 *
	 * @param webView
	 * @param context
	 * @param handler
	 */
	public static void showSslErrorDialog(final WebView webView, Context context, final SslErrorHandler handler) {
		// Builds a dialog with only a title. OK calls proceed on the handler, and Cancel calls
		// cancel on it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ssl_confirm_msg);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();

						// Goes back only when the WebView has history, so a first page with no
						// history stays where it is.
						if (webView.canGoBack()){
							webView.goBack();
						}
					}
				});
		builder.show();
	}

}
