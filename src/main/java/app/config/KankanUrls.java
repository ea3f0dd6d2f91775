package app.config;

/**
 * The domain of the manga site. DomainConfig sets it from the saved or fetched domain conf.
 */
public class KankanUrls {

    private static volatile String domain = "comic-host.example";

    public static void setDomain(String newDomain) {
        domain = newDomain;
    }

    public static String getDomain() {
        return domain;
    }
}
