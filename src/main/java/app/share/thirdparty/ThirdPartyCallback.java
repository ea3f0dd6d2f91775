package app.share.thirdparty;

/**
 * Answer of a third-party sign-in or share: the provider type (1 Facebook, 4 Google) with the
 * result (a UserInfo after a sign-in), or an error code and a message that may be null.
 */
public interface ThirdPartyCallback {

    void onSuccess(int type, Object data);

    void onError(int type, int errorCode, String message);
}
