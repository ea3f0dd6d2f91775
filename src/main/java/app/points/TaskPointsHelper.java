/*
 * Wraps the PointsTaskApi calls with listeners that read their results. loadTasksInfo turns a
 * TasksInfoResult into exactly one TaskCallback call, either success or failure. uploadAndNotify
 * reports a task event and shows a short toast only when the response has status "success" and
 * asks for one. The toast text is parsed as HTML, and its text views are centered by walking the
 * toast's view tree.
 */
package app.points;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovio.point.bean.TasksInfoResult;
import com.bravovio.point.bean.UploadTaskEventResult;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

public class TaskPointsHelper {

    public static void loadTasksInfo(int userId,
                                     String requestFrom,
                                     String appId,
                                     final TaskCallback callback) {
        PointsTaskApi.requestTasksInfo(userId, requestFrom, appId, new ResultListener() {
            @Override
            public void onResult(ResponseData response) {
                Object data = response.data;
                if (data != null) {
                    TasksInfoResult result = (TasksInfoResult) data;
                    // Only the exact status "success" counts; null data or any other status falls
                    // through to onTasksFailed.
                    if ("success".equals(result.status)) {
                        if (callback != null) {
                            TasksInfoResult.TasksData tasksData = result.data;
                            callback.onTasksLoaded(tasksData.points,
                                    tasksData.signInStatus,
                                    tasksData.tasksWaitCompleted);
                        }
                        // Returning here keeps a success from also reporting a failure below.
                        return;
                    }
                }

                // With a null callback the result is dropped silently.
                if (callback != null) {
                    callback.onTasksFailed();
                }
            }
        });
    }

    /**
     * Recurses through nested groups so every TextView at any depth is centered; leaves that are
     * not TextViews are left unchanged.
     */
    private static void centerTextViews(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0, c = parent.getChildCount(); i < c; i++) {
                centerTextViews(parent.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    private static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, Html.fromHtml(message), Toast.LENGTH_SHORT);
        // If getView() returns null, both instanceof checks fail and nothing is changed.
        centerTextViews(toast.getView());
        toast.show();
    }

    public static void uploadAndNotify(final Context context,
                                       int userId,
                                       int taskId,
                                       int appId) {
        PointsTaskApi.uploadTaskEvent(userId, taskId, appId, new ResultListener() {
            @Override
            public void onResult(ResponseData response) {
                Object data = response.data;
                if (data != null) {
                    UploadTaskEventResult result = (UploadTaskEventResult) data;
                    if ("success".equals(result.status)) {
                        UploadTaskEventResult.UploadTaskEventData eventData = result.data;
                        // A failed upload, a non-success status or showToast false gives no
                        // feedback at all.
                        if (eventData != null && eventData.showToast) {
                            showToast(context, eventData.message);
                        }
                    }
                }
            }
        });
    }
}
