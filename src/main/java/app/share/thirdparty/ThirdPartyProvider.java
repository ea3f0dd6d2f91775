package app.share.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

/**
 * A third-party sign-in and share provider (Facebook, Google), made by the @ThirdPartyFactory
 * method of its class. The signed-in account is kept in the preferences under the provider type.
 */
public abstract class ThirdPartyProvider {

    private static final String PREFS_NAME = "third_party";

    protected final int mType;

    protected ThirdPartyProvider(int type) {
        mType = type;
    }

    protected abstract int getIcon(Context context);

    protected abstract String getName(Context context);

    public abstract boolean isLogin();

    public abstract void login(Activity activity, ThirdPartyCallback listener);

    public abstract void logout(Context context);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void share(Activity activity, ShareContent2 content, ThirdPartyCallback listener);

    /**
     * Providers without a friend list answer with error 0.
     */
    public void getFriendsList(Activity activity, ThirdPartyCallback listener) {
        if (listener != null) {
            listener.onError(mType, 0, null);
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String userKey(int type) {
        return "user_info_" + type;
    }

    /**
     * The account saved for this provider, or null.
     */
    protected UserInfo load(Context context) {
        String json = prefs(context).getString(userKey(mType), null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, UserInfo.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    protected void save(Context context, UserInfo info) {
        prefs(context).edit().putString(userKey(mType), JSON.toJSONString(info)).apply();
    }

    protected void clear(Context context) {
        prefs(context).edit().remove(userKey(mType)).apply();
    }

    protected String loadString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    protected long loadLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }
}
