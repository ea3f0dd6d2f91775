package com.sysato.comic.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.facebook.FacebookSdk;
import com.sysato.comic.activity.RewardActivity;
import com.sysato.comic.apps.PersonActivity;
import com.sysato.comic.apps.RecordActivity;
import com.sysato.comic.apps.WebViewActivity;
import com.sysato.comic.audio.MusicService;
import com.sysato.comic.layouts.person.PersonView;
import com.sysato.comic.logics.MissionReporter;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.BackendTestSupport;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.RegisterResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.webview.QxWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import app.context.SdkConfig;
import app.points.TaskCallback;
import app.points.TaskPointsHelper;
import app.selection.AppUtils;

/**
 * Wallet, recharge, rewards and points against the backend replacement. Play billing is the real
 * library with no store behind it, so a purchase ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletRewardPointsTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class));
        BackendTestSupport.startBackend();
        // the Facebook SDK starts from its own provider on a device; the screens log app events
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("0");
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        }
    }

    @After
    public void tearDown() {
        PrefsHelper.clearUserData(RuntimeEnvironment.getApplication());
        SdkConfig.setAccessToken(null);
        BackendTestSupport.stopBackend();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // the clock moves on too, so frames (layout of new list rows) are drawn
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(what, condition.call());
    }

    /** A new account (no coins) whose token and id the app keeps, as after a login. */
    private static int signUp(String account) throws Exception {
        BackendTestSupport.Answer answer = new BackendTestSupport.Answer();
        PassportApi.register(account, "secret-1", answer);
        RegisterResult result = (RegisterResult) answer.await().data;
        assertTrue(result.isSuccess());
        UserSession.getInstance().setAccessToken(RuntimeEnvironment.getApplication(), result.accessToken);
        UserSession.getInstance().userId = result.userData.userId;
        return result.userData.userId;
    }

    private static int balance() throws Exception {
        BackendTestSupport.Events events = new BackendTestSupport.Events();
        HttpApi.fetchUserProfileAsync(events.bus);
        return events.next(UserProfileResult.class).data.balance;
    }

    private static WebView innerWebView(QxWebView qx) {
        for (int i = 0; i < qx.getChildCount(); i++) {
            if (qx.getChildAt(i) instanceof WebView) {
                return (WebView) qx.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView in the QxWebView");
    }

    @Test
    public void theWalletOpensAfterLoginAndAPurchaseTapEndsUnpaid() throws Exception {
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class).setup().get();
        View walletEntry = ((PersonView) person.findViewById(com.book.fiction.R.id.person_view)).getPersonVipView();
        // not logged in: the wallet asks for a login first and opens nothing
        walletEntry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(person).getNextStartedActivity());
        signUp("wallet.reader@example.com");

        walletEntry.performClick();
        Intent pay = shadowOf(person).getNextStartedActivity();
        assertEquals(PayGoogleActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(UserSession.getInstance().accessToken, pay.getStringExtra("user_token"));

        final PayGoogleActivity wallet = Robolectric.buildActivity(PayGoogleActivity.class, pay).setup().get();
        assertFalse(wallet.isFinishing());
        // wait for the payment items, then tap a coin pack on the page
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = innerWebView((QxWebView) wallet.findViewById(com.book.fiction.R.id.web_view));
        // under the caller's title, the recharge page lists the three packs as links the wallet buys
        assertEquals(wallet.getString(com.book.fiction.R.string.person_my_wallet_text), wallet.getSupportActionBar().getTitle().toString());
        String packs = fetch(shadowOf(page).getLastLoadedUrl());
        for (String sku : new String[] {"coins_100", "coins_300", "coins_1000"}) {
            assertTrue(packs, packs.contains("href=\"truecolor://payment/" + sku + "\""));
        }
        // the pack's link asks Play for that pack's own product
        final java.util.List<String> asked = new java.util.ArrayList<>();
        java.lang.reflect.Field helper = PayGoogleActivity.class.getDeclaredField("payHelper");
        helper.setAccessible(true);
        helper.set(wallet, new app.billing.BillingManager(wallet.getApplication(), wallet) {
            @Override
            public void purchaseItem(Activity activity, String skuType, String skuId) {
                asked.add(skuId);
                super.purchaseItem(activity, skuType, skuId);
            }
        });
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "truecolor://payment/coins_300"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Collections.singletonList("com.book.fiction.coins300"), asked);

        wallet.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(1005, shadowOf(wallet).getResultCode());
        assertFalse(shadowOf(wallet).getResultIntent().getBooleanExtra("pay_success", true));
        assertEquals(0, balance());
    }

    @Test
    public void aPurchaseTheStoreReturnedIsPostedAndListedInTheRecords() throws Exception {
        signUp("record.reader@example.com");
        assertTrue(postPurchaseOfCoins100(1).isSuccess());
        // the same order posted again is not credited twice
        assertEquals(-2002, postPurchaseOfCoins100(1).errorCode);
        assertEquals(100, balance());

        final RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        final ListView list = records.findViewById(com.book.fiction.R.id.recharge_list_view);
        waitFor("one record listed", () -> list.getAdapter().getCount() >= 1
                && list.getAdapter().getItem(0) != null);
    }

    /** What the wallet posts for a 100-coin purchase the store returned (Play reports the pack's product), as order GPA.000n. */
    private static PostResult postPurchaseOfCoins100(int n) throws Exception {
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.000" + n + "\",\"packageName\":\"com.book.fiction\","
                + "\"productId\":\"com.book.fiction.coins100\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-" + n + "\",\"autoRenewing\":false}", "");
        BackendTestSupport.Events events = new BackendTestSupport.Events();
        HttpApi.postGooglePurchase(purchase, AppUtils.toHistoryOrder(purchase), events.bus);
        return events.next(PostResult.class);
    }

    private static String fetch(String url) throws Exception {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    @Test
    public void rechargeHistoryListsANewAccountsNoneAndASeededAccountsRecords() throws Exception {
        signUp("history.reader@example.com");
        Intent pay = new Intent().putExtra("user_token", UserSession.getInstance().accessToken);
        PayGoogleActivity wallet = Robolectric.buildActivity(PayGoogleActivity.class, pay).setup().get();
        wallet.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.book.fiction.R.id.recharge_history));
        Intent history = shadowOf(wallet).getNextStartedActivity();
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, history).setup().get();
        String url = shadowOf(innerWebView((QxWebView) screen.findViewById(com.book.fiction.R.id.web_view))).getLastLoadedUrl();
        // the web layer sends the account's token with the page's address
        assertTrue(fetch(url).contains("No recharges yet."));
        BackendTestSupport.Answer login = new BackendTestSupport.Answer();
        PassportApi.login("reader@example.com", "reader-password", login);
        String seeded = url.replace(UserSession.getInstance().accessToken, ((LoginResult) login.await().data).access_token);
        assertTrue(fetch(seeded).contains("+1000 coins, 9.99"));
    }

    @Test
    public void aRewardShowsAsThisMonthsAmountAndEachTabRanksItsOwnPeriod() throws Exception {
        signUp("rich.rewarder@example.com");
        assertTrue(postPurchaseOfCoins100(2).isSuccess());
        BackendTestSupport.Events events = new BackendTestSupport.Events();
        HttpApi.requestReward(RuntimeEnvironment.getApplication(), 101, 10, events.bus);
        assertTrue(events.next(PostResult.class).isSuccess());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardActivity.class).putExtra("detail_id", 101);
        final RewardActivity reward = Robolectric.buildActivity(RewardActivity.class, intent).setup().get();
        final android.widget.TextView count = reward.findViewById(com.book.fiction.R.id.user_reward_count);
        final android.widget.TextView updated = reward.findViewById(com.book.fiction.R.id.reward_update_time);
        waitFor("this month's reward shown", () -> count.getText().toString().equals("Rewarded this month: 10pt"));
        assertTrue(updated.getText().toString(), updated.getText().toString().matches("Updated \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // the seeded fan's reward is an old one: ranked in total, not this month
        waitFor("both rankings listed", () -> ranking(reward, 1) != null && findByText(ranking(reward, 1), "Harbor Reader") != null
                && ranking(reward, 2) != null && findByText(ranking(reward, 2), "Paper Fan") != null);
        assertEquals(null, findByText(ranking(reward, 1), "Paper Fan"));
    }

    /** The list of the reward tab of the given type (1 this month, 2 in total), once it exists. */
    private static View ranking(RewardActivity reward, int type) {
        for (Fragment f : reward.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("reward_type_id") == type) {
                return f.getView();
            }
        }
        return null;
    }

    @Test
    public void theRankingListsTheServerDataAndANewAccountsRewardIsRefused() throws Exception {
        signUp("new.rewarder@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardActivity.class).putExtra("detail_id", 101);
        final RewardActivity reward = Robolectric.buildActivity(RewardActivity.class, intent).setup().get();
        // the seeded rewards of title 101 are listed on the ranking tab
        waitFor("ranking listed", () -> findByText(reward.getWindow().getDecorView(), "Harbor Reader") != null);

        reward.findViewById(com.book.fiction.R.id.reward_button_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = reward.getSupportFragmentManager().findFragmentByTag("REWARD_BOTTOM_DIALOG_TAG");
        assertNotNull("the amount picker", sheet);
        View ten = findByTag(((androidx.fragment.app.DialogFragment) sheet).getDialog().getWindow().getDecorView(), 0);
        assertNotNull("the 10 coins item", ten);
        // the item's art shows its amount
        assertEquals(com.book.fiction.R.drawable.reward_less_item,
                shadowOf(((android.widget.ImageView) ten).getDrawable()).getCreatedFromResId());
        ten.performClick();
        waitFor("refusal shown", () -> "Not enough coins".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, balance());
    }

    @Test
    public void theAmountPickerClosesWhenTheScreenIsRecreated() throws Exception {
        signUp("sheet.rewarder@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardActivity.class).putExtra("detail_id", 101);
        ActivityController<RewardActivity> controller = Robolectric.buildActivity(RewardActivity.class, intent).setup();
        controller.get().findViewById(com.book.fiction.R.id.reward_button_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("REWARD_BOTTOM_DIALOG_TAG"));
        // as on a rotation: the picker's view can't come back, so no empty sheet stays
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("REWARD_BOTTOM_DIALOG_TAG"));
    }

    private static View findByText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findByTag(View view, Object tag) {
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByTag(group.getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aPointsTaskIsPostedAndItsPointsShown() throws Exception {
        final int userId = signUp("points.reader@example.com");
        Activity activity = Robolectric.buildActivity(PersonActivity.class).setup().get();
        MissionReporter.reportLaunchMission(activity);
        waitFor("points toast", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("+10 points"));

        final int[] points = {-1};
        TaskPointsHelper.loadTasksInfo(userId, "app", String.valueOf(MissionReporter.appId), new TaskCallback() {
            @Override
            public void onTasksLoaded(int coins, boolean signedUp, int infoTasksWaitCompleted) {
                points[0] = coins;
            }

            @Override
            public void onTasksFailed() {
                points[0] = -2;
            }
        });
        waitFor("tasks info", () -> points[0] != -1);
        assertEquals(10, points[0]);
    }
}
