package com.sysato.comic.logics;

import android.app.Activity;
import android.app.Application;

import app.context.SdkApplication;
import app.points.TaskPointsHelper;

import com.book.fiction.R;
import com.sysato.comic.models.UserSession;

/**
 * Reports user mission completions to TaskPointsHelper.uploadAndNotify. Every method does nothing
 * unless UserSession has an access token. Each call passes the session's user id, a mission code
 * and appId. All codes are fixed literals except the point-read code, which comes from a string
 * resource. Activity variants pass the activity's Application, so the Application and Activity
 * overloads reach the same call.
 */
public class MissionReporter {
    /**
     * Parsed from resources when the class is first used. A non-numeric resource makes
     * Integer.parseInt throw, and the class then fails to initialise.
     */
    public static final int appId = Integer.parseInt(SdkApplication.getInstance().getResources().getString(R.string.app_id));
    /**
     * Unlike the other mission codes, this one can be changed through resources without editing
     * the code.
     */
    private static final int pointReadMissionCode = Integer.parseInt(SdkApplication.getInstance().getResources().getString(R.string.point_read_book_mission_code));

    public static void reportLaunchMission(Activity activity) {
        if (UserSession.hasAccessToken()) {
            // The token check comes first, so signed-out users trigger no upload and never touch
            // getInstance().userId.
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 221, appId);
        }
    }

    /**
     * Package-private, like the sign-in and read reporters, so only classes in this package can
     * call it.
     */
    static void reportShareMission(Activity activity) {
        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 10, appId);
        }
    }

    static void reportSignInMission(Activity activity) {
        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 3, appId);
        }
    }

    static void reportReadMission(Activity activity) {
        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 7, appId);
        }
    }

    /**
     * Takes an Application directly, so it can run before any Activity exists.
     */
    public static void reportStartupMission(Application application) {
        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(application, UserSession.getInstance().userId, 220, appId);
        }
    }

    public static void reportInstallMission(Application application) {
        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(application, UserSession.getInstance().userId, 235, appId);
        }
    }

    public static void reportPointReadMission(Activity activity) {
        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, pointReadMissionCode, appId);
        }
    }

    public static void reportRegisterMission(Activity activity) {

        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 1, appId);
        }
    }

    public static void reportBookmarkMission(Activity activity) {
        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 222, appId);
        }
    }

    public static void reportSubscribeMission(Activity activity) {
        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 9, appId);
        }
    }

    public static void reportCommentMission(Activity activity) {

        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 2, appId);
        }
    }

    public static void reportPurchaseMission(Activity activity) {

        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 23, appId);
        }
    }

    public static void reportDailyMission(Activity activity) {
        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 6, appId);
        }
    }

    public static void reportFollowMission(Activity activity) {
        if (UserSession.hasAccessToken()) {
            TaskPointsHelper.uploadAndNotify(activity.getApplication(), UserSession.getInstance().userId, 5, appId);
        }
    }
}
