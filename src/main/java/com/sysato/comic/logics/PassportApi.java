package com.sysato.comic.logics;

import android.content.Context;
import android.os.Bundle;

import com.bravovio.account.AccountManager;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResultListener;
import com.bravovio.web.WebLoader;
import com.sysato.comic.models.ActivateEmailResult;
import com.sysato.comic.models.ChangeImageResult;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.RegisterResult;
import com.sysato.comic.models.UserSession;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import app.config.ErrorCodes;

/**
 * The account side of the comic backend: register and log in (by account and password, Google or
 * Facebook), edit the profile, bind third-party accounts. Answers parse into the models and reach
 * a ResultListener or the caller's EventBus with an ErrorCodes request id as the flags.
 */
public class PassportApi {

    /** Placeholder host; the web layer's host override sends it to a real or local server. */
    private static final String PASSPORT = "https://passport.comic.example/api/passport/";

    private static HttpRequest post(String path) {
        return HttpRequest.post(PASSPORT + path);
    }

    private static Bundle typeBundle(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        return bundle;
    }

    public static void register(String account, String password, ResultListener listener) {
        WebLoader.loadWithFlags(post("register").addQuery("account", account).addQuery("password", password),
                RegisterResult.class, listener, ErrorCodes.RESPONSE_REGISTER_ID, typeBundle("normal"));
    }

    /** Logs in with account and password; the token comes beside "data" in the LoginResult. */
    public static void login(String account, String password, ResultListener listener) {
        WebLoader.loadWithFlags(post("login").addQuery("account", account).addQuery("password", password),
                LoginResult.class, listener, ErrorCodes.loginRequest, typeBundle("normal"));
    }

    public static void loginWithGoogle(String openId, String name, String avatarUrl, String idToken, String token,
                                       ResultListener listener) {
        WebLoader.loadWithFlags(post("loginGoogle").addQuery("open_id", openId).addQuery("name", name)
                        .addQuery("avatar", avatarUrl).addQuery("id_token", idToken).addQuery("token", token),
                LoginResult.class, listener, ErrorCodes.loginRequest, typeBundle("google"));
    }

    public static void loginWithFacebook(String openId, String name, String avatarUrl, String token, long tokenExpires,
                                         ResultListener listener) {
        WebLoader.loadWithFlags(post("loginFacebook").addQuery("open_id", openId).addQuery("name", name)
                        .addQuery("avatar", avatarUrl).addQuery("token", token)
                        .addQuery("expires", String.valueOf(tokenExpires)),
                LoginResult.class, listener, ErrorCodes.loginRequest, typeBundle("facebook"));
    }

    /** Keeps the logged-in account in the account stores other apps of the family read. */
    public static void syncAccount(Context context) {
        UserSession session = UserSession.getInstance();
        AccountManager.save(context, String.valueOf(session.userId), session.nickname, session.imageUrl, session.accessToken);
    }

    public static void activateEmail(String email, EventBus eventBus) {
        WebLoader.loadToEventBus(post("activateEmail").addQuery("email", email), ActivateEmailResult.class, eventBus);
    }

    public static void findPassword(String email, EventBus eventBus) {
        WebLoader.loadToEventBus(post("findPassword").addQuery("email", email), ActivateEmailResult.class, eventBus);
    }

    public static void changePassword(String newPassword, EventBus eventBus) {
        WebLoader.loadToEventBus(post("changePassword").addQuery("password", newPassword), PostResult.class, eventBus);
    }

    public static void updateNickname(String nickname, ResultListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("nickname", nickname);
        WebLoader.loadWithFlags(post("updateProfile").addQuery("nickname", nickname), PostResult.class, listener,
                ErrorCodes.UPDATE_PROFILE, bundle);
    }

    /** gender: the index picked in the gender dialog. */
    public static void updateGender(int gender, ResultListener listener) {
        WebLoader.loadWithFlags(post("updateProfile").addQuery("gender", gender), PostResult.class, listener,
                ErrorCodes.UPDATE_PROFILE, null);
    }

    public static void updateBirthday(String birthday, ResultListener listener) {
        WebLoader.loadWithFlags(post("updateProfile").addQuery("birthday", birthday), PostResult.class, listener,
                ErrorCodes.UPDATE_PROFILE, null);
    }

    /** Uploads a new head image (multipart part "image"); the answer carries its URL. */
    public static void uploadImage(File image, ResultListener listener) {
        WebLoader.loadWithFlags(post("uploadImage").addMultiPart("image", image), ChangeImageResult.class, listener,
                ErrorCodes.CHANGE_IMAGE, null);
    }

    public static void bindGoogle(String uid, String name, String profileUrl, String email, String token, EventBus eventBus) {
        WebLoader.loadToEventBus(post("bindGoogle").addQuery("uid", uid).addQuery("name", name)
                .addQuery("avatar", profileUrl).addQuery("email", email).addQuery("token", token), PostResult.class, eventBus);
    }

    public static void bindFacebook(String uid, String name, String profileUrl, String token, long expireAt, EventBus eventBus) {
        WebLoader.loadToEventBus(post("bindFacebook").addQuery("uid", uid).addQuery("name", name)
                .addQuery("avatar", profileUrl).addQuery("token", token).addQuery("expires", String.valueOf(expireAt)),
                PostResult.class, eventBus);
    }
}
