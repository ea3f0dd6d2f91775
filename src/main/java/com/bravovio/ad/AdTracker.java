/*
 * Reports ad events to the ad API by POSTing an encoded JSON body. Video-ad events go to a URL
 * built from the ad type and event name, and splash events go to a splashes URL. Both share the
 * body built by buildTrackBody. Separately, third-party tracking URLs are fetched on a background
 * "other" task queue, with a client timestamp placeholder substituted and a User-Agent chosen by
 * host.
 */
package com.bravovio.ad;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.context.SdkConfig;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;
import com.alibaba.fastjson.JSON;
import com.bravovio.util.BodyEncoder;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebLoader;

import java.util.Locale;

public class AdTracker {

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // video track
  ///////////////////////////////////////////////////////////////////////////////////////////////

  public static void sendShow(Context context, String adType, String adId, String position) {
    // A time of -1 makes buildTrackBody leave out the "time" field, as it does for error_track.
    postTrack(context, adType, "show", adId, -1, null, position);
  }

  public static void sendClick(Context context, String adType, String adId, int time,
      String position) {
    postTrack(context, adType, "click", adId, time, null, position);
  }

  public static void sendPause(Context context, String adType, String adId, int time,
      String position) {
    postTrack(context, adType, "pause", adId, time, null, position);
  }

  public static void sendResume(Context context, String adType, String adId, int time,
      String position) {
    postTrack(context, adType, "resume", adId, time, null, position);
  }

  public static void sendCompleted(Context context, String adType, String adId, int time,
      String position) {
    postTrack(context, adType, "completed", adId, time, null, position);
  }

  public static void sendSkipped(Context context, String adType, String adId, int time,
      String position) {
    postTrack(context, adType, "skipped", adId, time, null, position);
  }

  public static void sendClosed(Context context, String adType, String adId, int time,
      String position) {
    postTrack(context, adType, "closed", adId, time, null, position);
  }

  public static void sendErrorTrack(Context context, String adType, String adId, String errorData,
      String position) {
    postTrack(context, adType, "error_track", adId, -1, errorData, position);
  }

  private static void postTrack(Context context, String adType, String eventType, String adId,
      int time, String data, String position) {
    // For adType "x" and event "click" the URL is ".../api/x/video/click". adType is inserted as
    // is, without escaping.
    String url = String.format("http://ads-api.example/api/%s/video/", adType) + eventType;
    HttpRequest req = HttpRequest.create(url)
        .setBody(BodyEncoder.encode(buildTrackBody(context, -1, adId, time, data, position)));
    WebLoader.loadWithFlags(req, null, null, 0, null);
  }

  private static void postSplashTrack(Context context, String eventType, String adId,
      String position) {
    String url = "http://ads-api.example/api/splashes/" + eventType;
    HttpRequest req = HttpRequest.create(url)
        .setBody(BodyEncoder.encode(buildTrackBody(context, -1, adId, -1, null, position)));
    WebLoader.loadWithFlags(req, null, null, 0, null);
  }

  /**
   * Builds JSON by hand. The device object is inserted raw, while adId, data and position are
   * quoted and escaped by fastjson. Every optional field ends with a comma, and the closing
   * timestamp field means there is never a trailing comma. For example, adId "a1" and time 5 give
   * {"device":{...},"ad_id":"a1","time":"5","timestamp":N}.
   */
  public static String buildTrackBody(Context context, int videoId, String adId, int time,
      String data, String position) {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    sb.append("\"device\":");
    sb.append(DeviceInfo.getJson(context));
    sb.append(",");
    // video_id and time are written as quoted strings, not numbers.
    if (videoId >= 0) {
      sb.append("\"video_id\":\"");
      sb.append(videoId);
      sb.append("\",");
    }
    if (adId != null) {
      sb.append("\"ad_id\":");
      sb.append(JSON.toJSONString(adId));
      sb.append(",");
    }
    // A time of zero is left out, just like -1.
    if (time > 0) {
      sb.append("\"time\":\"");
      sb.append(time);
      sb.append("\",");
    }
    // data is kept even when it is empty, but position is dropped when it is null or empty.
    if (data != null) {
      sb.append("\"data\":");
      sb.append(JSON.toJSONString(data));
      sb.append(",");
    }
    if (!TextUtils.isEmpty(position)) {
      sb.append("\"position\":");
      sb.append(JSON.toJSONString(position));
      sb.append(",");
    }
    sb.append("\"timestamp\":");
    // Unix time in seconds, cast to int.
    sb.append((int) (System.currentTimeMillis() / 1000));
    sb.append("}");
    return sb.toString();
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // splash track
  ///////////////////////////////////////////////////////////////////////////////////////////////

  public static void sendClickTrack(Context context, String adId, String position) {
    postSplashTrack(context, "click_track", adId, position);
  }

  public static void sendShowTrack(Context context, String adId, String position) {
    postSplashTrack(context, "show_track", adId, position);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // other
  ///////////////////////////////////////////////////////////////////////////////////////////////

  public static void sendOtherUrl(String url) {
    // Null or empty URLs are dropped without scheduling a task.
    if (TextUtils.isEmpty(url)) {
      return;
    }
    TaskRunner.execute("other", new TrackTask(url));
  }

  public static void sendOtherUrls(String[] urls) {
    if (urls == null || urls.length <= 0) {
      return;
    }
    TaskRunner.execute("other", new TrackTask(urls));
  }

  /**
   * Each instance carries either a single url or an array, depending on which constructor built
   * it. Requests run one after another on the task thread.
   */
  private static class TrackTask extends BackgroundTask {
    private String url;
    private String[] urls;

    public TrackTask(String url) {
      this.url = url;
    }

    public TrackTask(String[] urls) {
      this.urls = urls;
    }

    @Override protected void doInBackground() {
      if (urls != null && urls.length > 0) {
        for (String u : urls) {
          u = replaceTimestamp(u);
          HttpRequest request = new HttpRequest(u);
          // One specific measurement host receives the app-built User-Agent. Every other host gets
          // the platform's default http.agent value.
          if (isImrHost(u)) {
            request.addHeader("User-Agent", buildUserAgent());
          } else {
            request.addHeader("User-Agent", System.getProperty("http.agent"));
          }
          // The response is not examined, so a failed request is not retried.
          HttpConnectUtils.connect(request);
        }
      }
      if (url != null) {
        url = replaceTimestamp(url);
        HttpRequest request = new HttpRequest(url);
        if (isImrHost(url)) {
          request.addHeader("User-Agent", buildUserAgent());
        } else {
          request.addHeader("User-Agent", System.getProperty("http.agent"));
        }
        HttpConnectUtils.connect(request);
      }
    }
  }

  private static String replaceTimestamp(String url) {
    // Every occurrence of the placeholder gets the same millisecond timestamp. The pattern has no
    // regex metacharacters, and the replacement is only digits.
    if (url != null && url.contains("%TS_CLIENT%")) {
      url = url.replaceAll("%TS_CLIENT%", String.valueOf(System.currentTimeMillis()));
    }
    return url;
  }

  private static boolean isImrHost(String url) {
    Uri uri = Uri.parse(url);
    return "secure-gl.imrworldwide.com".equals(uri.getHost());
  }

  private static String buildUserAgent() {
    // Combines a fixed prefix, the SDK app version, "Android", the OS release and the default
    // locale's language code.
    return String.format("QianXun%s(%s;%s;%s)", SdkConfig.appVersion, "Android", Build.VERSION.RELEASE,
        Locale.getDefault().getLanguage());
  }
}
