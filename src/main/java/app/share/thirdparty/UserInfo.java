package app.share.thirdparty;

/**
 * The account a third-party provider signed in: id, name, picture, email and the provider's token
 * with its expiry (milliseconds since the epoch). Providers keep it in their preferences.
 */
public class UserInfo {
    public String uid;
    public String name;
    public String profileUrl;
    public String email;
    public String token;
    public long expireAt;
    public String birthday;
    public String gender;
}
