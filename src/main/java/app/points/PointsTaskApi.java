/*
 * Builds and sends the requests for two points-task endpoints, one to read task info and one to
 * report a task event. Both methods follow the same path: ParamsBuilder packs the arguments into
 * one string, SecurityUtils encodes it together with the current millisecond time, and the encoded
 * text goes out as the "data" query with the same time as "s". WebLoader then parses the response
 * into the given result class and passes it to the caller's ResultListener.
 */
package app.points;

import com.bravovio.point.bean.TasksInfoResult;
import com.bravovio.point.bean.UploadTaskEventResult;
import com.bravovio.util.ParamsBuilder;
import com.bravovio.util.SecurityUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResultListener;
import com.bravovio.web.WebLoader;

class PointsTaskApi {
    public static void requestTasksInfo(int userId,
                                        String requestFrom,
                                        String appId,
                                        ResultListener callback) {
        HttpRequest request = HttpRequest.create("https://points.example/api/tasks/info");
        ParamsBuilder params = ParamsBuilder.create();
        params.putInt("user_id", userId);
        params.putString("request_from", requestFrom);
        params.putString("app_id", appId);
        String jsonParam = params.build();

        // 参数经编码后与时间戳一起提交
        long time = System.currentTimeMillis();
        request.addQuery("data", SecurityUtils.encode(jsonParam, time));
        request.addQuery("s", time);
        WebLoader.loadWithFlags(request, TasksInfoResult.class, callback, 0, null);
    }

    public static void uploadTaskEvent(int userId,
                                       int taskId,
                                       int appId,
                                       ResultListener callback) {
        HttpRequest request = HttpRequest.create("https://points.example/api/tasks/uploadTaskEvent");
        ParamsBuilder params = ParamsBuilder.create();
        params.putInt("user_id", userId);
        params.putInt("task_id", taskId);
        // app_id goes out as an int here, while requestTasksInfo sends it as a string.
        params.putInt("app_id", appId);
        String jsonParam = params.build();

        long time = System.currentTimeMillis();
        request.addQuery("data", SecurityUtils.encode(jsonParam, time));
        request.addQuery("s", time);
        WebLoader.loadWithFlags(request, UploadTaskEventResult.class, callback, 0, null);
    }
}
