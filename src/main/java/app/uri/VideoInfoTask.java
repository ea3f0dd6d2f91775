/*
 * Background task that resolves a live room and opens its player, pausing twice so the main thread
 * can run the route callback. It publishes progress 1000 and waits while onProgressUpdate calls
 * callback.onFinish and notifies. It then fetches the room, publishes 1001 and waits while
 * callback.onStart runs. If room info is present, it builds the player extras and opens the play
 * URI through MelsaNo. A false result makes onPostExecute call onStart again.
 */
package app.uri;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.sysato.community.models.ApiLiveRoomResult;

import app.api.VideoUris;
import app.melsano.RouteCallback;
import app.melsano.MelsaNo;
import d.g.b.forum.ChannelApi;

/**
 * ActionGetVideoInfoTask
 */
public class VideoInfoTask extends AsyncTask<Bundle, Integer, Boolean> {
    public static final String TAG = VideoInfoTask.class.getCanonicalName();
    /**
     * Static, so every instance synchronizes and waits on this one monitor.
     */
    private static final Object LOCK = new Object();
    private Context context;
    private RouteCallback callback;
    private Bundle params;

    public VideoInfoTask(Context context, RouteCallback callback) {
        this.context = context;
        this.callback = callback;
    }


    @Override
    protected Boolean doInBackground(Bundle... params) {

        this.params = params[0];

        synchronized (LOCK) {
            // 每次进度回调都等待主线程处理完毕后再继续
            publishProgress(1000);
            try {
                LOCK.wait();
            } catch (InterruptedException e) {
                callback.onStart(context, this.params);
                return null;
            }

            int channelId = this.params.getInt("channel_id");
            int videoId = this.params.getInt("room_id");
            // The fetch runs on this background thread with LOCK held again.
            ApiLiveRoomResult liveRoomResult = ChannelApi.fetchLiveRoom(videoId);

            publishProgress(1001);
            try {
                LOCK.wait();
            } catch (InterruptedException e) {
                return false;
            }

            // The second handshake has already run callback.onStart, so the loading state is
            // cleared on failure as well as on success.
            if (liveRoomResult == null || liveRoomResult.roomInfo == null) {
                return false;
            }
            // The input's int room_id goes out as live_room_id, while room_id here is the string
            // roomId from the result. For example, input room 99 gives live_room_id 99.
            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_PLAY_TYPE", 1);
            bundle.putInt("channel_id", channelId);
            bundle.putString("room_id", liveRoomResult.roomInfo.roomId);
            bundle.putInt("live_room_id", videoId);
            bundle.putString("video_title", liveRoomResult.roomInfo.title);
            bundle.putInt("user_id", liveRoomResult.roomInfo.userId);
            bundle.putString("nick_name", liveRoomResult.roomInfo.nickName);
            MelsaNo.open(context, VideoUris.playVideoUri(liveRoomResult.roomInfo.videoId), bundle);
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (!success) {
            Log.e(TAG, "ActionGetVideoInfoTask VideoInfo = null");
            if (callback != null) {
                callback.onStart(context, this.params);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        switch (values[0]) {
            case 1000:
                synchronized (LOCK) {
                    callback.onFinish(context, params);
                    LOCK.notify();
                }
                break;
            case 1001:
                synchronized (LOCK) {
                    callback.onStart(context, params);
                    LOCK.notify();
                }
                break;
            default:
                break;
        }
    }
}
