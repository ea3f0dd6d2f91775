/*
 * Reports a chosen channel to the upload URL: it builds a JSON object with a timestamp, device
 * info from DeviceInfo, a type and a flavor, adds the channel id and name, encodes the string with
 * BodyEncoder and posts it as the request body. The send passes no result class or listener, so
 * nothing comes back to the caller.
 */
package d.g.b.forum;

import android.content.Context;

import com.bravovio.ad.DeviceInfo;
import com.bravovio.util.BodyEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebLoader;

import app.api.ApiUrls;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhanqiListApi {
    public static void sendZhanqiList(Context context, int channelId, String channelName) {
        String url = ApiUrls.StationApi.uploadVideosUrl();
        HttpRequest httpRequest = HttpRequest.post(url);
        String json = buildZhanqiListJson(context, channelId, channelName);
        String data = BodyEncoder.encode(json);
        httpRequest.setBody(data);
        WebLoader.loadWithFlags(httpRequest, null, null, 0, null);
    }

    public static String buildZhanqiListJson(Context context, int channelId, String channelName) {
        // If buildBaseParams throws, json stays null and an empty string is returned; if a later
        // put throws, the partly filled object is returned.
        JSONObject json = null;
        try {
            String type = "zhanqi_list";
            json = buildBaseParams(context, type);
            json.put("zhanqi_channel", channelId);
            json.put("zhanqi_channel_name", channelName);
        } catch (JSONException e) {
        }
        if (json != null) {
            return json.toString();
        }else {
            return "";
        }
    }

    private static JSONObject buildBaseParams(Context context, String type) throws JSONException {
        JSONObject json = new JSONObject();
        long timestamp = System.currentTimeMillis();
        json.put("timestamp", timestamp);
        JSONObject devicesInfo = DeviceInfo.buildJson(context);
        json.put("devices_info", devicesInfo);
        json.put("type", type);
        json.put("flavor", "mobile");
        return json;
    }
}
