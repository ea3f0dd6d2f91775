package app.config;

public class ApiConfig {

    /**
     * Prefixed to a server path that comes without a scheme (AppInstaller's update url).
     */
    public static String getBaseUrl() {
        return "https://api.comic.example";
    }
}
