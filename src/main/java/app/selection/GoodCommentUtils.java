package app.selection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.book.fiction.R;
import com.sysato.comic.apps.WebViewActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.UserSession;
import app.context.SdkConfig;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.RequestResult;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

public class GoodCommentUtils {
    private static final String TAG = ComicLog.buildTag("GoodCommentUtils");

    private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;
    private static boolean sCanGiveRice = false;
    private static long sLaunchAppDetailTime = -1;

    public static boolean isGiveRiceEnabled() {
        return sCanGiveRice && UserSession.hasAccessToken();
    }

    private static boolean isIntervalElapsed(Context context, long initTime) {
        long now = System.currentTimeMillis();
        long interval = now - initTime;
        long maxInterval;
        if (isFirstDialogShow(context)) {
            maxInterval = ONE_WEEK;
        } else {
            // 15 days
            maxInterval = 15L * 24 * 60 * 60 * 1000;
        }
        ComicLog.logSilent(TAG, "init: current interval = " + interval / 1000 + "s, maxInterval = " + (maxInterval / 1000) + "s");
        return interval > maxInterval;
    }

    private static long getAppInitTime(Context context) {
        return PrefsUtil.getLong(context, "app_init_time", -1L);
    }

    private static boolean readCanGiveRice(Context context) {
        return PrefsUtil.getBoolean(context, "can_give_rice", false);
    }

    private static boolean isFirstDialogShow(Context context) {
        return PrefsUtil.getBoolean(context, "good_comment_dialog_first_show", true);
    }

    private static boolean needCheck(Context context) {
        return PrefsUtil.getBoolean(context, "need_check", true);
    }

    public static void init(Context context) {
        ComicLog.logSilent(TAG, "init: ");
        long initTime = getAppInitTime(context);
        if (initTime == -1) {
            saveAppInitTime(context);
            ComicLog.logSilent(TAG, "init: init app time");
        } else {
            if (TextUtils.isEmpty(SdkConfig.udid)) {
                ComicLog.logSilent(TAG, "init: uid is null");
                return;
            }
            //确认是否第一次
            if (needCheck(context)) {
                ComicLog.logSilent(TAG, "init: firstCommentGiveRice");
                boolean canCheck = isIntervalElapsed(context, initTime);
                if (canCheck) {
                    HttpApi.giveFirstCommentRice(true, new ResultListener() {
                        @Override
                        public void onResult(ResponseData response) {
                            ComicLog.logSilent(TAG, "init onDataLoadFinished: ");
                            if (response != null && response.data != null) {
                                sCanGiveRice = ((RequestResult) response.data).isSuccess();
                                saveNeedCheck(context, false);
                                saveCanGiveRice(context, sCanGiveRice);
                                ComicLog.logSilent(TAG, "init onDataLoadFinished: sCanGiveRice = " + sCanGiveRice);
                            }
                        }
                    });
                }
            } else {
                if (isIntervalElapsed(context, initTime)) {
                    //非首次显示
                    sCanGiveRice = readCanGiveRice(context);
                }
                ComicLog.logSilent(TAG, "init: local sCanGiveRice = " + sCanGiveRice);
            }
        }
    }

    public static void launchAppDetail(Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=com.book.fiction");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            sLaunchAppDetailTime = System.currentTimeMillis();
            ComicLog.logSilent(TAG, "launchAppDetail: success");
        } catch (Exception e) {
            Toast.makeText(context, R.string.good_comment_jump_error, Toast.LENGTH_SHORT).show();
            ComicLog.logSilent(TAG, "launchAppDetail: error");
        }
    }

    public static void onAppDetailReturn(Context context) {
        handleAppDetailReturn(context, null);
    }

    public static void handleAppDetailReturn(Context context, ReturnListener listener) {
        if (sLaunchAppDetailTime > 0 && isGiveRiceEnabled()) {
            ComicLog.logSilent(TAG, "launchAppDetailEnd: ");
            if (System.currentTimeMillis() - sLaunchAppDetailTime > 10 * 1000) {
                ComicLog.logSilent(TAG, "launchAppDetailEnd: success");
                sCanGiveRice = false;
                saveCanGiveRice(context, sCanGiveRice);
            } else {
                ComicLog.logSilent(TAG, "launchAppDetailEnd: failed");
                sCanGiveRice = false;
                saveAppInitTime(context);
            }
        }
        sLaunchAppDetailTime = -1;
    }

    private static void saveAppInitTime(Context context) {
        PrefsUtil.putLong(context, "app_init_time", System.currentTimeMillis());
    }

    private static void saveCanGiveRice(Context context, boolean canGive) {
        PrefsUtil.putBoolean(context, "can_give_rice", canGive);
    }

    private static void saveFirstDialogShow(Context context, boolean show) {
        PrefsUtil.putBoolean(context, "good_comment_dialog_first_show", show);
    }

    private static void saveNeedCheck(Context context, boolean needCheck) {
        PrefsUtil.putBoolean(context, "need_check", needCheck);
    }

    public static void showDialogIfCanGive(Context context) {
        ComicLog.logSilent(TAG, "showDialogIfCanGive: ");
        if (isGiveRiceEnabled()) {
            //显示dialog
            saveFirstDialogShow(context, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.good_comment_message);
            builder.setPositiveButton(R.string.good_comment_jump_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ComicLog.logSilent(TAG, "showDialogIfCanGive launchAppDetail: ");
                    launchAppDetail(context);
                }
            });
            builder.setNegativeButton(R.string.good_comment_refuse_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ComicLog.logSilent(TAG, "showDialogIfCanGive startFeedBack: ");
                    sCanGiveRice = false;
                    saveAppInitTime(context);
                    startFeedback(context);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ComicLog.logSilent(TAG, "showDialogIfCanGive onCancel: ");
                    sCanGiveRice = false;
                    saveAppInitTime(context);
                }
            });
            builder.create().show();
            ComicLog.logSilent(TAG, "showDialogIfCanGive: showed");
        }
    }

    private static void startFeedback(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("web_view_url", "http://feedbacks.comic-host.example/web/feedbacks/index");
        context.startActivity(intent);
        ComicLog.logSilent(TAG, "startFeedBack: ");
    }

    public interface ReturnListener {

    }
}
