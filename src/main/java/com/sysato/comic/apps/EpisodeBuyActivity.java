/*
 * Base activity for comic reading screens that unlocks paid episodes in three ways: by direct
 * purchase through EpisodePurchase, by watching a rewarded interstitial ad, and through an
 * auto-buy subscription toggle for the current comic. Subclasses set comicDetail and override the
 * empty protected hooks to update their own UI. Three fields are shared across these flows:
 * pendingEpisodeId and pendingEpisodeOrder name the episode to unlock, and pendingBuyRequest holds
 * a purchase action deferred until login succeeds. Network replies arrive through EventBus
 * subscribers, registered in onCreate and unregistered in onDestroy. The ad view relies on this
 * activity to forward its lifecycle, result and permission callbacks.
 */
package com.sysato.comic.apps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.book.fiction.R;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.activity.ReadActivity;
import com.sysato.comic.apps.book.BookReadActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.dialog.IconDialogView;
import com.sysato.comic.layouts.dialog.ViewDialogFragment;
import com.sysato.comic.logics.EventSender;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.AppDataCache;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.AppConfigResult;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.buy.BuyEpisodeInfoResult;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.InterstitialAdView;
import com.bravovio.web.RequestError;
import com.bravovio.web.RequestResult;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.comic.purchase.EpisodePurchase;
import app.cache.EpisodeCache;
import app.cache.SubscribeStatusCache;
import app.buy.event.BuyEpisodeFailed;
import app.buy.event.BuyEpisodeInfoEvent;
import app.buy.event.BuyEpisodeSuccess;
import app.buy.event.ShowContentResult;
import app.buy.listener.BuyCallback;
import app.buy.listener.ShowContentListener;
import app.buy.listener.ViewCallback;
import app.buy.ui.PayClickEvent;
import app.config.AppConfig;
import app.config.ErrorCodes;
import app.player.callback.EpisodeListListener;
import app.player.listener.StringListener;
import app.selection.EpisodeFinder;
import app.share.thirdparty.ShareContent2;
import analytics.AnalyticsUtil;
import analytics.LogDispatcher;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ViewCallback; its onReset and onClose are handled further down.
 */
public class EpisodeBuyActivity extends DarkTitleBarActivity implements ViewCallback {
    private static final String TAG;

    static {
        // Both loggers receive this class, but only the ComicLog tag is kept in TAG for the ad
        // debug output.
        AdLogger.tagFor(EpisodeBuyActivity.class);
        TAG = ComicLog.tagFor(EpisodeBuyActivity.class);
    }

    /**
     * Episode the user last tried to unlock. It is read again after login, when a rewarded ad
     * closes, and when handler message 10000 arrives.
     */
    private int pendingEpisodeId;
    /**
     * Episode index paired with pendingEpisodeId; EpisodeCache.loadFirstEpisode uses it when the
     * episode is not cached yet.
     */
    private int pendingEpisodeOrder;
    /**
     * Purchase action saved while the user logs in. buyEpisode consumes and clears it, and login
     * failure or a logged-in setAutoBuyState also clears it.
     */
    private PayClickEvent pendingBuyRequest;
    /**
     * Set by subclasses. buyEpisode, ensureEpisodeLoaded and the cache lookups read comicId from
     * it directly, so it must be set before they run.
     */
    protected ComicDetailResult.ComicDetail comicDetail;
    /**
     * Interstitial created by attachAdView and released by removeAdView; every helper that touches
     * it checks it for null first.
     */
    private InterstitialAdView adView;
    /**
     * Share payload rebuilt on each onStart; onDestroy recycles its thumbnail bitmap if one was
     * set.
     */
    private ShareContent2 shareData;

    /**
     * With no deferred action this just opens the episode. Otherwise it replays the saved
     * PayClickEvent, with episodeListener receiving the follow-up callbacks, and then clears it so
     * the action runs only once.
     */
    private void buyEpisode(int episodeId) {
        if (pendingBuyRequest == null) {
            EpisodePurchase.openEpisodeById(comicDetail.comicId, episodeId, buyListener);
        } else {
            EpisodePurchase.openEpisodeByIdWithAction(comicDetail.comicId, episodeId, buyListener, pendingBuyRequest, episodeListener);
            pendingBuyRequest = null;
        }
    }

    /**
     * The profile is fetched only when a token exists; the reply is posted to eventBus and handled
     * by onCheckUserLoginValidity.
     */
    private void loadUserState() {
        if (UserSession.hasAccessToken()) {
            HttpApi.fetchUserProfileAsync(eventBus);
        }
    }

    /**
     * Nothing is built until comicDetail is set, so a subclass that sets it later gets share data
     * on the next onStart.
     */
    private void prepareShareData() {
        if (comicDetail != null) {
            shareData = new ShareContent2();
            shareData.imageUrl = comicDetail.shareUrl != null ? comicDetail.shareUrl : "https://www.facebook.com/example-page-0000000000/";
            shareData.text = comicDetail.title;
            shareData.summary = comicDetail.imgUrl;
        }
    }

    @Override
    protected void onMenuItemSelected(final int menuIndex) {
        super.onMenuItemSelected(menuIndex);
        // Index 0 opens the purchased episode with the share data, 1 shares the title and share
        // URL, and 2 opens feedback; any other index only reaches super.
        switch (menuIndex) {
            case 0:
                openPurchasedEpisode(comicDetail, shareData);
                break;
            case 1:
                shareText(comicDetail.title, comicDetail.shareUrl);
                break;
            case 2:
                openFeedback();
                break;
        }
    }

    /**
     * Shows the ad only if it has finished loading, then reports the display with the current
     * vendor. The reward outcome arrives later through adListener.onAdClosed.
     */
    protected void showInterstitialAd() {
        if ((adView != null) && adView.isReady()) {
            adView.showIfReady();
            LogDispatcher.reportAd(this, "ad_click", currentAdVendor());
            LogDispatcher.reportGenericAd(this, "interstitial", currentAdVendor(), "show");
            EventSender.sendEvent15Type8(this);
        }
    }

    /**
     * Shows the favorite prompt when 3 or more episodes remain; for example, 2 returns false and
     * shows nothing. Both of the prompt's buttons end with exitWithTransition.
     */
    protected boolean shouldShowFavoriteDialog(int remainEpisodes) {
        if (remainEpisodes >= 3) {
            showDialog("ADD_FAVORITE_DIALOG_TAG");
            return true;
        }
        return false;
    }

    /**
     * When logged in, posts the new state (1 on, -1 off) and the reply arrives as a RequestResult
     * or RequestError with code AUTO_BUY_REQUEST. When logged out, stores a type 100 PayClickEvent
     * carrying the state in firstArg and shows login. buyEpisode later replays that event, which
     * after login happens only if an episode is pending.
     */
    public void setAutoBuyState(int comicId, int result) {
        if (UserSession.hasAccessToken()) {
            HttpApi.postCartoonStatus(result, comicId, eventBus);
            pendingBuyRequest = null;
        } else {
            pendingBuyRequest = new PayClickEvent();
            pendingBuyRequest.type = 100;
            pendingBuyRequest.firstArg = result;
            showFastLoginDialog();
        }
    }

    /**
     * Counterpart of checkAutoBuy: unregisters the loader for comicId in EpisodePurchase.
     */
    protected void clearAutoBuy(int comicId) {
        EpisodePurchase.removeLoader(comicId);
    }

    // Expired once 900 seconds have passed since the recorded session time
    protected boolean isSessionExpired() {
        // Integer division: 899,999 ms since recordSessionTime gives 899 seconds and false;
        // 900,000 ms gives 900 and true.
        long now = System.currentTimeMillis();
        return ((now - ComicApps.appStartTime) / 1000L) >= 900L;
    }

    @Override
    public void onReset() {
        // Delegates to the base dialog registry with id 1006.
        showDialogById(1006);
    }

    protected final boolean isAdReady() {
        return (adView != null) && adView.isReady();
    }

    /**
     * Records the target first so that a later login or handler message can resume it. A cached
     * episode is bought at once. Otherwise the episode list is loaded from the given order and the
     * purchase runs when it arrives, with a toast on load failure.
     */
    protected void ensureEpisodeLoaded(int episodeId, final int charge) {
        pendingEpisodeId = episodeId;
        pendingEpisodeOrder = charge;
        final ComicDetailEpisodesResult.ComicEpisode episode = EpisodeCache.findEpisodeById(comicDetail.comicId, episodeId);
        if (episode != null) {
            buyEpisode(episodeId);
        } else {
            EpisodeCache.loadFirstEpisode(comicDetail.comicId, pendingEpisodeOrder, new EpisodeListListener() {
                @Override
                public void onLoadFailed(int start, int count) {
                    Toast.makeText(EpisodeBuyActivity.this, R.string.loading_episode_fail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onEpisodesLoaded(int progress, int total, ArrayList<ComicDetailEpisodesResult.ComicEpisode> overview) {
                    buyEpisode(episodeId);
                }
            });
        }
    }

    /**
     * Removing the view from the container and releasing the ad are independent, so a null
     * container still releases the ad. Clearing the listener stops the dropped ad from calling
     * adListener.
     */
    protected final void removeAdView(ViewGroup container) {
        if (container != null) {
            container.removeView(adView);
        }
        if (adView != null) {
            adView.setListener(null);
            adView = null;
        }
    }

    /**
     * Unlike ensureEpisodeLoaded, this never loads a missing episode; if it is not cached, the
     * user only sees a toast. onAdClosed calls it with a type 1000 event.
     */
    protected void buyWithReward(int episodeId, PayClickEvent payEvent) {
        final ComicDetailEpisodesResult.ComicEpisode episode = EpisodeCache.findEpisodeById(comicDetail.comicId, episodeId);
        if (episode != null) {
            EpisodePurchase.dispatchByAction(comicDetail.comicId, episode, payEvent, episodeListener);
        } else {
            Toast.makeText(this, R.string.loading_episode_fail, Toast.LENGTH_SHORT).show();
        }
    }

    protected final String currentAdVendor() {
        // Null when no ad is attached, and passed to analytics that way.
        return (adView != null) ? adView.getAdVendor() : null;
    }

    protected ComicDetailEpisodesResult.ComicEpisode getCachedEpisode(int episodeId) {
        return EpisodeCache.findEpisodeById(comicDetail.comicId, episodeId);
    }

    @Override
    protected void handleHandlerMessage(Message msg) {
        super.handleHandlerMessage(msg);
        // Message 10000 retries the pending unlock with the stored id and order.
        if ((msg.what == 10000) && (comicDetail != null)) {
            // 没有漫画信息的时候, 不自动解锁
            ensureEpisodeLoaded(pendingEpisodeId, pendingEpisodeOrder);
        }
    }

    protected ComicDetailEpisodesResult.ComicEpisode getEpisodeByOrder(int order) {
        // Looks up by position in the cached list, not by episode id.
        return EpisodeCache.findEpisodeByIndex(comicDetail.comicId, order);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The ad view sees every activity result before this class checks for its own request
        // code.
        if (adView != null) {
            adView.onActivityResult(requestCode, resultCode, data);
        }
        // Only request 1000 with result 1005 and non-null data is handled. pay_success true shows
        // dialog 1019 and refreshes the full profile; false or a missing extra calls onPayFailed.
        if (requestCode == 1000) {
            if (1005 == resultCode && null != data) {
                boolean success = data.getBooleanExtra("pay_success", false);
                if (success) {
                    showDialogById(1019);

                    HttpApi.fetchUserProfileAll(new ResultListener() {
                        @Override
                        public void onResult(ResponseData data) {
                            // Only replies tagged USER_PROFILE_REQUEST are handled. A null payload
                            // shows a toast, while an unsuccessful result returns silently.
                            if (ErrorCodes.USER_PROFILE_REQUEST == data.code) {
                                dismissProgressDialog();
                                if (data.data != null) {
                                    UserProfileResult result = (UserProfileResult) data.data;
                                    if (result.isSuccess()) {
                                        UserProfileResult.UserProfileData profile = result.data;
                                        // The token is cleared before the fresh profile is
                                        // applied, in the same order as onCheckUserLoginValidity.
                                        UserSession.getInstance().clearAccessToken(EpisodeBuyActivity.this);
                                        UserSession.getInstance().updateFromProfile(EpisodeBuyActivity.this, profile);

                                        onUserProfileUpdated();
                                    }
                                } else {
                                    showToast(EpisodeBuyActivity.this, R.string.update_user_profile_failed);
                                }
                            }
                        }
                    });
                } else {
                    onPayFailed();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckUserLoginValidity(UserProfileResult result) {
        if (result.isSuccess()) {
            UserSession.getInstance().clearAccessToken(EpisodeBuyActivity.this);
            UserSession.getInstance().updateFromProfile(EpisodeBuyActivity.this, result.data);
        } else {
            PrefsHelper.logout(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before loadUserState so that the async reply posted to eventBus has
        // a subscriber.
        registerEventBus();
        loadUserState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
        if (shareData != null) {
            // Recycles only a thumbnail that exists and is not already recycled.
            if ((shareData.thumbnail != null) && !shareData.thumbnail.isRecycled()) {
                shareData.thumbnail.recycle();
            }
        }
        if (adView != null) {
            adView.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.onPause();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError error) {
        // Handles a failed auto-buy toggle only for the shown comic; a missing cartoon_id becomes
        // -1, which never matches a real id.
        if (error.code == ErrorCodes.AUTO_BUY_REQUEST) {
            dismissProgressDialog();
            int comicId = error.extras.getInt("cartoon_id", -1);
            if ((comicDetail != null) && (comicId == comicDetail.comicId)) {
                int result = error.extras.getInt("type", 0);
                // type 1 was an attempt to turn it on and -1 an attempt to turn it off; any other
                // value shows no toast.
                if (result == 1) {
                    showToast(this, R.string.open_auto_buy_episode_failed);
                } else if (result == -1) {
                    showToast(this, R.string.close_auto_buy_episode_failed);
                }

                // 修改显示的状态
                int status = SubscribeStatusCache.getStatus(comicId);

                // Restores the UI to the last cached status, since the toggle may already show the
                // new state.
                onAutoBuyChanged(status);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (adView != null) {
            // Forwards permission results so the ad view can finish its own requests.
            adView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Share data and subscription status are refreshed each time the screen becomes visible.
        prepareShareData();
        if (adView != null) {
            adView.onStart();
        }

        // Logged out or without a comic, the hook receives 0, which the auto-buy switch treats as
        // neither on (1) nor off (-1).
        if ((comicDetail != null) && UserSession.hasAccessToken()) {
            SubscribeStatusCache.requestSubscribeStatus(comicDetail.comicId, new SubscribeStatusCache.SubscribeCallback() {
                @Override
                public void onResult(int result) {
                    onAutoBuyChanged(result);
                }
            });
        } else {
            onAutoBuyChanged(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adView != null) {
            adView.onStop();
        }
    }

    public ComicDetailEpisodesResult.ComicEpisode findEpisodeInList(ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes, int episodeId) {
        // Matching rules belong to EpisodeFinder; this only supplies the current comic.
        return EpisodeFinder.find(comicDetail, episodes, episodeId);
    }

    protected ArrayList<ComicDetailEpisodesResult.ComicEpisode> getEpisodeList() {
        // Returns null when no comic is set, so callers must handle null.
        if (comicDetail != null) {
            return EpisodeCache.getCachedEpisodes(comicDetail.comicId);
        }
        return null;
    }

    /**
     * Replaces any existing ad. A null container leaves no ad attached, and isAdReady then stays
     * false.
     */
    protected final void attachAdView(ViewGroup container) {
        if (adView != null) {
            removeAdView(container);
        }
        if (container != null) {
            adView = new InterstitialAdView(this);
            // Force-loads with the unlock key; the listener is set before load so that load
            // results reach adListener.
            adView.setForceLoad(true);
            adView.setAdKey(AppConfig.getUnlockKey());
            adView.setListener(adListener);
            adView.load();

            container.addView(adView);
        }
    }

    @Override
    protected Fragment createDialogFragmentByTagWithBundle(String tag, Bundle args) {
        Fragment fragment = super.createDialogFragmentByTagWithBundle(tag, args);
        // Every ViewDialogFragment built by the base class gets fragmentListener, so its string
        // result triggers onBuyFailed.
        if (fragment instanceof ViewDialogFragment) {
            ViewDialogFragment viewFragment = (ViewDialogFragment)fragment;
            viewFragment.setCallback(fragmentListener);
        }
        return fragment;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeCartoonResult(RequestResult result) {
        // Only auto-buy replies are handled here; other RequestResult codes pass through
        // untouched.
        if (result.code == ErrorCodes.AUTO_BUY_REQUEST) {
            int autoBuyType = result.extras.getInt("type", 0);
            if (result.isSuccess()) {
                int comicId = result.extras.getInt("cartoon_id", -1);
                // The status is cached even for another comic's id, but only the shown comic
                // updates the UI and shows a toast.
                SubscribeStatusCache.putStatus(comicId, autoBuyType);
                if ((comicDetail != null) && (comicId == comicDetail.comicId)) {
                    onAutoBuyChanged(autoBuyType);

                    if (autoBuyType == 1) {
                        showToast(this, R.string.open_auto_buy_episode_success);
                    } else if (autoBuyType == -1) {
                        showToast(this, R.string.close_auto_buy_episode_success);
                    }
                }
            } else {
                if (autoBuyType == 1) {
                    showToast(this, R.string.open_auto_buy_episode_failed);
                } else if (autoBuyType == -1) {
                    showToast(this, R.string.close_auto_buy_episode_failed);
                }

                // On failure the UI reverts to the cached status, as in onRequestError.
                if (comicDetail != null) {
                    int status = SubscribeStatusCache.getStatus(comicDetail.comicId);

                    onAutoBuyChanged(status);
                }
            }
        }
    }

    /**
     * Receives every ShowContentResult from buyListener, after types 1 and 2 have shown the server
     * message.
     */
    protected void onBuyResult(ShowContentResult result) {
    }

    /**
     * Called when a BuyEpisodeInfoEvent carries no episode info.
     */
    protected void onBuyInfoEmpty() {

    }

    /**
     * Called when the insufficient-balance dialog is left by any button and when a
     * ViewDialogFragment reports a result.
     */
    protected void onBuyFailed() {

    }

    @Override
    protected View createDialogView(String tag, Bundle data) {
        // Expects return_message and episode_id arguments, with a fallback text when the message
        // is empty. The episode id is stored as a tag on both buttons and the close button, and
        // their listeners cast it back to Integer; it is -1 when the argument is missing.
        if ("buy_episode_fail_dialog_tag".equals(tag)) {
            String message = data.getString("return_message", null);
            int episodeId = data.getInt("episode_id", -1);

            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.detail_money_empty);
            }

            View mili_dialog_layout = LayoutInflater.from(this).inflate(R.layout.dialog_mili_not_enough_content_view, null);

            TextView textView = (TextView) mili_dialog_layout.findViewById(R.id.item_title);
            textView.setText(message);
            View item_recharge = mili_dialog_layout.findViewById(R.id.item_recharge);
            View item_mission = mili_dialog_layout.findViewById(R.id.item_mission);

            item_recharge.setTag(episodeId);
            item_mission.setTag(episodeId);

            item_recharge.setOnClickListener(rechargeClickListener);
            item_mission.setOnClickListener(missionClickListener);

            IconDialogView iconDialog = new IconDialogView(this);
            iconDialog.setIconResource(R.drawable.ic_mili_not_enough);
            iconDialog.setContentView(mili_dialog_layout);
            iconDialog.setCloseButton(episodeId, lockedEpisodeClickListener);

            return iconDialog;
        } else if ("new_user_login_reward_tag".equals(tag)) {
            // The coupon count comes from the app config passed in by onPayDialogShown.
            int readCoupon = data.getInt("read_coupon");
            View dialog_layout = LayoutInflater.from(this).inflate(R.layout.dialog_new_user_reward_layout, null);

            TextView readCouponView = (TextView) dialog_layout.findViewById(R.id.read_coupon_count);
            readCouponView.setText(getResources().getString(R.string.new_user_read_coupon_count, readCoupon));
            dialog_layout.findViewById(R.id.item_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("new_user_login_reward_tag");

                    // Both login and cancel mark the gift as shown, so onPayDialogShown does not
                    // offer it again.
                    PrefsHelper.setShowGift(EpisodeBuyActivity.this, true);
                    showFastLoginDialog();
                }
            });

            IconDialogView iconDialog = new IconDialogView(this);
            iconDialog.setBigIconResource(R.drawable.ic_reward_icon);
            iconDialog.setContentView(dialog_layout);
            iconDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("new_user_login_reward_tag");
                    PrefsHelper.setShowGift(EpisodeBuyActivity.this, true);
                }
            });

            return iconDialog;
        } else if ("ad_not_fill_dialog_tag".equals(tag)) {
            // Informational only: the confirm button just dismisses the dialog.
            View dialog_layout = LayoutInflater.from(this).inflate(R.layout.dialog_ad_not_fill_content_view, null);

            dialog_layout.findViewById(R.id.item_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("ad_not_fill_dialog_tag");
                }
            });

            IconDialogView iconDialog = new IconDialogView(this);
            iconDialog.setIconResource(R.drawable.ic_ad_not_fill);
            iconDialog.setContentView(dialog_layout);

            return iconDialog;
        } else if ("ADD_FAVORITE_DIALOG_TAG".equals(tag)) {
            // Both choices leave the screen; only confirm adds the comic to favorites first.
            ConfirmMessageView messageView = new ConfirmMessageView(this);
            messageView.setMessage(R.string.add_favorite_dialog_message);
            messageView.setConfirmText(R.string.add_favorite_dialog_ok);
            messageView.setCancelText(R.string.add_favorite_dialog_cancel);

            messageView.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteManager.addFavorite(EpisodeBuyActivity.this, comicDetail);
                    dismissDialog("ADD_FAVORITE_DIALOG_TAG");

                    exitWithTransition();
                }
            });
            messageView.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog("ADD_FAVORITE_DIALOG_TAG");

                    exitWithTransition();
                }
            });
            return  messageView;
        }
        // Unknown tags fall back to the base dialogs.
        return super.createDialogView(tag, data);
    }

    @Override
    public void onClose() {
        // A ViewCallback close only hides the progress dialog.
        dismissProgressDialog();
    }

    @Override
    protected void onLoginFailed(int sequence) {
        super.onLoginFailed(sequence);
        // Drops the deferred action so that a later purchase does not replay it for a user who
        // never logged in.
        pendingBuyRequest = null;
    }

    protected void checkAutoBuy(int comicId) {
        // Registers this activity as the auto-buy loader for the comic; clearAutoBuy undoes it.
        EpisodePurchase.putLoader(comicId, this);
    }

    @Override
    protected void onLoginSucceeded(int sequence) {
        super.onLoginSucceeded(sequence);
        // On reading screens the first-login guide takes precedence. Otherwise the pending unlock
        // resumes only if an episode id above 0 was recorded.
        if (PrefsHelper.getBooleanPref(this, AppConfig.readFirstLoginGuideKey)
                && ((this instanceof ReadActivity) || (this instanceof BookReadActivity))) {
            showDialogWithFlag(AppConfig.readFirstLoginGuideKey, true);
        } else if (pendingEpisodeId > 0) {
            ensureEpisodeLoaded(pendingEpisodeId, pendingEpisodeOrder);
        }
    }

    protected void recordSessionTime() {
        // Sets the reference time that isSessionExpired measures against.
        ComicApps.appStartTime = System.currentTimeMillis();
    }

    /**
     * Receives the auto-buy status: 1 on, -1 off, 0 unknown or logged out, or the cached value
     * after a failure.
     */
    protected void onAutoBuyChanged(int result) {

    }

    /**
     * Forwarded from episodeListener.onBuyFailed.
     */
    protected void onEpisodeError(BuyEpisodeFailed event) {

    }

    /**
     * Forwarded from episodeListener.onBuySuccess.
     */
    protected void onBuyDataLoaded(BuyEpisodeSuccess episodeInfo) {

    }

    protected void onAdLoaded() {

    }

    /**
     * Runs on the UI thread after every ad close, whether or not a reward was granted.
     */
    protected void onAdDismissed() {

    }

    /**
     * Run on the UI thread from adListener.onAdReceived.
     */
    protected void onAdNotFill() {

    }

    /**
     * Run on the UI thread from adListener.onAdFailed with the SDK's vendor and error codes.
     */
    protected void onAdError(int vendor, int error) {

    }

    protected void onPayDialogShown(BuyEpisodeInfoResult.BuyEpisodeInfo episodeInfo) {
        // The new-user reward is offered only when all of these hold: the user is logged out, the
        // gift has not been shown, the new-user flag equals stateNormal, and an app config is
        // cached.
        if (!UserSession.hasAccessToken() && !PrefsHelper.isShowGift(EpisodeBuyActivity.this)
                && (PrefsHelper.getNewUserFlag(this) == AppConfig.stateNormal)) {
            AppConfigResult.AppConfig config = AppDataCache.getAppConfig();
            if (config != null) {
                Bundle args = new Bundle(1);
                args.putInt("read_coupon", config.readCoupon);

                showDialogWithBundle("new_user_login_reward_tag", args);
            }
        }

        if (episodeInfo != null) {
            // An adUnlock of 1 or 2 means ad unlocking is offered, and that offer is reported.
            if ((episodeInfo.adUnlock == 1) || (episodeInfo.adUnlock == 2)) {
                LogDispatcher.reportAd(this, "ad_support", null);
            }
        }
    }

    /**
     * Called when payment returns with pay_success false or missing.
     */
    protected void onPayFailed() {

    }

    /**
     * Called after a successful payment has refreshed and applied the profile.
     */
    protected void onUserProfileUpdated() {

    }

    /**
     * Given to EpisodePurchase for action-based purchases; it drives the ad-unlock and
     * login-before-buy paths.
     */
    private BuyCallback episodeListener = new BuyCallback() {
        @Override
        public void onEpisodeClick(ComicDetailEpisodesResult.ComicEpisode episode) {
            // Remembers the episode so that onAdClosed knows what to unlock after a rewarded ad.
            pendingEpisodeId = episode.id;
            pendingEpisodeOrder = episode.index;
            if (isAdReady()) {
                showInterstitialAd();
            } else {
                showDialog("ad_not_fill_dialog_tag");
            }
        }

        @Override
        public void onBuyClick(PayClickEvent event, ComicDetailEpisodesResult.ComicEpisode episode) {
            // Saves the action and episode before login. onLoginSucceeded then runs
            // ensureEpisodeLoaded, which reaches buyEpisode and replays the event.
            pendingBuyRequest = event;
            pendingEpisodeId = episode.id;
            pendingEpisodeOrder = episode.index;

            showFastLoginDialog();
        }

        @Override
        public void onPositionChanged(int position) {
            // Opens the wallet at the given position.
            showWalletDialog(EpisodeBuyActivity.this, position, "source_read_vip_free_item");
        }

        @Override
        public void onBuySuccess(BuyEpisodeSuccess successEvent) {
            onBuyDataLoaded(successEvent);
        }

        @Override
        public void onBuyFailed(BuyEpisodeFailed failEvent) {
            onEpisodeError(failEvent);
        }
    };

    private StringListener fragmentListener = new StringListener() {
        @Override
        public void onResult(String tag) {
            // Any string result from a dialog fragment counts as an abandoned purchase.
            onBuyFailed();
        }
    };

    /**
     * Recharge button of the insufficient-balance dialog: dismisses it, runs the hook, opens the
     * wallet at position 0, and logs the choice.
     */
    private View.OnClickListener rechargeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog("buy_episode_fail_dialog_tag");

            onBuyFailed();
            showWalletDialog(EpisodeBuyActivity.this, 0, "source_read_buy_failed_dialog");

            int comicId = comicDetail == null ? -1 : comicDetail.comicId;
            // The tag was set to the episode id when the dialog view was built.
            int episodeId = (Integer) v.getTag();
            LogDispatcher.reportReadRecharge(EpisodeBuyActivity.this, comicId, episodeId, AnalyticsUtil.getTypeName(comicDetail.type));
        }
    };

    /**
     * Task button: opens the web page when logged in, otherwise asks the user to log in first.
     */
    private View.OnClickListener missionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog("buy_episode_fail_dialog_tag");

            onBuyFailed();

            // 需要检测是否已经登录
            if (UserSession.hasAccessToken()) {
                PrefsHelper.openWebPage(EpisodeBuyActivity.this);
            } else {
                showFastLoginDialog();
            }

            int comicId = comicDetail == null ? -1 : comicDetail.comicId;
            int episodeId = (Integer) v.getTag();
            LogDispatcher.reportReadPoints(EpisodeBuyActivity.this, comicId, episodeId, AnalyticsUtil.getTypeName(comicDetail.type));
        }
    };

    /**
     * Close button of the insufficient-balance dialog: dismisses it and logs the close.
     */
    private View.OnClickListener lockedEpisodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog("buy_episode_fail_dialog_tag");

            onBuyFailed();

            int comicId = comicDetail == null ? -1 : comicDetail.comicId;
            int episodeId = (Integer) v.getTag();
            LogDispatcher.reportReadClose(EpisodeBuyActivity.this, comicId, episodeId, AnalyticsUtil.getTypeName(comicDetail.type));
        }
    };

    /**
     * Given to EpisodePurchase.openEpisodeById and openEpisodeByIdWithAction; types 1 and 2 show
     * the server message.
     */
    private ShowContentListener buyListener = new ShowContentListener() {

        @Override
        public void onShowContent(ShowContentResult result) {
            int code = result.type;
            if ((code == 1) || (code == 2)) {
                showToastText(EpisodeBuyActivity.this, result.message);
            }
            onBuyResult(result);
        }

        @Override
        public void onBuyEpisodeInfo(BuyEpisodeInfoEvent event) {
            if (event.episodeInfo != null) {
                onPayDialogShown(event.episodeInfo);
            } else {
                onBuyInfoEmpty();
            }
        }
    };

    /**
     * Callbacks that reach UI hooks are posted with runOnUiThread.
     */
    private AdListener2 adListener = new AdListener2() {
        @Override
        public void onAdMessage(String errorMessage) {

        }

        @Override
        public void onAdFailed(final int vendor, final int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAdError(vendor, errorCode);
                }
            });
        }

        @Override
        public void onAdClicked(int vendor) {

        }

        @Override
        public void onAdDisplayed(int vendor) {

        }

        @Override
        public void onAdClosed(final int vendor, final boolean canReward) {
            AdLogger.debug(TAG, "onAdDismiss: vendor = " + vendor + " | reward = " + canReward);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogDispatcher.reportAd(EpisodeBuyActivity.this, "ad_dismiss_success", AdManager.vendorKeyAt(vendor));
                    // A granted reward unlocks pendingEpisodeId with a type 1000 event; otherwise
                    // the user is told that a full watch is needed.
                    if (canReward) {
                        PayClickEvent payEvent = new PayClickEvent();
                        payEvent.type = 1000;
                        buyWithReward(pendingEpisodeId, payEvent);
                    } else {
                        LogDispatcher.reportAd(EpisodeBuyActivity.this, "ad_support", null);
                        Toast.makeText(getApplicationContext(), R.string.ad_unlock_need_reward_message, Toast.LENGTH_SHORT).show();
                    }

                    onAdDismissed();
                }

            });
        }

        @Override
        public void onAdReceived(int vendor) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAdNotFill();
                }
            });
        }
    };

    /**
     * Acts only on real transitions: checked while the cached status is -1 turns it on, and
     * unchecked while it is 1 turns it off. Other cases do nothing, such as status 0 or the box
     * being set to match the cached status, so redrawing the UI posts no request.
     */
    protected CompoundButton.OnCheckedChangeListener autoBuyCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (comicDetail != null) {
                int oldStatus = SubscribeStatusCache.getStatus(comicDetail.comicId);
                if (isChecked && (oldStatus == -1)) {
                    setAutoBuyState(comicDetail.comicId, 1);

                    // Analytics receive 1 for on and 0 for off, not the -1 sent to the server.
                    LogDispatcher.reportReadAutoPay(EpisodeBuyActivity.this, 1, comicDetail.comicId, AnalyticsUtil.getTypeName(comicDetail.type));
                } else if (!isChecked && (oldStatus == 1)) {
                    setAutoBuyState(comicDetail.comicId, -1);

                    LogDispatcher.reportReadAutoPay(EpisodeBuyActivity.this, 0, comicDetail.comicId, AnalyticsUtil.getTypeName(comicDetail.type));
                }
            }
        }
    };
}
