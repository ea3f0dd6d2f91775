/*
 * Provides a base activity that shared screens extend for common navigation, dialogs, login and
 * network prompts. Deep-link URLs go through handleUrl into MelsaNo, and its route callback opens
 * a detail page, reader, player or audio book on the UI thread. One reusable progress dialog and
 * tagged dialog fragments share the flags loadingCanceled and pendingDetailId, which let late web
 * responses be ignored after a cancel or a newer request. Third-party sign-in goes through a login
 * request, then a profile request, then sync, and ends in the onLoginSucceeded or onLoginFailed
 * hooks. Broadcast receivers are registered in onCreate and onStart and unregistered in onStop and
 * onDestroy.
 */
package com.sysato.comic.apps;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.book.fiction.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.sysato.comic.activity.AudioBookActivity;
import com.sysato.comic.activity.ReadActivity;
import com.sysato.comic.apps.book.BookReadActivity;
import com.sysato.comic.apps.player.PlayerActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.db.download.DownloadAudioBookInfo;
import com.sysato.comic.layouts.dialog.interest.InterestRepository;
import com.sysato.comic.layouts.dialog.BottomSheetMenuDialog;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.dialog.CustomViewDialogFragment;
import com.sysato.comic.layouts.dialog.IconDialogView;
import com.sysato.comic.layouts.dialog.LoadingDialog;
import com.sysato.comic.layouts.dialog.SensitiveContentView;
import com.sysato.comic.layouts.dialog.ViewDialogFragment;
import com.sysato.comic.layouts.push.PushMessageFrameLayout;
import com.sysato.comic.logics.CloudHistorySync;
import com.sysato.comic.logics.EventSender;
import com.sysato.comic.logics.FavoriteSyncManager;
import com.sysato.comic.logics.HistoryDao;
import com.sysato.comic.logics.MissionReporter;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.WindowHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.logics.push.PushClickListener;
import com.sysato.comic.logics.push.PushCloseListener;
import com.sysato.comic.logics.push.PushMessageManager;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.DownloadBookInfo;
import com.sysato.comic.models.DownloadEpisodeInfo;
import com.sysato.comic.models.HistoryOrder;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult;
import com.bravovio.util.PrefsUtil;
import com.bravovio.util.SecurityUtils;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.config.AppConfig;
import app.config.ErrorCodes;
import app.config.PermissionConfig;
import app.download.DownloadHelper;
import analytics.LogDispatcher;
import app.pay.google.PayGoogleLauncher;
import app.selection.ClickThrottle;
import app.selection.PendingRequestQueue;
import app.selection.ReceiverUtils;
import app.util.log.Logger;
import app.context.SdkConfig;
import app.hamipass.core.HamiPassManager;
import lib.sdk.init.SdkInitializer;
import app.melsano.RouteCallback;
import app.melsano.MelsaNo;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;
import app.share.thirdparty.ShareContent2;
import app.share.thirdparty.ThirdPartyCallback;
import app.share.thirdparty.ThirdPartyManager;
import app.share.thirdparty.UserInfo;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses customize behaviour through the empty hooks (onWebResponse, onLoginSucceeded,
 * onLoginFailed, onMenuItemSelected and the two network-preference hooks) and by overriding
 * createDialogView, createDialogByType and handleHandlerMessage to add their own tags, types and
 * message codes.
 */
public class ComicBaseActivity extends AppCompatActivity {
    private static final String TAG;
    /**
     * Static, so it is shared by every instance. The respond receiver sets it before routing a
     * pushed URL, and once it is true later respond broadcasts are ignored until
     * setPushUrlHandled(false) resets it.
     */
    private static boolean sPushMsgClicked;
    /**
     * showDialogById resets this to false, and canceling the progress dialog sets it to true. The
     * response listeners check it so that answers arriving after the user canceled the spinner do
     * not navigate or complete a login.
     */
    protected boolean loadingCanceled;
    private BottomSheetMenuDialog bottomMenuDialog;
    /**
     * Static pointer to the activity most recently resumed. onResume sets it and clearInstance
     * nulls it.
     */
    private static ComicBaseActivity currentInstance;
    /**
     * The guide fields describe the full-screen image overlay that showDialogWithFlag adds and
     * guideClickListener steps through. guideTag is also the preference key that is written false
     * when the last image is dismissed.
     */
    private String guideTag;
    private int[] guideImages;
    private ImageView guideImageView;
    private boolean guideDismissAfter;
    /**
     * Each table below holds rows of three ints: a number, a drawable resource and a string
     * resource. showMenuDialog passes them to the bottom sheet menu.
     */
    private static final int[] READ_GUIDE_IMAGES;
    private static final int[] PERSON_GUIDE_IMAGES;
    private static final int[][] DETAIL_SHARE_ITEMS;
    private static final int[][] DETAIL_ACTION_ITEMS;
    private static final int[][] FOOTER_SHARE_ITEMS;
    private static final int[][] READ_MENU_ITEMS;
    /**
     * A single LoadingDialog shared by every progress dialog type. createProgressDialog reuses it
     * until a cancel or a successful dismiss nulls the field.
     */
    private Dialog progressDialog;
    protected boolean dialogShowing;
    /**
     * The caller's cancel listener, which dialogCancelListener forwards to. It is one-shot: it is
     * cleared after the first cancel of the progress dialog.
     */
    private DialogInterface.OnCancelListener externalCancelListener;
    protected EventBus eventBus;
    private Toast toast;
    /**
     * The id of the detail request the screen is waiting for; -1 means none. taskCallback drops
     * any detail response whose id differs, and a cancel resets it to -1.
     */
    protected int pendingDetailId = -1;
    /**
     * While true, the download-error broadcast shows no mobile-download dialog.
     */
    protected boolean downloadDialogShown = false;
    /**
     * Stays null until initPushMessageView binds the layout. The push calls that take it receive
     * null before that.
     */
    protected PushMessageFrameLayout pushMessageView;
    /**
     * Holds the activity only weakly (see ActivityHandler). onDestroy removes its pending
     * messages.
     */
    public Handler handler;
    public BroadcastReceiver respondReceiver;
    private BroadcastReceiver networkReceiver;
    protected ResultListener taskCallback;
    private DialogInterface.OnCancelListener dialogCancelListener;
    private RouteCallback intentCallback;
    /**
     * Set when the fast login dialog view is built, from the bundle key login_request_code or -1
     * without one. It is handed unchanged to onLoginSucceeded and onLoginFailed so the subclass
     * can tell which action asked for login.
     */
    private int loginRequestCode;
    /**
     * Request code for LoginActivity. onActivityResult matches it to route the result to the login
     * hooks instead of to super.
     */
    private int loginActivityRequestCode;
    private ThirdPartyCallback thirdPartySignInCallback;
    private ResultListener loginCallback;
    private OnClickListener pointTaskClickListener;
    private OnClickListener noNetworkCancelListener;
    private OnClickListener noNetworkConfirmListener;
    private OnClickListener downloadMobileConfirmListener;
    private OnClickListener downloadMobileCancelListener;
    private OnClickListener usingMobileConfirmListener;
    private OnClickListener usingMobileCancelListener;
    private OnClickListener permissionSettingsListener;
    private OnClickListener permissionCancelListener;
    protected PushClickListener pushItemCallback;
    private PushCloseListener pushItemListener;
    private OnClickListener guideClickListener;
    private BottomSheetMenuDialog.OnMenuItemClickListener menuItemListener;

    /**
     * Builds the handler and every listener when the object is constructed, before onCreate, so
     * the receivers and callbacks are ready when lifecycle methods register them. The anonymous
     * classes reach the activity through ComicBaseActivity.this.
     */
    public ComicBaseActivity() {

        handler = new ComicBaseActivity.ActivityHandler(this);
        respondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the respond action is handled, and only while no pushed URL has been routed
                // yet.
                if ("com.book.fiction.intent_respond_action_receiver".equals(intent.getAction()) && !sPushMsgClicked) {
                    String url = intent.getStringExtra("push_message_url");
                    // The flag is set before handleUrl runs, so a second broadcast arriving during
                    // routing is already blocked.
                    sPushMsgClicked = true;
                    ComicBaseActivity.this.handleUrl(url);
                }

            }
        };
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action_notify_network_change".equals(action)) {
                    // ComicApps.networkChanged is shared with onResume. Once one network dialog
                    // has been shown it stays true, and neither this receiver nor onResume shows
                    // another while it is set.
                    if (ComicApps.networkChanged) {
                        return;
                    }

                    if (!SdkConfig.networkConnected) {
                        ComicApps.networkChanged = true;
                        ComicBaseActivity.this.showDialog("no_network_dialog_tag");
                    } else {
                        // Shows the using-mobile prompt when a connection exists,
                        // SdkConfig.mobileConnected is false and the mobile-notify preference is
                        // on.
                        if (SdkConfig.networkConnected && !SdkConfig.mobileConnected && PrefsHelper.isUseMobileNotify(ComicBaseActivity.this.getApplicationContext())) {
                            ComicApps.networkChanged = true;
                            ComicBaseActivity.this.showDialog("using_mobile_dialog_tag");
                        }

                        // On a connected network, requests queued while offline are retried, but
                        // only when loadPendingRequests reports that there are any.
                        if (PendingRequestQueue.loadPendingRequests()) {
                            PendingRequestQueue.retryPending();
                        }
                    }
                } else if ("intent_action_download_error".equals(action)) {
                    boolean allowDown3G = PrefsHelper.canDownloadBy3g(ComicBaseActivity.this);
                    boolean downNotify = PrefsHelper.isDownloadNotify(ComicBaseActivity.this);
                    // Download errors prompt only when mobile downloads are turned off, the
                    // download-notify preference is on and downloadDialogShown is still false.
                    if (!allowDown3G && downNotify && !ComicBaseActivity.this.downloadDialogShown) {
                        ComicBaseActivity.this.showDialog("download_notify_mobile_dialog_tag");
                    }
                }

            }
        };
        // Handles the three detail request codes and then passes every response, including these,
        // to onWebResponse. For each detail code the spinner is dismissed first, then navigation
        // happens only when data is present, loading was not canceled and the response id equals
        // pendingDetailId. For example, with pendingDetailId 42 a response carrying detail_id 42
        // opens its detail, while one carrying 17 is dropped.
        taskCallback = new ResultListener() {
            @Override
            public void onResult(ResponseData response) {
                int detailId;
                if (ErrorCodes.comicDetailRequest == response.code) {
                    ComicBaseActivity.this.dismissProgressDialog();
                    if (response.data != null && !ComicBaseActivity.this.loadingCanceled) {
                        detailId = response.extras.getInt("detail_id", -1);
                        if (detailId != -1 && detailId == ComicBaseActivity.this.pendingDetailId) {
                            ComicDetailResult getComicDetailData = (ComicDetailResult) response.data;
                            if (getComicDetailData.isSuccess()) {
                                ComicDetailResult.ComicDetail comicDetail = getComicDetailData.detail;
                                if (comicDetail != null) {
                                    // Comic and episode responses both open the detail page by the
                                    // returned comicId, not by the requested id.
                                    ComicBaseActivity.this.openDetail(comicDetail.comicId);
                                }
                            }
                        }
                    }
                } else if (ErrorCodes.episodeDetailRequest == response.code) {
                    ComicBaseActivity.this.dismissProgressDialog();
                    if (response.data != null && !ComicBaseActivity.this.loadingCanceled) {
                        detailId = response.extras.getInt("detail_id", -1);
                        if (detailId != -1 && detailId == ComicBaseActivity.this.pendingDetailId) {
                            ComicDetailResult getComicDetailData = (ComicDetailResult) response.data;
                            if (getComicDetailData.isSuccess()) {
                                ComicDetailResult.ComicDetail comicDetail = getComicDetailData.detail;
                                if (comicDetail != null) {
                                    ComicBaseActivity.this.openDetail(comicDetail.comicId);
                                }
                            }
                        }
                    }
                } else if (ErrorCodes.bookDetailRequest == response.code) {
                    ComicBaseActivity.this.dismissProgressDialog();
                    if (response.data != null && !ComicBaseActivity.this.loadingCanceled) {
                        // Book responses use their own extra keys. A missing episode or position
                        // defaults to 0, and the reader is opened with the requested detailId.
                        detailId = response.extras.getInt("book_detail_id", -1);
                        int episodeId = response.extras.getInt("book_episode_id", 0);
                        int position = response.extras.getInt("book_last_position", 0);
                        if (detailId != -1 && detailId == ComicBaseActivity.this.pendingDetailId) {
                            ComicDetailResult getComicDetailData = (ComicDetailResult) response.data;
                            if (getComicDetailData.isSuccess() && getComicDetailData.detail != null) {
                                ComicBaseActivity.this.openBookReadWithPosition(detailId, episodeId, position, false);
                            }
                        }
                    }
                }

                ComicBaseActivity.this.onWebResponse(response);
            }
        };
        // Acts only when the canceled dialog is the current progress dialog, so a cancel on any
        // other dialog is ignored. Nulling progressDialog makes the next createProgressDialog
        // build a fresh LoadingDialog.
        dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (ComicBaseActivity.this.progressDialog == dialog) {
                    ComicBaseActivity.this.dialogShowing = false;
                    ComicBaseActivity.this.progressDialog = null;
                    ComicBaseActivity.this.loadingCanceled = true;
                    if (ComicBaseActivity.this.externalCancelListener != null) {
                        ComicBaseActivity.this.externalCancelListener.onCancel(dialog);
                    }

                    // The external listener and the pending id are reset here so that one cancel
                    // is not replayed on a later spinner, and a response arriving afterwards no
                    // longer matches pendingDetailId.
                    ComicBaseActivity.this.externalCancelListener = null;
                    ComicBaseActivity.this.pendingDetailId = -1;
                }

            }
        };
        // Callbacks from MelsaNo.openWithCallback. Both methods post to the UI thread because they
        // touch dialogs and start activities.
        intentCallback = new RouteCallback() {
            @Override
            public void onStart(final Context context, final Bundle extras) {
                ComicBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ComicBaseActivity.this.dismissProgressDialog();
                        if (extras != null) {
                            int type = extras.getInt("subscribe_type", -1);
                            int id = extras.getInt("detail_id", -1);
                            boolean read = extras.getBoolean("read_flag", false);
                            int episode = extras.getInt("episode_id", -1);
                            int cartoonStatus = extras.getInt("cartoon_status", 0);
                            Logger.debug("type = " + type + " | id = " + id + " | read = " + read + " | episode = " + episode + " | cartoonStatus = " + cartoonStatus);
                            // A cartoon_status of -1 shows the unavailable-title dialog and takes
                            // priority over the read flag.
                            if (cartoonStatus == -1) {
                                ComicBaseActivity.this.showDialog("CARTOON_UNDERCARRIAGE_DIALOG_TAG");
                            } else if (read) {
                                // With the read flag set, type picks the opener: 1 comic reader
                                // (resuming a stored page), 2 video player, 3 book reader, 4 audio
                                // book. Any other type opens nothing.
                                switch(type) {
                                case 1:
                                    ComicBaseActivity.this.openReadEpisode(id, episode, false);
                                    break;
                                case 2:
                                    // The episode id is passed as both the video episode and the
                                    // history episode, with -1 as the history detail id.
                                    ComicBaseActivity.this.openPlayer(id, episode, -1, episode);
                                    break;
                                case 3:
                                    ComicBaseActivity.this.openBookRead(id, episode);
                                    break;
                                case 4:
                                    ComicBaseActivity.this.openAudioBook(id, episode);
                                }
                            } else if (type == 2) {
                                PlayerActivity.start(ComicBaseActivity.this, id);
                            } else {
                                ComicBaseActivity.this.openDetail(id);
                            }
                        }

                    }
                });
            }

            @Override
            public void onFinish(Context context, Bundle extras) {
                ComicBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ComicBaseActivity.this.isFinishing()) {
                            // Type 1000 maps to a non-cancelable progress dialog in
                            // createDialogByType. It is skipped when the activity is finishing, so
                            // the spinner does not attach to a dying window.
                            ComicBaseActivity.this.showDialogById(1000);
                        }

                    }
                });
            }
        };
        loginRequestCode = -1;
        loginActivityRequestCode = 20020;
        thirdPartySignInCallback = new ThirdPartyCallback() {
            @Override
            public void onSuccess(int type, Object object) {
                if (!ComicBaseActivity.this.isFinishing()) {
                    // A progress dialog is shown while the server login runs, and loginCallback
                    // dismisses it.
                    ComicBaseActivity.this.showDialogById(1003);
                    UserInfo userInfo = (UserInfo)object;
                    // Type 4 goes to loginWithGoogle and any other type to loginWithFacebook. Both
                    // report to loginCallback, which continues the chain.
                    if (type == 4) {
                        PassportApi.loginWithGoogle(userInfo.uid, userInfo.name, userInfo.profileUrl, userInfo.token, userInfo.token, ComicBaseActivity.this.loginCallback);
                    } else {
                        PassportApi.loginWithFacebook(userInfo.uid, userInfo.name, userInfo.profileUrl, userInfo.token, userInfo.expireAt, ComicBaseActivity.this.loginCallback);
                    }

                }
            }

            @Override
            public void onError(int type, int errorCode, String message) {
                // Falls back to a generic sign-in error string when the SDK supplies no message.
                String msg = TextUtils.isEmpty(message) ? ComicBaseActivity.this.getString(R.string.third_party_sign_in_error) : message;
                Toast.makeText(ComicBaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        };
        // Two-step login chain sharing one listener. A successful loginRequest stores the access
        // token and issues fetchUserProfile with this same listener, and the userProfileRequest
        // response then finishes the login. The progress dialog stays up between the two steps and
        // is dismissed on failure or when the profile response arrives.
        loginCallback = new ResultListener() {
            @Override
            public void onResult(ResponseData response) {
                if (ErrorCodes.loginRequest == response.code) {
                    if (response.data != null && !ComicBaseActivity.this.loadingCanceled) {
                        LoginResult getLoginData = (LoginResult) response.data;
                        LoginResult.LoginUserData getLoginUserData = getLoginData.userData;
                        String type = response.extras.getString("type");
                        if (getLoginData.isSuccess() && getLoginUserData != null) {
                            // The token is stored before the profile request and the push-token
                            // registration are issued.
                            UserSession.getInstance().setAccessToken(ComicBaseActivity.this, getLoginData.access_token);
                            HttpApi.fetchUserProfile(PrefsHelper.getNewUserFlag(ComicBaseActivity.this), type, ComicBaseActivity.this.loginCallback);
                            HttpApi.registerPushToken();
                        } else {
                            ComicBaseActivity.this.dismissProgressDialog();
                            ComicBaseActivity.this.showToastText(ComicBaseActivity.this, getLoginData.message);
                            ComicBaseActivity.this.onLoginFailed(ComicBaseActivity.this.loginRequestCode);
                        }
                    } else {
                        ComicBaseActivity.this.dismissProgressDialog();
                        ComicBaseActivity.this.showToast(ComicBaseActivity.this, R.string.login_fail_text);
                        ComicBaseActivity.this.onLoginFailed(ComicBaseActivity.this.loginRequestCode);
                    }
                } else if (ErrorCodes.userProfileRequest == response.code) {
                    ComicBaseActivity.this.dismissProgressDialog();
                    // A null response or a spinner canceled during the profile step counts as a
                    // failed login.
                    if (response.data == null || ComicBaseActivity.this.loadingCanceled) {
                        ComicBaseActivity.this.onLoginFailed(ComicBaseActivity.this.loginRequestCode);
                        return;
                    }

                    UserProfileResult getUserProfileData = (UserProfileResult) response.data;
                    UserProfileResult.UserProfileData profileData = getUserProfileData.data;
                    String type = response.extras.getString("type");
                    if (getUserProfileData.isSuccess() && profileData != null) {
                        // On a successful profile the session access token is cleared and the
                        // profile is persisted through updateUserProfile before the syncs start.
                        UserSession.getInstance().clearAccessToken(ComicBaseActivity.this);
                        PrefsHelper.updateUserProfile(ComicBaseActivity.this, profileData);
                        PassportApi.syncAccount(ComicBaseActivity.this.getApplicationContext());
                        FavoriteSyncManager.startSyncWithCallback(new FavoriteSyncManager.SyncCallback() {
                            @Override
                            public void onResult(int unsyncFavoriteCount, int pendingSyncCount, int pendingAddCount, int pendingRemoveCount) {
                                // Each sync announces completion with a local broadcast, so other
                                // screens can refresh favorites and history when they receive
                                // those actions.
                                LocalBroadcastManager.getInstance(ComicBaseActivity.this).sendBroadcast(new Intent("broadcast_action_login_favorite_sync_finish"));
                            }
                        });
                        CloudHistorySync.requestSyncWithListener(new CloudHistorySync.SyncListener() {
                            @Override
                            public void onSyncFinished() {
                                LocalBroadcastManager.getInstance(ComicBaseActivity.this).sendBroadcast(new Intent("broadcast_action_login_history_sync_finish"));
                            }
                        });
                        ComicBaseActivity.this.showToast(ComicBaseActivity.this, R.string.login_success_text);
                        PushMessageManager.clearPushMessages(ComicBaseActivity.this);
                        // The new-user flag moves from stateNormal to stateActive only when it
                        // currently reads stateNormal. Other values are left untouched.
                        if (PrefsHelper.getNewUserFlag(ComicBaseActivity.this) == AppConfig.stateNormal) {
                            PrefsHelper.setNewUserFlag(ComicBaseActivity.this, AppConfig.stateActive);
                        }

                        // The login analytics event needs the type extra and is skipped when that
                        // extra is empty.
                        if (!TextUtils.isEmpty(type)) {
                            LogDispatcher.reportLogin(ComicBaseActivity.this, type, profileData.userId);
                        }

                        HamiPassManager.bindSubscriber();
                        InterestRepository.Companion.uploadCachedInterests();
                        // The fast login dialog is removed before the success hook runs, so a
                        // subclass reacting to success does not find it still open.
                        ComicBaseActivity.this.dismissDialog("fast_login_dialog_tag");
                        ComicBaseActivity.this.onLoginSucceeded(ComicBaseActivity.this.loginRequestCode);
                    } else if ("error".equals(getUserProfileData.status)) {
                        if (-1001 == getUserProfileData.errorCode) {
                            PrefsHelper.clearUserData(ComicBaseActivity.this.getApplicationContext());
                            ComicBaseActivity.this.showToastText(ComicBaseActivity.this, getUserProfileData.message);
                        }

                        ComicBaseActivity.this.onLoginFailed(ComicBaseActivity.this.loginRequestCode);
                    } else {
                        ComicBaseActivity.this.showToastText(ComicBaseActivity.this, getUserProfileData.message);
                        ComicBaseActivity.this.onLoginFailed(ComicBaseActivity.this.loginRequestCode);
                    }
                }

            }
        };
        // Tapping the point-task tip image closes it and turns the tip preference off, so
        // checkPointTask goes straight to the task on later calls.
        pointTaskClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ComicBaseActivity.this.dismissDialog("point_task_tips_dialog_tag");
                PrefsHelper.setPointTaskTips(ComicBaseActivity.this.getApplicationContext(), false);
                ComicBaseActivity.this.showPointTask();
            }
        };
        noNetworkCancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ComicBaseActivity.this.dismissDialog("no_network_dialog_tag");
            }
        };
        noNetworkConfirmListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ComicBaseActivity.this.dismissDialog("no_network_dialog_tag");
                // Opens the system wireless settings. Request code 0 is not the login code, so its
                // result goes to super in onActivityResult.
                Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                ComicBaseActivity.this.startActivityForResult(intent, 0);
            }
        };
        downloadMobileConfirmListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming switches off both the download-notify and the mobile-download
                // preferences, then calls onDownloadOnlyWifiChanged so the screen can react.
                ComicBaseActivity.this.dismissDialog("download_notify_mobile_dialog_tag");
                PrefsHelper.setDownloadNotify(ComicBaseActivity.this, false);
                PrefsHelper.setCanDownloadBy3g(ComicBaseActivity.this.getApplicationContext(), false);
                ComicBaseActivity.this.onDownloadOnlyWifiChanged();
            }
        };
        downloadMobileCancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ComicBaseActivity.this.dismissDialog("download_notify_mobile_dialog_tag");
            }
        };
        usingMobileConfirmListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm only closes the prompt. Cancel, below, turns the mobile-network warnings
                // off and calls onUsingMobileNetworkChanged.
                ComicBaseActivity.this.dismissDialog("using_mobile_dialog_tag");
            }
        };
        usingMobileCancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ComicBaseActivity.this.dismissDialog("using_mobile_dialog_tag");
                PrefsHelper.setUseMobileNotify(ComicBaseActivity.this, false);
                PrefsHelper.setIsMobileWarn(ComicBaseActivity.this.getApplicationContext(), false);
                ComicBaseActivity.this.onUsingMobileNetworkChanged();
            }
        };
        permissionSettingsListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all three permission dialogs, so it dismisses every tag.
                // dismissDialog does nothing for a tag that is not showing.
                ComicBaseActivity.this.dismissDialog("permission_write_dont_ask_dialog_tag");
                ComicBaseActivity.this.dismissDialog("permission_camera_dont_ask_dialog_tag");
                ComicBaseActivity.this.dismissDialog("permission_location_dont_ask_dialog_tag");
                Intent intent = new Intent("android.settings.SETTINGS");
                ComicBaseActivity.this.startActivityForResult(intent, 0);
            }
        };
        permissionCancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ComicBaseActivity.this.dismissDialog("permission_write_dont_ask_dialog_tag");
                ComicBaseActivity.this.dismissDialog("permission_camera_dont_ask_dialog_tag");
                ComicBaseActivity.this.dismissDialog("permission_location_dont_ask_dialog_tag");
            }
        };
        pushItemCallback = new PushClickListener() {
            @Override
            public void onClick(PushMessagesDataResult.PushMessageItem message) {
                // The clicked message is removed before its URL is routed. The click event is sent
                // even when the URL is empty.
                PushMessageManager.dismissPushMessage(ComicBaseActivity.this, ComicBaseActivity.this.pushMessageView, message.id);
                if (!TextUtils.isEmpty(message.clickUrl)) {
                    ComicBaseActivity.this.handleUrl(message.clickUrl);
                }

                EventSender.sendEvent17Type1(ComicBaseActivity.this, message.clickUrl);
            }
        };
        pushItemListener = new PushCloseListener() {
            @Override
            public void onClose(PushMessagesDataResult.PushMessageItem message) {
                // After the closed message is removed, showPushMessages is asked for the messages
                // of the current page type, so another one can take its place.
                PushMessageManager.dismissPushMessage(ComicBaseActivity.this, ComicBaseActivity.this.pushMessageView, message.id);
                String pageType = ComicBaseActivity.this.getPageType();
                PushMessageManager.showPushMessages(ComicBaseActivity.this, pageType, ComicBaseActivity.this.pushMessageView);
                EventSender.sendEvent17Type2(ComicBaseActivity.this);
            }
        };
        // The overlay's tag holds the index of the image currently shown. With three guide images,
        // taps move the index from 0 to 1 to 2, and a tap at index 2 removes the overlay and
        // writes false to the preference named by guideTag, so showDialogWithFlag skips this guide
        // from then on.
        guideClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                if (object != null && ComicBaseActivity.this.guideImages != null) {
                    int index = (Integer)object;
                    if (index == ComicBaseActivity.this.guideImages.length - 1) {
                        FrameLayout rootLayout = (FrameLayout)ComicBaseActivity.this.getWindow().getDecorView();
                        rootLayout.removeView(ComicBaseActivity.this.guideImageView);
                        ComicBaseActivity.this.guideImages = null;
                        PrefsHelper.setBooleanPref(ComicBaseActivity.this, ComicBaseActivity.this.guideTag, false);
                        if (ComicBaseActivity.this.guideDismissAfter) {
                            // When requested, message 10000 is posted to the handler. The base
                            // handleHandlerMessage has no case for it, so only a subclass override
                            // acts on it.
                            ComicBaseActivity.this.handler.sendEmptyMessage(10000);
                        }
                    } else {
                        ++index;
                        ComicBaseActivity.this.guideImageView.setImageResource(ComicBaseActivity.this.guideImages[index]);
                        ComicBaseActivity.this.guideImageView.setTag(index);
                    }

                }
            }
        };
        menuItemListener = new BottomSheetMenuDialog.OnMenuItemClickListener() {
            @Override
            public void onItemClick(int itemId) {
                ComicBaseActivity.this.onMenuItemSelected(itemId);
            }
        };
    }

    /**
     * Passing false lets the respond receiver route the next pushed URL.
     */
    public static void setPushUrlHandled(boolean handled) {
        sPushMsgClicked = handled;
    }

    /**
     * Removes any fragment already under the tag and adds the new one in the same transaction, so
     * one dialog per tag is shown. The transaction is committed only when a new fragment exists.
     * commitAllowingStateLoss avoids an IllegalStateException if this runs after the state is
     * saved.
     */
    private void showDialogFragment(String tag, Fragment fragment) {
        if (!this.isFinishing()) {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment old = fm.findFragmentByTag(tag);
            if (old != null) {
                transaction.remove(old);
            }

            if (fragment != null) {
                transaction.add(fragment, tag);
                transaction.commitAllowingStateLoss();
            }

        }
    }

    private void showPointTask() {
        // Logged-in users go to the task page and an analytics event is sent. Others get the fast
        // login dialog.
        if (PrefsHelper.isLoggedIn(this)) {
            PrefsHelper.openWebPage(this);
            EventSender.sendEvent13(this.getApplicationContext(), -1);
        } else {
            this.showFastLoginDialog();
        }

    }

    private void handleActionUri(Uri uri) {
        ComicLog.logSilent(TAG, "doActionUrl: uri = " + uri.toString());
        MelsaNo.openWithCallback(this, this.intentCallback, uri);
    }

    public static ComicBaseActivity getCurrentInstance() {
        return currentInstance;
    }

    public static boolean isPushUrlHandled() {
        return sPushMsgClicked;
    }

    /**
     * Parses the stored subscription JSON. When the purchase time is non-empty, it is parsed as a
     * long and used as the key when ciphering both the original JSON and the signature. Malformed
     * JSON or a missing signature is caught, and the order is returned with only the fields set so
     * far. A non-numeric purchase time raises NumberFormatException, which this catch does not
     * handle.
     */
    private HistoryOrder parseHistoryOrder(String records) {
        HistoryOrder order = new HistoryOrder();

        try {
            JSONObject object = new JSONObject(records);
            order.purchaseTime = object.optString("subscription_purchaseTime");
            String originalJson = object.optString("subscription_originaljson");
            if (!TextUtils.isEmpty(order.purchaseTime)) {
                long time = Long.parseLong(order.purchaseTime);
                order.encryptedReceipt = SecurityUtils.cipher(originalJson, time);
                order.encryptedSignature = SecurityUtils.cipher(object.getString("subscription_signature"), time);
            }
        } catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
        }

        return order;
    }

    private void saveHistoryOrder(Context context, HistoryOrder order) {
        // The upload runs on TaskRunner off the UI thread. The task clears the stored record once
        // the server answers.
        TaskRunner.execute(new ComicBaseActivity.HistoryOrderSyncTask(context, order));
    }

    /**
     * Wraps a view in a ViewDialogFragment and styles it by view type. Confirm views are full
     * width, icon views ignore outside taps, and sensitive-content views cannot be dismissed by an
     * outside tap or by back. A null view yields null, which showDialogFragment treats as nothing
     * to add.
     */
    private Fragment createDialogFragment(View contentView) {
        if (contentView != null) {
            ViewDialogFragment dialog = ViewDialogFragment.newInstance();
            dialog.setContentView(contentView);
            if (contentView instanceof ConfirmMessageView) {
                dialog.setFullWidth(true);
            } else if (contentView instanceof IconDialogView) {
                dialog.setCanceledOnTouchOutside(false);
            } else if (contentView instanceof SensitiveContentView) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }

            return dialog;
        } else {
            return null;
        }
    }

    private Fragment createSimpleDialogFragment(View contentView) {
        if (contentView != null) {
            CustomViewDialogFragment dialog = CustomViewDialogFragment.newInstance();
            dialog.setCustomView(contentView);
            return dialog;
        } else {
            return null;
        }
    }

    /**
     * Uses a private EventBus instance created for this activity rather than the default bus. The
     * isRegistered check makes repeated calls harmless.
     */
    protected void registerEventBus() {
        if (this.eventBus == null) {
            this.eventBus = new EventBus();
        }

        if (!this.eventBus.isRegistered(this)) {
            this.eventBus.register(this);
        }

    }

    protected void initPushMessageView() {
        // Needs a view with id push_message_view in the current layout. Until this runs,
        // pushMessageView stays null.
        this.pushMessageView = PushMessageManager.bindPushLayout(this, R.id.push_message_view, this.pushItemCallback, this.pushItemListener);
    }

    protected void openFeedback() {
        // Opens the feedback page through the same URL routing as deep links.
        handleUrl("http://feedback.example/web/feedbacks/detail");
    }

    /**
     * Set this before calling showDialogById. createDialogByType passes the current field back
     * into createProgressDialog, so the listener survives into the new spinner.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.externalCancelListener = listener;
    }

    /**
     * color is a color resource id. On API levels below 21 nothing is tinted. The action bar check
     * avoids a null dereference on screens without a support action bar.
     */
    protected void tintBackIcon(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Drawable backIcon = ContextCompat.getDrawable(this, com.book.fiction.R.drawable.abc_ic_ab_back_material);
            if (backIcon != null) {
                backIcon.setColorFilter(ContextCompat.getColor(this, color), PorterDuff.Mode.SRC_ATOP);
                if (this.getSupportActionBar() != null) {
                    this.getSupportActionBar().setHomeAsUpIndicator(backIcon);
                }

            }
        }
    }

    /**
     * Sharing requires login; otherwise the fast login dialog opens. On a successful share the
     * server is told about it and one mission report is made according to whether the detail is a
     * comic, video, book or audio book. Share errors are ignored.
     */
    protected void openPurchasedEpisode(final ComicDetailResult.ComicDetail detail, ShareContent2 shareContent) {
        if (!PrefsHelper.isLoggedIn(this)) {
            this.showFastLoginDialog();
        } else {
            ThirdPartyManager.share(1, this, shareContent, new ThirdPartyCallback() {
                @Override
                public void onSuccess(int type, Object object) {
                    HttpApi.postCartoonShare(detail.comicId, ComicBaseActivity.this.taskCallback);
                    if (PrefsHelper.isComic(detail)) {
                        MissionReporter.reportCommentMission(ComicBaseActivity.this);
                    } else if (PrefsHelper.isVideo(detail)) {
                        MissionReporter.reportDailyMission(ComicBaseActivity.this);
                    } else if (PrefsHelper.isBook(detail)) {
                        MissionReporter.reportSubscribeMission(ComicBaseActivity.this);
                    } else if (PrefsHelper.isAudioBook(detail)) {
                        MissionReporter.reportBookmarkMission(ComicBaseActivity.this);
                    }

                }

                @Override
                public void onError(int type, int errorCode, String message) {
                }
            });
        }
    }

    protected void shareText(String title, String content) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("android.intent.action.SEND");
        // Title and content are sent as one plain-text body separated by a newline.
        sendIntent.putExtra("android.intent.extra.TEXT", title + "\n" + content);
        sendIntent.setType("text/plain");
        this.startActivity(Intent.createChooser(sendIntent, this.getResources().getText(R.string.share_to)));
    }

    public void showDialog(String dialogTag) {
        // Unknown tags produce a null fragment, so nothing is shown for them.
        Fragment fragment = this.createDialogFragmentByTag(dialogTag);
        this.showDialogFragment(dialogTag, fragment);
    }

    protected void showDialogWithBundle(String dialogTag, Bundle bundle) {
        Fragment fragment = this.createDialogFragmentByTagWithBundle(dialogTag, bundle);
        this.showDialogFragment(dialogTag, fragment);
    }

    public void showFastLoginDialog() {
        this.showDialog("fast_login_dialog_tag");
    }

    public void showFastLoginDialogFromCode(int fromCode) {
        // The origin is stored under login_from, and createDialogView reads that key with
        // getString.
        Bundle bundle = new Bundle(1);
        bundle.putInt("login_from", fromCode);
        this.showDialogWithBundle("fast_login_dialog_tag", bundle);
    }

    public void showFastLoginDialogFromSource(String fromSource) {
        Bundle bundle = new Bundle(1);
        bundle.putString("login_from", fromSource);
        this.showDialogWithBundle("fast_login_dialog_tag", bundle);
    }

    public void exitWithTransition() {
        this.dismissPushMessage();
        this.finish();
        // The exit animation is set after finish so it applies to this activity's closing
        // transition.
        this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    protected void showDialogByTag(String dialogTag) {
        this.showDialog(dialogTag);
    }

    protected String getPageType() {
        // Selects the push-message page type: home and person screens have their own, and every
        // other screen uses "all".
        return this instanceof HomeActivity ? "home" : (this instanceof PersonActivity ? "mycenter" : "all");
    }

    /**
     * Shows a step-through guide overlay only while the boolean preference named dialogTag is
     * true, and only for the read and person guide keys. Other tags clear guideImages and add
     * nothing. The ImageView is added to the decor view, cast to FrameLayout, with MATCH_PARENT
     * (-1) in both directions so it covers the whole window.
     */
    protected void showDialogWithFlag(String dialogTag, boolean dismissAfter) {
        if (PrefsHelper.getBooleanPref(this, dialogTag)) {
            if (AppConfig.readFirstLoginGuideKey.equals(dialogTag)) {
                this.guideImages = READ_GUIDE_IMAGES;
            } else if (AppConfig.personFirstLoginGuideKey.equals(dialogTag)) {
                this.guideImages = PERSON_GUIDE_IMAGES;
            } else {
                this.guideImages = null;
            }

            if (this.guideImages != null) {
                this.guideTag = dialogTag;
                this.guideDismissAfter = dismissAfter;
                this.guideImageView = new ImageView(this);
                this.guideImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                this.guideImageView.setOnClickListener(this.guideClickListener);
                this.guideImageView.setTag(0);
                this.guideImageView.setImageResource(this.guideImages[0]);
                FrameLayout rootLayout = (FrameLayout)this.getWindow().getDecorView();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                rootLayout.addView(this.guideImageView, params);
            }

        }
    }

    /**
     * Returns true when the camera permissions are already held. Otherwise it requests them with
     * code 1114 and returns false, and the outcome arrives through onRequestPermissionsResult and
     * EasyPermissions.
     */
    protected boolean checkCameraPermission() {
        String[] permissions = PermissionConfig.cameraPermissions;
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, this.getString(R.string.permission_prompt_camera), 1114, permissions);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds a new bottom sheet on every call. In landscape (requested orientation 0) the peek
     * height comes from a dimension resource. Tags not listed produce a menu with no items. Item
     * clicks reach onMenuItemSelected through menuItemListener.
     */
    public void showMenuDialog(String dialogTag) {
        this.bottomMenuDialog = new BottomSheetMenuDialog(this);
        if (this.getRequestedOrientation() == 0) {
            ViewParent parent = this.bottomMenuDialog.getRecyclerView().getParent();
            if (parent != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View)parent);
                int peekHeight = (int)this.getResources().getDimension(R.dimen.menu_peek_height);
                behavior.setPeekHeight(peekHeight);
            }
        }

        switch (dialogTag) {
        case "detail_menu_dialog_tag":
            this.bottomMenuDialog.addItemsWithHeader(R.string.share_to, DETAIL_SHARE_ITEMS, DETAIL_ACTION_ITEMS);
            break;
        case "read_menu_dialog_tag":
            this.bottomMenuDialog.setItems(new int[][][]{READ_MENU_ITEMS});
            break;
        case "menu_footer_share_data":
            this.bottomMenuDialog.addItemsWithHeader(R.string.share_to, new int[][][]{FOOTER_SHARE_ITEMS});
            break;
        default:
            break;
        }

        this.bottomMenuDialog.setOnItemClickListener(this.menuItemListener);
        this.bottomMenuDialog.show();
    }

    protected void dismissPushMessage() {
        // Only the screens whose layout holds push_message_view have a push layout; the others
        // have nothing to dismiss.
        if (this.pushMessageView == null) {
            return;
        }
        // Only the last closable message is removed, and it is removed by id from the manager
        // rather than from the view.
        PushMessagesDataResult.PushMessageItem item = PushMessageManager.getLastClosableItem(this.pushMessageView);
        if (item != null) {
            PushMessageManager.removeMessageById(item.id);
        }

    }

    /**
     * The base createDialogView has no branch for this tag, so a dialog appears only when a
     * subclass's createDialogView builds it from return_message and episode_id.
     */
    protected void showBuyFailDialog(String errMsg, int episodeId) {
        Bundle bundle = new Bundle(1);
        bundle.putString("return_message", errMsg);
        bundle.putInt("episode_id", episodeId);
        this.showDialogWithBundle("buy_episode_fail_dialog_tag", bundle);
    }

    public String buildAudioBookUrl(int detailId, int episodeId, boolean open) {
        return "truecolor.manga://soundFiction/" + detailId + "/" + episodeId + "/" + open;
    }

    public void showDialogById(int type) {
        // loadingCanceled is reset first, so a new load is not treated as canceled by an earlier
        // cancel.
        this.loadingCanceled = false;
        Dialog dialog = this.createDialogByType(type);
        // The dialog is shown only while the decor view has a window token, its window is not GONE
        // and the activity is not finishing. This avoids showing into a detached or closing
        // window.
        if (dialog != null && this.getWindow().getDecorView().getWindowToken() != null && this.getWindow().getDecorView().getWindowVisibility() != View.GONE && !this.isFinishing()) {
            dialog.show();
        }

    }

    public String buildAudioBookUrlNoEpisode(int detailId, boolean open) {
        return "truecolor.manga://soundFiction/" + detailId + "/" + open;
    }

    protected void showToast(Context context, int resourceId) {
        // One Toast is kept and its text replaced, so a new message replaces the current one
        // instead of queueing behind it. The context given on the first call is the one the Toast
        // is built with.
        if (this.toast == null) {
            this.toast = Toast.makeText(context, resourceId, Toast.LENGTH_SHORT);
        }

        this.toast.setText(resourceId);
        this.toast.show();
    }

    public String buildBookUrl(int detailId, int episodeId, boolean open) {
        return "truecolor.manga://book/" + detailId + "/" + episodeId + "/" + open;
    }

    protected void showToastText(Context context, String text) {
        if (this.toast == null) {
            this.toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        }

        this.toast.setText(text);
        this.toast.show();
    }

    public String buildBookUrlNoEpisode(int detailId, boolean open) {
        return "truecolor.manga://book/" + detailId + "/" + open;
    }

    public void openAudioBook(int detailId, int episodeId) {
        AudioBookActivity.start(this, detailId, episodeId);
    }

    public String buildCartoonUrl(int detailId, int episodeId, boolean open) {
        return "truecolor.manga://cartoon/" + detailId + "/" + episodeId + "/" + open;
    }

    public void openAudioBookWithExtras(int detailId, int episodeId, Bundle extras) {
        AudioBookActivity.startWithExtras(this, detailId, episodeId, extras);
    }

    public String buildCartoonUrlNoEpisode(int detailId, boolean open) {
        return "truecolor.manga://cartoon/" + detailId + "/" + open;
    }

    /**
     * Opens the detail page with request code 1000 and a slide-in animation. The
     * startActivityForResult override also dismisses the push message first.
     */
    protected void openDetail(int detailId) {
        Intent intent = new Intent();
        intent.setClass(this, DetailActivity.class);
        intent.putExtra("detail_id", detailId);
        this.startActivityForResult(intent, 1000);
        this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public String buildUrlByType(int detailId, int type, int episodeId, boolean open) {
        String url = null;
        switch(type) {
        case 1:
            url = this.buildCartoonUrl(detailId, episodeId, open);
            break;
        case 2:
            url = this.buildVideoUrl(detailId, episodeId, open);
            break;
        case 3:
            url = this.buildBookUrl(detailId, episodeId, open);
            break;
        case 4:
            url = this.buildAudioBookUrl(detailId, episodeId, open);
        }

        return url;
    }

    public void openPlayer(int vedioDetailId, int vedioEpisodeId, int historyDetailId, int historyEpisodeId) {
        Intent newIntent = new Intent();
        // The value is Intent.FLAG_ACTIVITY_NEW_TASK. Android requires it because the activity is
        // started from the application context rather than from this activity.
        newIntent.setFlags(0x10000000);
        newIntent.setClass(this, PlayerActivity.class);
        newIntent.putExtra("detail_id", vedioDetailId);
        newIntent.putExtra("episode_id", vedioEpisodeId);
        newIntent.putExtra("extra_video_id", historyDetailId);
        newIntent.putExtra("extra_episode_id", historyEpisodeId);
        this.getApplicationContext().startActivity(newIntent);
    }

    public String buildUrlByTypeNoEpisode(int detailId, int type, boolean open) {
        String url = null;
        switch(type) {
        case 1:
            url = this.buildCartoonUrlNoEpisode(detailId, open);
            break;
        case 2:
            url = this.buildVideoUrlNoEpisode(detailId, open);
            break;
        case 3:
            url = this.buildBookUrlNoEpisode(detailId, open);
            break;
        case 4:
            url = this.buildAudioBookUrlNoEpisode(detailId, open);
        }

        return url;
    }

    /**
     * The tip dialog is shown while the tip preference is on. Its click handler turns the
     * preference off and continues to the task.
     */
    protected void checkPointTask() {
        if (PrefsHelper.isPointTaskTips(this.getApplicationContext())) {
            this.showDialog("point_task_tips_dialog_tag");
        } else {
            this.showPointTask();
        }

    }

    public String buildVideoUrl(int detailId, int episodeId, boolean open) {
        return "truecolor.manga://videos/" + detailId + "/" + episodeId + "/" + open;
    }

    public String buildVideoUrlNoEpisode(int detailId, boolean open) {
        return "truecolor.manga://videos/" + detailId + "/" + open;
    }

    /**
     * Needs an access token; otherwise the fast login dialog opens. productId 1 and 2 choose their
     * own wallet page id, and any other value, such as -1 from showWalletDialogDefault, uses the
     * default page.
     */
    protected void showWalletDialog(Activity activity, int productId, String source) {
        if (!UserSession.hasAccessToken()) {
            this.showFastLoginDialog();
        } else {
            int uuid;
            if (productId == 1) {
                uuid = ErrorCodes.walletPageIdOne();
            } else if (productId == 2) {
                uuid = ErrorCodes.walletPageIdTwo();
            } else {
                uuid = ErrorCodes.walletPageIdDefault();
            }

            PayGoogleLauncher.openPayPage(this, uuid, R.string.person_my_wallet_text, productId, source);
        }

    }

    /**
     * Does nothing when no fragment has that tag, so callers may dismiss tags that were never
     * shown.
     */
    protected void dismissDialog(String dialogTag) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(dialogTag);
        if (prev != null) {
            transaction.remove(prev);
            transaction.commitAllowingStateLoss();
        }

    }

    protected void showWalletDialogDefault(Activity activity, String source) {
        this.showWalletDialog(activity, -1, source);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Action 0 is ACTION_DOWN and key code 4 is KEYCODE_BACK. Back is consumed on key down and
        // exits with the slide-out animation, and every other key event goes to super.
        if (event.getAction() == 0 && event.getKeyCode() == 4) {
            this.exitWithTransition();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    protected void dismissMenuDialog() {
        if (this.bottomMenuDialog != null && this.bottomMenuDialog.isShowing()) {
            this.bottomMenuDialog.dismiss();
        }

    }

    public void openReadActivity(int detailId, int episodeId, int position, boolean readHistory) {
        ReadActivity.launch(this, detailId, episodeId, position, readHistory);
    }

    /**
     * After a successful dismiss the field is nulled, so the next createProgressDialog builds a
     * new dialog. If dismiss throws IllegalArgumentException, the exception is swallowed and the
     * field keeps its dialog.
     */
    public void dismissProgressDialog() {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            } catch (IllegalArgumentException localIllegalArgumentException) {
            }

        }
    }

    /**
     * Resumes at the stored page only when the locally stored detail's last episode is the one
     * requested. For example, stored lastEpisode 7 and lastPage 15 with episodeId 7 open page 15,
     * while episodeId 8 opens page 0.
     */
    public void openReadEpisode(int detailId, int episodeId, boolean fromNotification) {
        ComicDetailResult.ComicDetail detail = HistoryDao.getComicDetail(this, detailId);
        if (detail != null && detail.lastEpisode == episodeId) {
            this.openReadActivity(detailId, episodeId, detail.lastPage, fromNotification);
        } else {
            this.openReadActivity(detailId, episodeId, 0, fromNotification);
        }

    }

    public void openBookRead(int detailId, int episodeId) {
        BookReadActivity.start(this, detailId, episodeId);
    }

    /**
     * Returns false for a null or empty string without routing, and true once a parsed URI is
     * handed to MelsaNo.
     */
    public boolean handleUrl(String uriString) {
        if (!TextUtils.isEmpty(uriString)) {
            Uri uri = Uri.parse(uriString);
            this.handleActionUri(uri);
            return true;
        } else {
            return false;
        }
    }

    public void openBookReadWithPosition(int detailId, int episodeId, int position, boolean fromNotification) {
        this.openBookRead(detailId, episodeId);
    }

    /**
     * Opens the last-read episode locally when its download record has status 2, and otherwise
     * routes a URL built with open=true. Details that are not a comic, book or audio book are
     * treated as video and always routed.
     */
    public void openEpisodeByDownloadState(ComicDetailResult.ComicDetail detail) {
        DownloadEpisodeInfo ep;
        if (PrefsHelper.isComic(detail)) {
            ep = DownloadHelper.findEpisodeInfo(detail.comicId, detail.lastEpisode);
            if (ep != null && ep.downloadStatus == 2) {
                this.openReadActivity(detail.comicId, detail.lastEpisode, detail.lastPage, false);
            } else {
                this.handleUrl(this.buildCartoonUrl(detail.comicId, detail.lastEpisode, true));
            }
        } else if (PrefsHelper.isBook(detail)) {
            DownloadBookInfo ep1 = DownloadHelper.findBookInfo(detail.comicId, detail.lastEpisode);
            if (ep1 != null && ep1.downloadStatus == 2) {
                this.openBookDownloaded(detail.comicId, detail.lastEpisode, false);
            } else {
                this.handleUrl(this.buildBookUrl(detail.comicId, detail.lastEpisode, true));
            }
        } else if (PrefsHelper.isAudioBook(detail)) {
            // Audio books are looked up by lastNaturalEpisode, and the local player is opened at
            // episodeIndex + 1. For example, an index of 4 opens episode 5.
            DownloadAudioBookInfo ep2 = DownloadHelper.findAudioBookByIndex(detail.comicId, detail.lastNaturalEpisode);
            if (ep2 != null && ep2.downloadStatus == 2) {
                this.openAudioBook(detail.comicId, ep2.episodeIndex + 1);
            } else {
                this.handleUrl(this.buildAudioBookUrl(detail.comicId, detail.lastNaturalEpisode, true));
            }
        } else {
            this.handleUrl(this.buildVideoUrl(detail.comicId, detail.lastEpisode, true));
        }

    }

    public void openBookDownloaded(int detailId, int episodeId, boolean fromNotification) {
        this.openBookRead(detailId, episodeId);
    }

    protected void onDownloadOnlyWifiChanged() {
    }

    protected void onUsingMobileNetworkChanged() {
    }

    /**
     * Nulls the static pointer even if another activity has since become current.
     */
    protected void clearInstance() {
        currentInstance = null;
        ComicApps.releaseResources(this);
    }

    protected void unregisterEventBus() {
        if (this.eventBus != null) {
            this.eventBus.unregister(this);
        }

    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. Here that
     * is logged instead of crashing.
     */
    protected void unregisterReceiverSafe(BroadcastReceiver receiver) {
        try {
            this.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            ComicLog.logError(TAG, "unregisterReceiverSafe: " + e.getMessage() + " receiver = " + receiver.toString());
        }

    }

    /**
     * Reuses the shared dialog when one exists, updating its cancelable flag and the external
     * listener. The dialog's own cancel listener is set only when it is created, because it is
     * always the internal dialogCancelListener, which then forwards to the external one.
     */
    protected Dialog createProgressDialog(boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        if (this.progressDialog == null) {
            this.progressDialog = new LoadingDialog(this);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(cancelable);
            this.externalCancelListener = cancelListener;
            this.progressDialog.setOnCancelListener(this.dialogCancelListener);
        } else {
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(cancelable);
            this.externalCancelListener = cancelListener;
        }

        return this.progressDialog;
    }

    protected void restoreSubscription(Context context) {
        // Runs from every onCreate. Only a non-empty stored record is parsed and uploaded.
        String records = PrefsUtil.getString(context, "record_subscription_tag", (String)null);
        if (!TextUtils.isEmpty(records)) {
            HistoryOrder order = this.parseHistoryOrder(records);
            this.saveHistoryOrder(context, order);
        }

    }

    /**
     * Codes -105, -104 and -100 dismiss the push message whose id is in arg1. Other codes are
     * ignored here and are left for subclass overrides.
     */
    protected void handleHandlerMessage(Message message) {
        int type = message.what;
        switch(type) {
        case -105:
        case -104:
        case -100:
            PushMessageManager.dismissPushMessage(this, this.pushMessageView, message.arg1);
        default:
        }
    }

    protected void onWebResponse(ResponseData responseData) {
    }

    protected void onLoginFailed(int loginRequestCode) {
    }

    protected void onLoginSucceeded(int loginRequestCode) {
    }

    protected void onMenuItemSelected(int itemId) {
    }

    /**
     * Counts only the space character, so a string made entirely of spaces returns true. For
     * example, "   " gives 3 == 3, which is true, while " a" gives 1 != 2 and tabs are not
     * counted. The empty string returns true, since 0 == 0. value must not be null.
     */
    protected boolean isBlankString(String value) {
        char blank = " ".charAt(0);
        int count = 0;
        char[] chars = value.toCharArray();
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            char ch = chars[i];
            if (blank == ch) {
                ++count;
            }
        }

        return count == value.length();
    }

    protected Fragment createDialogFragmentByTag(String dialogTag) {
        // The fast login view goes into a CustomViewDialogFragment. Every other tag gets the
        // styled ViewDialogFragment.
        return (Fragment)("fast_login_dialog_tag".equals(dialogTag) ? this.createSimpleDialogFragment(this.createDialogViewByTag(dialogTag)) : this.createDialogFragment(this.createDialogViewByTag(dialogTag)));
    }

    protected Fragment createDialogFragmentByTagWithBundle(String dialogTag, Bundle bundle) {
        return (Fragment)("fast_login_dialog_tag".equals(dialogTag) ? this.createSimpleDialogFragment(this.createDialogView(dialogTag, bundle)) : this.createDialogFragment(this.createDialogView(dialogTag, bundle)));
    }

    /**
     * Every start made through this method first dismisses the current push message.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        this.dismissPushMessage();
        super.startActivityForResult(intent, requestCode);
    }

    protected View createDialogViewByTag(String dialogTag) {
        return this.createDialogView(dialogTag, (Bundle)null);
    }

    /**
     * Builds the view for each base tag and wires its buttons to the listeners created in the
     * constructor. Unknown tags return null, and subclasses override this to add their own tags.
     */
    protected View createDialogView(String dialogTag, Bundle bundle) {
        ConfirmMessageView confirmView;
        if ("no_network_dialog_tag".equals(dialogTag)) {
            confirmView = new ConfirmMessageView(this);
            confirmView.setMessage(R.string.no_network);
            confirmView.setConfirmText(R.string.settings);
            confirmView.setConfirmClickListener(this.noNetworkConfirmListener);
            confirmView.setCancelClickListener(this.noNetworkCancelListener);
            return confirmView;
        } else if ("download_notify_mobile_dialog_tag".equals(dialogTag)) {
            confirmView = new ConfirmMessageView(this);
            confirmView.setMessage(R.string.setting_only_wifi_download_message);
            confirmView.setConfirmText(R.string.notify_mobile_network_close);
            confirmView.setConfirmClickListener(this.downloadMobileConfirmListener);
            confirmView.setCancelText(R.string.notify_mobile_network_sure);
            confirmView.setCancelClickListener(this.downloadMobileCancelListener);
            return confirmView;
        } else if ("using_mobile_dialog_tag".equals(dialogTag)) {
            confirmView = new ConfirmMessageView(this);
            confirmView.setMessage(R.string.notify_mobile_network);
            confirmView.setConfirmText(R.string.notify_mobile_network_sure);
            confirmView.setCancelText(R.string.notify_mobile_network_close);
            confirmView.setConfirmClickListener(this.usingMobileConfirmListener);
            confirmView.setCancelClickListener(this.usingMobileCancelListener);
            return confirmView;
        } else if ("permission_write_dont_ask_dialog_tag".equals(dialogTag)) {
            confirmView = new ConfirmMessageView(this);
            confirmView.setMessage(R.string.provide_write_storage_permission_fail_toast_text);
            confirmView.setConfirmText(R.string.settings);
            confirmView.setConfirmClickListener(this.permissionSettingsListener);
            confirmView.setCancelClickListener(this.permissionCancelListener);
            return confirmView;
        } else if ("permission_camera_dont_ask_dialog_tag".equals(dialogTag)) {
            confirmView = new ConfirmMessageView(this);
            confirmView.setMessage(R.string.provide_camera_permission_fail_toast_text);
            confirmView.setConfirmText(R.string.settings);
            confirmView.setConfirmClickListener(this.permissionSettingsListener);
            confirmView.setCancelClickListener(this.permissionCancelListener);
            return confirmView;
        } else if ("point_task_tips_dialog_tag".equals(dialogTag)) {
            ImageView tipsView = new ImageView(this);
            tipsView.setBackgroundResource(R.drawable.point_task_tips);
            tipsView.setOnClickListener(this.pointTaskClickListener);
            return tipsView;
        } else if ("permission_location_dont_ask_dialog_tag".equals(dialogTag)) {
            confirmView = new ConfirmMessageView(this);
            confirmView.setMessage(R.string.provide_location_permission_fail_toast_text);
            confirmView.setConfirmText(R.string.settings);
            confirmView.setConfirmClickListener(this.permissionSettingsListener);
            confirmView.setCancelClickListener(this.permissionCancelListener);
            ViewDialogFragment permissionDialog = ViewDialogFragment.newInstance();
            permissionDialog.setContentView(confirmView);
            permissionDialog.setFullWidth(true);
            return confirmView;
        } else if ("CARTOON_UNDERCARRIAGE_DIALOG_TAG".equals(dialogTag)) {
            confirmView = new ConfirmMessageView(this);
            confirmView.setMessage(R.string.cartoon_undercarriage_dialog_message);
            confirmView.setConfirmText(R.string.dialog_ok);
            confirmView.setConfirmClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComicBaseActivity.this.dismissDialog("CARTOON_UNDERCARRIAGE_DIALOG_TAG");
                }
            });
            confirmView.setCancelViewVisible(false);
            return confirmView;
        } else if ("fast_login_dialog_tag".equals(dialogTag)) {
            // Inflated with no parent because the dialog fragment attaches the view itself.
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_login_layout, null);
            View fbLoginView = dialogView.findViewById(R.id.dialog_login_fb_button);
            View gpLoginView = dialogView.findViewById(R.id.dialog_login_google_button);
            View otherLoginView = dialogView.findViewById(R.id.dialog_login_other);
            View cancelLoginView = dialogView.findViewById(R.id.dialog_login_cancel);
            String from = null;
            if (bundle != null) {
                from = bundle.getString("login_from", (String)null);
            }

            // loginRequestCode is a single field set whenever this view is built, so the most
            // recently built login dialog decides the code the hooks receive.
            if (bundle != null) {
                this.loginRequestCode = bundle.getInt("login_request_code", -1);
            } else {
                this.loginRequestCode = -1;
            }

            fbLoginView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ClickThrottle ignores rapid repeat taps, so a double tap does not start two
                    // sign-in flows.
                    if (!ClickThrottle.isRapidClick()) {
                        ThirdPartyManager.login(1, ComicBaseActivity.this, ComicBaseActivity.this.thirdPartySignInCallback);
                    }

                }
            });
            gpLoginView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickThrottle.isRapidClick()) {
                        ThirdPartyManager.login(4, ComicBaseActivity.this, ComicBaseActivity.this.thirdPartySignInCallback);
                    }

                }
            });
            final String loginFrom = from;
            otherLoginView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComicBaseActivity.this.dismissDialog("fast_login_dialog_tag");
                    Intent intent = new Intent();
                    intent.setClass(ComicBaseActivity.this, LoginActivity.class);
                    if (!TextUtils.isEmpty(loginFrom)) {
                        intent.putExtra("login_from", loginFrom);
                    }

                    // The result comes back to onActivityResult under loginActivityRequestCode,
                    // which calls the login hooks.
                    ComicBaseActivity.this.startActivityForResult(intent, ComicBaseActivity.this.loginActivityRequestCode);
                    ComicBaseActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            });
            cancelLoginView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComicBaseActivity.this.dismissDialog("fast_login_dialog_tag");
                    // Canceling the dialog is reported as a failed login, so the caller can undo
                    // whatever was waiting on it.
                    ComicBaseActivity.this.onLoginFailed(ComicBaseActivity.this.loginRequestCode);
                }
            });
            return dialogView;
        } else {
            return null;
        }
    }

    /**
     * Most known types give a non-cancelable progress dialog, and 1007 gives a cancelable one. All
     * of them return the same shared dialog, with the current external listener kept. 1011, 1012
     * and unknown types return null, so showDialogById shows nothing.
     */
    protected Dialog createDialogByType(int type) {
        switch(type) {
        case 1000:
        case 1001:
        case 1002:
        case 1003:
        case 1004:
        case 1005:
        case 1006:
        case 1008:
        case 1009:
        case 1010:
        case 1013:
        case 1014:
        case 1015:
        case 1016:
        case 1017:
        case 1018:
        case 1019:
            return this.createProgressDialog(false, this.externalCancelListener);
        case 1007:
            return this.createProgressDialog(true, this.externalCancelListener);
        case 1011:
        case 1012:
        default:
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The respond receiver is registered on the application context for the whole life of the
        // activity, while the network receiver is tied to onStart and onStop.
        ReceiverUtils.registerActions(this.getApplication(), this.respondReceiver, new String[]{"com.book.fiction.intent_respond_action_receiver"});
        this.restoreSubscription(this.getApplicationContext());
        PrefsUtil.attachActivity(this);
        PrefsUtil.attachApplication(this.getApplication());
        SdkInitializer.init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.dismissMenuDialog();
        // Pending handler messages are removed so none run after the activity is destroyed.
        this.handler.removeCallbacksAndMessages((Object)null);
        ReceiverUtils.unregister(this.getApplication(), this.networkReceiver);
        ReceiverUtils.unregister(this.getApplication(), this.respondReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // currentInstance is set before super.onResume, so it already points here while the rest
        // of resume runs.
        currentInstance = this;
        super.onResume();
        // Repeats the receiver's network check when the screen returns, and is likewise blocked
        // once ComicApps.networkChanged is true.
        if (!ComicApps.networkChanged) {
            if (SdkConfig.networkConnected) {
                if (!SdkConfig.mobileConnected && PrefsHelper.isUseMobileNotify(this.getApplicationContext())) {
                    this.showDialog("using_mobile_dialog_tag");
                    ComicApps.networkChanged = true;
                }
            } else {
                this.showDialog("no_network_dialog_tag");
                ComicApps.networkChanged = true;
            }
        }

        HamiPassManager.reauthenticate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ThirdPartyManager sees every result first, so sign-in SDK callbacks work on any screen.
        ThirdPartyManager.onActivityResult(this, requestCode, resultCode, data);
        // The LoginActivity result is turned into the login hooks and not passed to super. Other
        // request codes go to super.
        if (requestCode == this.loginActivityRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                this.onLoginSucceeded(this.loginRequestCode);
            } else {
                this.onLoginFailed(this.loginRequestCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so network and download-error prompts appear
        // only while the screen is visible.
        ReceiverUtils.registerActions(this, this.networkReceiver, new String[]{"action_notify_network_change", "intent_action_download_error"});
        // Refreshes the push messages for this page type each time the screen starts.
        // pushMessageView is still null if initPushMessageView was not called.
        PushMessageManager.refreshPushMessages(this, this.getPageType(), this.pushMessageView);
        WindowHelper.applyWindowStyle(this.getWindow());
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReceiverUtils.unregister(this, this.networkReceiver);
    }

    static {
        // Static setup: the log tag, the initial push flag and the guide-image and menu tables.
        TAG = ComicLog.tagFor(ComicBaseActivity.class);
        sPushMsgClicked = false;
        READ_GUIDE_IMAGES = new int[]{R.drawable.read_login_success_one, R.drawable.read_login_success_two, R.drawable.read_login_success_three};
        PERSON_GUIDE_IMAGES = new int[]{R.drawable.person_login_success_one, R.drawable.person_login_success_two, R.drawable.person_login_success_three};
        DETAIL_SHARE_ITEMS = new int[][]{{0, R.drawable.ic_share_facebook, R.string.share_to_fb}, {1, R.drawable.ic_share_more, R.string.share_to_more}};
        DETAIL_ACTION_ITEMS = new int[][]{{3, R.drawable.ic_copy_link, R.string.copy_link}, {4, R.drawable.ic_restart, R.string.read_from_head}};
        FOOTER_SHARE_ITEMS = new int[][]{{0, R.drawable.ic_share_facebook, R.string.share_to_fb}, {1, R.drawable.ic_share_more, R.string.share_to_more}};
        READ_MENU_ITEMS = new int[][]{{0, R.drawable.ic_share_facebook, R.string.share_to_fb}, {1, R.drawable.ic_share_more, R.string.share_to_more}, {2, R.drawable.ic_report, R.string.report}};
    }

    /**
     * Holds the order and a context for the background upload started by saveHistoryOrder.
     */
    private static class HistoryOrderSyncTask extends BackgroundTask {
        private HistoryOrder order;
        private Context context;

        @Override
        protected void doInBackground() {
            // Uploads the stored subscription; the local record is cleared once the server answers.
            if (HttpApi.loadPurchaseResult(this.order) != null) {
                PrefsHelper.clearRecordSubscriptionTag(this.context);
            }

        }

        private HistoryOrderSyncTask(Context context, HistoryOrder order) {
            this.order = order;
            this.context = context;
        }
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
     * activity alive. Messages that arrive after the activity has been collected are dropped.
     */
    public static class ActivityHandler extends Handler {
        private WeakReference<ComicBaseActivity> activityRef;

        private ActivityHandler(ComicBaseActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ComicBaseActivity activity = null;
            if (this.activityRef != null) {
                activity = (ComicBaseActivity)this.activityRef.get();
            }

            if (activity != null) {
                activity.handleHandlerMessage(msg);
            }

        }
    }
}
