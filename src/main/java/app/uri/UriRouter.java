/*
 * Routes URIs to screens by scheme, then host, then path segments. handle rejects null URIs, empty
 * schemes and empty hosts, sends "truecolor-kankan" to routeKankan and "zhanqi-live" to
 * routeZhanqi, and returns whether the URI was taken. Kankan routes open screens directly through
 * ActivityNavigator. The zhanqi detail route instead starts a VideoInfoTask, which fetches room
 * data before opening the player. Numbers in the path are parsed with a fallback instead of
 * throwing.
 */
package app.uri;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.melsano.RouteCallback;
import app.melsano.TaskExecutor;
import app.melsano.UrlHandler;
import d.g.b.util.ActivityNavigator;

/**
 * UriHandler
 */
public class UriRouter implements UrlHandler {

    /**
     * Holds no state, so one instance serves every VideoInfoTask started here.
     */
    public final static LoadingHandler loadingCallback = new LoadingHandler();

    /**
     * 处理本项目中路由跳转的业务逻辑
     */
    @Override
    public boolean handle(Context context, Uri uri, RouteCallback callback, Bundle params) {

        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        String url = uri.toString();
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }

        boolean handle = false;

        switch (scheme) {

            case "truecolor-kankan":
                String host = uri.getHost();
                String path = uri.getPath();
                String[] pathSegments = path.split("/");
                if (TextUtils.isEmpty(host)) {
                    handle = false;
                    break;
                }
                handle = routeKankan(context, callback, uri, url, host, path, pathSegments, params);
                break;

            //zhanqi项目
            case "zhanqi-live":
                String host1 = uri.getHost();
                String path1 = uri.getPath();
                String[] pathSegments1 = path1.split("/");
                if (TextUtils.isEmpty(host1)) {
                    handle = false;
                    break;
                }
                handle = routeZhanqi(context, callback, uri, url, host1, path1, pathSegments1, params);
                break;

            default:
                handle = false;
                break;
        }

        return handle;
    }


    /**
     * 处理看看项目的路由跳转的业务逻辑
     */
    private boolean routeKankan(Context context, RouteCallback callback, Uri uri, String url, String host, String path, String[] pathSegments, Bundle params) {
        boolean handle;

        // With no segment, plat is empty. For example, path "" splits to [""].
        String plat = (pathSegments.length > 1 ? pathSegments[1] : "");

        switch (host) {

            case "game":
                if ("live".equals(plat)) {
                    handle = true;
                    ActivityNavigator.openGameLive(context, params);
                } else if ("games".equals(plat)) {
                    handle = true;
                    ActivityNavigator.openForumVideos(context, 4, params);
                } else {
                    // A known host with an unknown plat still returns true without navigating, so
                    // the URI counts as handled. The same holds for acg and korean.
                    handle = true;
                }
                break;

            case "acg":
                if ("animation".equals(plat)) {
                    handle = true;
                    ActivityNavigator.openForumVideos(context, 1, params);
                } else {
                    handle = true;
                }
                break;

            case "korean":
                if ("live".equals(plat)) {
                    handle = true;
                    ActivityNavigator.openLiveKorea(context);
                } else if ("tv".equals(plat)) {
                    handle = true;
                    ActivityNavigator.openForumVideos(context, 2, params);
                } else if ("variety".equals(plat)) {
                    handle = true;
                    ActivityNavigator.openForumVideos(context, 3, params);
                } else {
                    handle = true;
                }
                break;

            case "moreposts":
                handle = true;
                int id = parseIntOr(plat, -1);
                ActivityNavigator.openForumPosts(context, id);
                break;

            default:
                handle = false;
                break;
        }
        return handle;
    }

    /**
     * 处理展祈项目的路由跳转的业务逻辑
     */
    private boolean routeZhanqi(Context context, RouteCallback callback, Uri uri, String url, String host, String path, String[] pathSegments, Bundle params) {

        boolean handle;
        switch (host) {
            case "detail":
                if (pathSegments.length < 3) {
                    handle = false;
                    break;
                }
                int channelId = parseId(pathSegments[1]);
                int videoId = parseId(pathSegments[2]);
                handle = true;

                Bundle args = new Bundle();
                args.putInt("channel_id", channelId);
                args.putInt("room_id", videoId);
                // Returns true at once. The room fetch and the player navigation happen later
                // inside the task.
                TaskExecutor.executeTask(new VideoInfoTask(context, loadingCallback),  args);
                break;

            case "list":
                if (pathSegments.length < 3) {
                    handle = false;
                    break;
                }
                channelId = parseId(pathSegments[1]);
                handle = true;
                // Segment 1 gives the channel number and segment 2 is passed as text. For example,
                // "list/3/hot" gives channel 3 and "hot".
                ActivityNavigator.openGameLiveRooms(context, pathSegments[2], channelId);
                break;

            default:
                handle = false;
                break;
        }

        return handle;
    }

    /**
     * 解析字符串id
     */
    public static int parseId(String string) {
        return parseIntOr(string, 0);
    }

    /**
     * 解析字符串id
     */
    public static int parseIntOr(String number, int defaultValue) {
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, and
        // for values out of int range such as "99999999999". Each of these yields defaultValue.
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
