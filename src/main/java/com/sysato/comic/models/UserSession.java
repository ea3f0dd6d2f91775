/*
 * Process-wide user session held in a lazily created singleton and mirrored into preferences
 * through PrefsHelper. Static helpers answer login, VIP and email questions by reading the
 * singleton's fields. updateFromProfile and updateFromProfileDetectChange copy a server profile in
 * and persist it, loadFromPreferences refills memory from storage, and clear resets the fields and
 * writes them back. clear, clearAccessToken, both update methods and setAccessToken act on
 * getInstance() rather than on their receiver, so calling them on any UserSession object changes
 * the shared one.
 */
package com.sysato.comic.models;

import android.content.Context;
import android.text.TextUtils;

import com.sysato.comic.logics.PrefsHelper;

/**
 * 封装用户信息, 与本地缓存信息双向绑定
 */
public class UserSession {

    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile UserSession instance;

    /**
     * 用户ID
     */
    public int userId;

    /**
     * 昵称
     */
    public String nickname;

    /**
     * 会员图片
     */
    public String imageUrl;

    /**
     * 阅读卡
     */
    public int balance;

    /**
     * 是否会员
     */
    public int isVip;

    /**
     * 视听会员
     */
    public int isAvVip;

    /**
     * 会员过期时间
     */
    public long vipExpireTime;

    /**
     * 视听会员过期时间
     */
    public long avVipExpireTime;

    public String accessToken;

    public long monthCardExpireTime;

    // 用户个人信息
    public int gender = -1;
    public String birthday;
    /**
     * clear sets both level and gender to -1. gender also starts at -1, while level starts at 0.
     */
    public int level;
    public String facebookId;
    public String googleId;
    public String email;
    public String emailActivatedAt;

    /**
     * 阅读券数量
     */
    public int readCouponCount;

    /**
     * Membership checks compare with 1, so any other stored value, including the 0 left by clear,
     * reads as not a member.
     */
    public static boolean isAvVip() {
        return getInstance().isAvVip == 1;
    }

    public static boolean isVip() {
        return getInstance().isVip == 1;
    }

    /**
     * TextUtils.isEmpty treats both null and the empty string as no token; clear sets the token to
     * null.
     */
    public static boolean hasAccessToken() {
        return !TextUtils.isEmpty(getInstance().accessToken);
    }

    /**
     * Logged in means holding an access token.
     */
    public static boolean isLoggedIn() {
        return hasAccessToken();
    }

    public static UserSession getUser() {
        return getInstance();
    }

    public static boolean hasEmailActivatedAt() {
        return !TextUtils.isEmpty(getInstance().emailActivatedAt);
    }

    public static boolean hasEmail() {
        return !TextUtils.isEmpty(getInstance().email);
    }

    /**
     * Double-checked locking: the unsynchronized first test keeps later calls lock-free, and the
     * second test inside the lock stops two threads that both saw null from creating two sessions.
     * The new session is not loaded from preferences here.
     */
    public static UserSession getInstance() {
        if (instance == null) {
            synchronized (UserSession.class) {
                if (instance == null) {
                    instance = new UserSession();
                }
            }
        }
        return instance;
    }

    /**
     * Writes the given session field by field, sending gender to the sex key and birthday to the
     * age key. No setter is called for emailActivatedAt, so it is not persisted here.
     */
    private void saveToPreferences(Context context, UserSession data) {
        PrefsHelper.setUserId(context, data.userId);
        PrefsHelper.setUserToken(context, data.accessToken);
        PrefsHelper.setBalance(context, data.balance);
        PrefsHelper.setImageUrl(context, data.imageUrl);
        PrefsHelper.setNickname(context, data.nickname);
        PrefsHelper.setIsVip(context, data.isVip);
        PrefsHelper.setIsAudioVisualVip(context, data.isAvVip);
        PrefsHelper.setVipExpireTime(context, data.vipExpireTime);
        PrefsHelper.setAudioVisualVipExpireTime(context, data.avVipExpireTime);
        PrefsHelper.setMonthCardExpire(context, data.monthCardExpireTime);
        PrefsHelper.setUserSex(context, data.gender);
        PrefsHelper.setUserAge(context, data.birthday);
        PrefsHelper.setUserLevel(context, data.level);
        PrefsHelper.setFacebookId(context, data.facebookId);
        PrefsHelper.setGoogleId(context, data.googleId);
        PrefsHelper.setUserEmail(context, data.email);
        PrefsHelper.setUserReadCoupon(context, data.readCouponCount);
    }

    /**
     * Refills this object, which need not be the singleton, from stored values. gender, birthday
     * and level are not read, so they keep whatever they held in memory.
     */
    public void loadFromPreferences(Context context) {
        userId = PrefsHelper.getUserId(context);
        nickname = PrefsHelper.getNickname(context);
        imageUrl = PrefsHelper.getImageUrl(context);
        balance = PrefsHelper.getBalance(context);
        isVip = PrefsHelper.getIsVip(context);
        isAvVip = PrefsHelper.getIsAudioVisualVip(context);
        vipExpireTime = PrefsHelper.getVipExpireTime(context);
        avVipExpireTime = PrefsHelper.getAudioVisualVipExpireTime(context);
        accessToken = PrefsHelper.getUserToken(context);
        monthCardExpireTime = PrefsHelper.getMonthCardExpire(context);
        email = PrefsHelper.getUserEmail(context);
        googleId = PrefsHelper.getGoogleId(context);
        facebookId = PrefsHelper.getFacebookId(context);
        emailActivatedAt = PrefsHelper.getEmailActivatedTime(context);
        readCouponCount = PrefsHelper.getUserReadCoupon(context);
    }

    /**
     * Resets the identity, token and membership fields, using -1 for balance, level and gender,
     * then persists them. imageUrl and readCouponCount are left as they are, so their old values
     * are written back to preferences.
     */
    public void clear(Context context) {
        UserSession instance = getInstance();
        instance.balance = -1;
        instance.nickname = null;
        instance.isVip = 0;
        instance.isAvVip = 0;
        instance.vipExpireTime = 0;
        instance.avVipExpireTime = 0;
        instance.userId = 0;
        instance.accessToken = null;
        instance.monthCardExpireTime = 0;
        instance.googleId = null;
        instance.facebookId = null;
        instance.level = -1;
        instance.gender = -1;
        instance.birthday = null;
        instance.email = null;
        instance.facebookId = null;
        instance.googleId = null;
        // emailActivatedAt is reset only in memory, because saveToPreferences writes no activation
        // time.
        instance.emailActivatedAt = null;
        saveToPreferences(context, instance);
    }

    /**
     * Clears only the avatar URL; the access token is kept. Every caller runs it right after a
     * successful login or profile fetch, just before the profile is written back. Logout goes
     * through clear instead.
     */
    public void clearAccessToken(Context context) {
        // Memory and preferences are updated together, so a later loadFromPreferences also reads a
        // null image URL.
        UserSession instance = getInstance();
        instance.imageUrl = null;
        PrefsHelper.setImageUrl(context, null);
    }

    /**
     * Copies every profile field except accessToken, which the profile does not carry, then
     * persists the session. The profile's readcoupon value goes into readCouponCount.
     */
    public void updateFromProfile(Context context, UserProfileResult.UserProfileData data) {
        UserSession instance = getInstance();
        instance.balance = data.balance;
        instance.imageUrl = data.imageUrl;
        instance.nickname = data.nickname;
        instance.isVip = data.isVip;
        instance.isAvVip = data.isAvVip;
        instance.vipExpireTime = data.vipExpireTime;
        instance.avVipExpireTime = data.avVipExpireTime;
        instance.userId = data.userId;
        instance.monthCardExpireTime = data.monthCardExpireTime;
        instance.level = data.level;
        instance.birthday = data.birthday;
        instance.gender = data.gender;
        instance.email = data.email;
        instance.googleId = data.googleId;
        instance.facebookId = data.facebookId;
        instance.emailActivatedAt = data.emailActivatedAt;
        instance.readCouponCount = data.readCoupon;
        saveToPreferences(context, instance);
    }

    /**
     * Does the same copy as updateFromProfile, but first compares balance and isVip with the old
     * values. It returns -1 when neither changed, 2 when only balance changed, and 1 whenever
     * isVip changed. For example, old balance 10 and isVip 0 against new values 12 and 1 gives 1.
     * Changes to isAvVip are not detected.
     */
    public int updateFromProfileDetectChange(Context context, UserProfileResult.UserProfileData data) {
        UserSession instance = getInstance();
        int result = -1;
        boolean balanceChanged = data.balance != instance.balance;
        instance.balance = data.balance;
        instance.imageUrl = data.imageUrl;
        instance.nickname = data.nickname;
        boolean vipChanged = instance.isVip != data.isVip;
        instance.isVip = data.isVip;
        instance.isAvVip = data.isAvVip;
        instance.vipExpireTime = data.vipExpireTime;
        instance.avVipExpireTime = data.avVipExpireTime;
        instance.userId = data.userId;
        instance.monthCardExpireTime = data.monthCardExpireTime;
        instance.level = data.level;
        instance.birthday = data.birthday;
        instance.gender = data.gender;
        instance.email = data.email;
        instance.googleId = data.googleId;
        instance.facebookId = data.facebookId;
        instance.emailActivatedAt = data.emailActivatedAt;
        instance.readCouponCount = data.readCoupon;
        saveToPreferences(context, instance);

        // a VIP change takes precedence over a balance change
        if (balanceChanged) {
            result = 2;
        }

        if (vipChanged) {
            result = 1;
        }

        return result;
    }

    /**
     * Sets the token in memory and in preferences at once, so hasAccessToken and a later load
     * agree.
     */
    public void setAccessToken(Context context, String token) {
        UserSession instance = getInstance();
        instance.accessToken = token;
        PrefsHelper.setUserToken(context, token);
    }
}
