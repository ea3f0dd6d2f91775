package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.now;
import static backend.BackendServer.route;
import static backend.Json.obj;

/**
 * The ad hosts of the replacement backend, as the ad layer (com.bravovio.ad) calls them: AdStore's
 * ad config (/api/sites) names the house vendor ("1kxun") for banners, interstitials, splashes and
 * native ads, and a VAST vendor ("house-vast-pre") for the pre-roll; the house banner page, interstitial
 * image, native ad, splash and player title entrance; a VAST 3 pre-roll whose media file is the
 * replacement's short tone. Tracking posts (AdTracker, the VAST beacons, the analytics events of
 * HttpApi.postTrackEvent, PushReporter's push-open report) are accepted and kept in memory, so a
 * test can see what reached the server. Registered last in BackendServer.start: these routes
 * replace the "no ad" and accept-and-drop answers of OtherRoutes and AccountRoutes.
 */
public final class AdRoutes {
    private AdRoutes() {
    }

    /** Seconds between two ads of a type, as AdManager.isIntervalElapsed reads them. */
    public static final int BANNER_INTERVAL = 30;
    public static final int INTERSTITIAL_INTERVAL = 60;

    /** Where the VAST vendor fetches its XML: the third field of its config key. */
    static final String VAST_URL = "http://ads.example/api/vast/preroll";

    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

    /** The data of each analytics event posted to /api/track/event, oldest first. */
    public static List<String> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** Each ad request and tracking beacon, as "path" or "path?event", oldest first. */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    public static void clear() {
        EVENTS.clear();
        REQUESTS.clear();
    }

    private static BackendServer.Handler logged(BackendServer.Handler handler) {
        return req -> {
            String event = req.param("event");
            REQUESTS.add(event == null ? req.path : req.path + "?" + event);
            return handler.handle(req);
        };
    }

    static void register() {
        route("/api/sites", logged(req -> BackendServer.Resp.json(sites())));
        route("/api/app/video/files", logged(req -> BackendServer.Resp.json(obj("files", Collections.emptyList()))));
        route("/api/sites/loadAdConfigInVideo", logged(req -> BackendServer.Resp.json(obj(
                "banner_show_1kxun_first", false, "interstitial_show_1kxun_first", false))));
        // the pre-roll comes from the config's VAST vendor, not from this check
        route("/api/pixel/media/video/pre_request", logged(req -> BackendServer.Resp.json(obj("enabled", false))));

        route("/api/1kxun/banner/request", logged(req -> BackendServer.Resp.json(obj("status", "success",
                "url", "http://ads.example/ads/house/banner.html"))));
        route("/ads/house/banner.html", req -> BackendServer.Resp.text("text/html; charset=utf-8",
                "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                        + "<body style=\"margin:0\"><a href=\"tcad://clicked/truecolor.manga://ranking\">"
                        + "<img src=\"" + Catalog.IMG + "/images/banner/ad-house.png\" style=\"width:100%\"></a>"
                        + "<script>location.href='tcad://ready-to-show';</script></body></html>"));
        route("/api/1kxun/interstitial_ad2/request", logged(req -> BackendServer.Resp.json(obj("status", "success",
                "image_url", Catalog.IMG + "/images/ad/interstitial-1.png",
                "click_url", "truecolor.manga://ranking",
                "width", 300, "height", 400,
                "show_track_urls", Arrays.asList("http://ads-api.example/api/house/track?event=interstitial_show"),
                "click_track_urls", Arrays.asList("http://ads-api.example/api/house/track?event=interstitial_click"),
                "report_data", "house-interstitial-1"))));
        route("/api/nativeAds", logged(req -> BackendServer.Resp.json(obj("status", "success", "data", obj(
                "id", 501, "image", Catalog.IMG + "/images/icon/ad-501.png", "width", 300, "height", 250,
                "position", 1, "click_url", Catalog.WEB + "/web/ad/501", "is_brand", false,
                "name", "Moon Harbor", "description", "New chapters every week. Read the first ones free.",
                "title_for_click_button", "Read now", "score", 4.5, "is_ad", true)))));
        route("/api/splashes", logged(req -> BackendServer.Resp.json(obj("status", "success", "message", "",
                "data", Arrays.asList(obj("id", 601, "duration", 3000, "image", Catalog.IMG + "/images/splash/601.png",
                        "end_at", now() + 30 * 86400, "click_url", "truecolor.manga://ranking"))))));
        route("/api/iPEntrance/index", logged(req -> {
            // the entrance leads from the playing title to another one of its first tag (same IP)
            Catalog.Title playing = Catalog.title(bodyInt(req, "cartoon_id"));
            Catalog.Title title = null;
            if (playing != null) {
                for (Catalog.Title t : Catalog.withTag(playing.tags[0], 0)) {
                    if (t.id != playing.id && t.type != playing.type) {
                        title = t;
                        break;
                    }
                }
            }
            if (title == null) {
                return BackendServer.Resp.json(obj("status", "failed", "error_code", BackendServer.ERR_NOT_FOUND,
                        "message", "no entrance", "timestamp", now(), "data", null));
            }
            return BackendServer.Resp.json(obj("status", "success", "error_code", 0, "message", "", "timestamp", now(),
                    "data", obj("image_url", title.cover(), "title", title.title, "click_url", title.actionUrl())));
        }));

        route("/api/vast/preroll", logged(req -> BackendServer.Resp.text("application/xml; charset=utf-8", vast())));
        route("/api/house/track", logged(req -> BackendServer.done("ok")));
        route("/api/vast/track", logged(req -> BackendServer.done("ok")));
        // AdTracker: /api/{vast vendor}/video/{show|click|pause|...}
        BackendServer.pattern("/api/[^/]+/video/[a-z_]+", logged(req -> BackendServer.done("ok")));
        // PushReporter: the push opened from its notification
        route("/api/track/index", logged(req -> BackendServer.done("ok")));
        route("/api/track/event", req -> {
            EVENTS.add(req.param("data", req.body));
            return BackendServer.done("ok");
        });
    }

    private static int bodyInt(BackendServer.Req req, String name) {
        Object body = req.body.startsWith("{") ? Json.parse(req.body) : null;
        if (body instanceof Map) {
            return Json.toInt(((Map<?, ?>) body).get(name), -1);
        }
        return req.intParam(name, -1);
    }

    private static Map<String, Object> item(String vendor, String key, int weight) {
        return obj("key", key, "vendor", vendor, "weight", weight, "is_landscape_support", true,
                "is_portrait_support", true, "timeout", 10);
    }

    /** The same config for every app key. */
    private static Map<String, Object> sites() {
        return obj("intervals", obj("banner", BANNER_INTERVAL, "interstitial", INTERSTITIAL_INTERVAL, "splash", 0,
                        "mini_interstitial", INTERSTITIAL_INTERVAL, "transition", 0),
                "vendors", obj(
                        "banner", Arrays.asList(item("1kxun", "house-banner", 1)),
                        // AdVast key: skip after (s), cache the media, VAST URL, skip at once after (s); AdPreCinema
                        // hands the name before "-vast-pre" on as the vendor of AdTracker's /api/house/video/...
                        "interstitial", Arrays.asList(item("1kxun", "house-interstitial", 1),
                                item("house-vast-pre", "5,false," + VAST_URL + ",-1", 1)),
                        "splash", Arrays.asList(item("1kxun", "house-splash", 1)),
                        "native", Arrays.asList(item("1kxun", "house-native", 1)),
                        "mini_interstitial", Collections.emptyList(),
                        "transition", Collections.emptyList()));
    }

    private static String tracking(String event) {
        return "<Tracking event=\"" + event + "\"><![CDATA[http://ads-api.example/api/vast/track?event=" + event
                + "]]></Tracking>";
    }

    /** An inline linear ad of 15 s, skippable after 5 s. */
    private static String vast() {
        StringBuilder events = new StringBuilder();
        for (String e : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause",
                "resume", "skip"}) {
            events.append(tracking(e));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<VAST version=\"3.0\"><Ad id=\"house-preroll-1\"><InLine>"
                + "<AdSystem>house</AdSystem><AdTitle>Moon Harbor trailer</AdTitle>"
                + "<Impression><![CDATA[http://ads-api.example/api/vast/track?event=impression]]></Impression>"
                + "<Error><![CDATA[http://ads-api.example/api/vast/track?event=error]]></Error>"
                + "<Creatives><Creative><Linear skipoffset=\"00:00:05\"><Duration>00:00:15</Duration>"
                + "<TrackingEvents>" + events + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[" + Catalog.WEB + "/web/ad/house-preroll-1]]></ClickThrough>"
                + "<ClickTracking><![CDATA[http://ads-api.example/api/vast/track?event=click]]></ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"audio/wav\" width=\"640\" height=\"360\" bitrate=\"700\">"
                + "<![CDATA[" + Catalog.MEDIA + "/media/video/9001.wav]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives>"
                + "<Extensions><Extension><SkipInterval>5</SkipInterval></Extension></Extensions>"
                + "</InLine></Ad></VAST>";
    }
}
