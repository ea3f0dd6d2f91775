/*
 * Hosts a web payment page and connects it to Google Play billing. onCreate reads the user token
 * and page URL from the intent, loads the page, creates a private EventBus and a BillingManager,
 * and requests the payment item list. The reply fills two parallel lists: product ids, and the
 * names passed to purchaseItem. When the page navigates to a payment link, the matching name is
 * looked up and a purchase starts. Purchase updates are uploaded to the server, and the server's
 * reply, delivered on the bus, decides whether the purchase is consumed and verified. Back or Home
 * returns a result holding whether onPurchaseSuccess fired and the recharge type.
 */
package com.sysato.comic.billing;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import analytics.LogDispatcher;
import app.billing.BillingManager;
import app.config.ErrorCodes;
import app.selection.AppUtils;

import com.android.billingclient.api.Purchase;
import com.blankj.utilcode.util.ToastUtils;
import com.book.fiction.R;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.apps.WebViewActivity;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.PaymentItemResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestError;
import com.bravovio.webview.QxWebView;
import com.bravovio.webview.WebViewCallbacks;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayGoogleActivity extends DarkTitleBarActivity implements BillingManager.BillingListener {
    private static final String TAG = ComicLog.buildTag("PayGoogleActivity");
    private FrameLayout webContainer;
    private QxWebView webView;
    private BillingManager payHelper;
    private String userToken;
    private String webViewUrl;
    /**
     * Set once onPurchaseSuccess runs and never cleared; sent as pay_success when the page is
     * left.
     */
    private boolean hasPaid;
    /**
     * Stays -1 only when the intent has no extras; otherwise readIntent overwrites it from the
     * "type" extra, which Bundle.getInt turns into 0 when absent.
     */
    private int rechargeType = -1;
    private View loadingView;
    private View errorView;
    /**
     * Filled together with productNames by onPaymentItemsEvent under the same itemId filter, so
     * index i of both lists refers to the same item; launchPurchase depends on this.
     */
    private final List<String> productIds = new ArrayList<>();
    private final List<String> productNames = new ArrayList<>();
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            PrefsHelper.showSslErrorDialog(view, PayGoogleActivity.this, handler);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri data = Uri.parse(url);
            String scheme = data.getScheme();

            if ("truecolor".equals(scheme)) {
                String host = data.getHost();
                String path = data.getPath();
                String[] split = path.split("/");

                String type = null;
                if (split.length > 1) {
                    type = split[1];
                }

                if ("payment".equals(host)) {
                    if ("subscription".equals(type)) {
                        // A subscription link without a third segment is still consumed (returns
                        // true) but starts no purchase.
                        if (split.length > 2) {
                            launchPurchase(split[2], productIds, productNames, "subs");
                        }

                    } else {
                        launchPurchase(type, productIds, productNames, "inapp");
                    }

                    return true;
                }
            } else if ("truecolor.manga".equals(scheme)) {
                handleUrl(url);
                return true;
            }

            // truecolor links with any host other than payment reach this default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * Callbacks the QxWebView uses to reach the activity; several are empty, getPageUrl answers
     * with the session access token and getUserAgent with the stored user-info JSON.
     */
    private WebViewCallbacks qxWebClient = new WebViewCallbacks() {
        @Override
        public void destroyPage() {
            PayGoogleActivity.this.finish();
        }

        @Override
        public void reloadPage() {

        }

        @Override
        public void setTextZoom(int size) {

        }

        @Override
        public void stopLoading() {
            // Hides the spinner and reveals the page; the error view is left as it is.
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void setCookie(String name, String value, boolean sessionOnly) {

        }

        @Override
        public String getPageUrl() {
            return UserSession.getInstance().accessToken;
        }


        @Override
        public void onResume() {
            // Produces the same state as onReceivedError: error view shown, page hidden.
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void loadUrl(String url) {
            // The URL reported by the page becomes the activity title.
            setTitle(url);
        }

        @Override
        public boolean shouldOverrideUrl(String url) {
            return false;
        }

        @Override
        public void setScrollPosition(int scrollY) {
            // the page asks for a login
            showFastLoginDialog();
        }

        @Override
        public void clearCache() {

        }

        @Override
        public String getUserAgent() {
            return PrefsHelper.getUserInfoJson(getApplicationContext());
        }
    };

    private void addProductNames(PaymentItemResult.PaymentItemResultData[] items, List<String> names) {
        // Stores shopId for each item that has an itemId; addProductIds uses the same filter,
        // keeping both lists the same length and order.
        for (PaymentItemResult.PaymentItemResultData item : items) {
            if (item.itemId != null) {
                names.add(item.shopId);
            }
        }
    }

    private void addProductIds(PaymentItemResult.PaymentItemResultData[] items, List<String> ids) {
        for (PaymentItemResult.PaymentItemResultData item : items) {
            if (item.itemId != null) {
                ids.add(item.itemId);
            }
        }
    }

    private void handlePurchase(PostResult payResult) {
        // Consumes the purchase named by the "pay_purchase" extra; nothing happens when extras are
        // missing or the value is empty.
        Bundle bundle = payResult.extras;
        if (bundle != null) {
            String productId = bundle.getString("pay_purchase", null);
            if (!TextUtils.isEmpty(productId)) {
                payHelper.consumePurchase(productId);
            }
        }
    }

    private void bindEventBus() {
        // Requests the payment item list on the activity's bus; a successful reply is handled in
        // onPaymentItemsEvent.
        HttpApi.fetchPaymentItems(eventBus);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            userToken = intent.getExtras().getString("user_token", null);
            webViewUrl = intent.getExtras().getString("web_view_url", null);
            rechargeType = intent.getExtras().getInt("type");
            String source = intent.getExtras().getString("source", "source_unknown");
            LogDispatcher.reportRechargeFrom(this, source);
        }

        // The URL is replaced by its HttpRequest getUriStr form before it is loaded. A missing
        // user token calls exitWithTransition, but onCreate still continues its setup after this
        // returns.
        HttpRequest httpRequest = HttpRequest.create(webViewUrl);
        webViewUrl = httpRequest.getUriStr();
        if (userToken == null) {
            exitWithTransition();
        }
    }

    private void launchPurchase(String product, List<String> productIds, List<String> productNames, String skuType) {
        // Finds the position of product in productIds and buys the name at the same position. If
        // product is absent, index ends at productIds.size(), which equals productNames.size(), so
        // no purchase starts; the same holds while both lists are still empty. Example: ids [a, b]
        // and names [na, nb] with product b give index 1 and purchaseItem(..., nb).
        int index = 0;
        for (String id : productIds) {
            if (product.equals(id)) {
                break;
            }
            index++;
        }

        if (index < productNames.size()) {
            String name = productNames.get(index);
            payHelper.purchaseItem(this, skuType, name);
        }
    }

    private void verifyOrder(String payOriginJson) {
        // Hands the raw purchase JSON to PurchaseReporter together with the billing manager.
        PurchaseReporter.reportPurchase(this, payOriginJson, payHelper);
    }

    private void finishWithResult() {
        // Sets result code 1005 with pay_success and type, and logs the recharge status as 1 or 0;
        // it does not close the page, so each caller follows it with exitWithTransition.
        Intent intent = new Intent();
        intent.putExtra("pay_success", hasPaid);
        intent.putExtra("type", rechargeType);
        setResult(1005, intent);
        ComicLog.logSilent(TAG, "dispatchKeyEvent: mHasPay= " + hasPaid);
        ComicLog.logSilent(TAG, "dispatchKeyEvent: mRechargeType= " + rechargeType);
        LogDispatcher.reportRechargeStatus(this, hasPaid ? 1 : 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // Back is handled on key-down and consumed, so the result is always set before
        // exitWithTransition.
        if (action == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            exitWithTransition();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onPurchaseSuccess(String errorMsg, int responseCode) {
        // Both parameters are ignored; only the toast and the flag change.
        showToast(getApplicationContext(), R.string.billing_success);
        hasPaid = true;
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchaseList, boolean isBySubscriptionApi) {
        // Auto-renewing purchases go to the subscription endpoint; other purchases are uploaded
        // unless their first SKU contains "auto", and those are skipped here. Both uploads pass
        // eventBus, whose replies onPostEvent and onRequestError filter by
        // ErrorCodes.PAYMENT_REQUEST.
        if (purchaseList != null && !purchaseList.isEmpty()) {
            for (Purchase purchase : purchaseList) {
                if (purchase.isAutoRenewing()) {
                    HttpApi.postSubscribePurchase(purchase, AppUtils.toHistoryOrder(purchase), eventBus);
                } else {
                    if (!purchase.getSkus().get(0).contains("auto")) {
                        showToast(getApplicationContext(), R.string.billing_upload);
                        HttpApi.postGooglePurchase(purchase, AppUtils.toHistoryOrder(purchase), eventBus);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_web_view);
        // Must run before loadUrl so that webViewUrl is set and normalized.
        readIntent();
        webContainer = (FrameLayout) findViewById(R.id.parent_web_view);
        loadingView = findViewById(R.id.web_loading_view);
        errorView = findViewById(R.id.web_loading_error_view);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                webView.loadUrl(webViewUrl);
            }
        });
        webView = (QxWebView) findViewById(R.id.web_view);
        webView.loadUrl(webViewUrl);
        webView.setQxWebClient(qxWebClient);
        webView.setWebViewClient(webViewClient);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The bus is created and this activity registered before bindEventBus, so the payment-item
        // reply posted to it has a subscriber.
        eventBus = new EventBus();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // BillingManager reports back through this activity's BillingListener methods.
        payHelper = new BillingManager(getApplication(), PayGoogleActivity.this);
        bindEventBus();

        getLifecycle().addObserver(new PageObserver(this, "46"));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.pay_google_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its container before it is destroyed.
        if (webView != null) {
            webContainer.removeView(webView);
            webView.removeAllViews();
            webView.destroyWebView();
        }
        handler.removeCallbacks(null);
        // Unregisters so that no later bus reply reaches the destroyed activity.
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        if (payHelper != null) {
            payHelper.endConnection();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home behaves like Back: the result is set first, then the page exits.
        if (id == android.R.id.home) {
            finishWithResult();
            exitWithTransition();
            return true;
        } else if (id == R.id.recharge_history) {
            // Opens the recharge history page in a separate WebViewActivity with a slide-in
            // transition.
            Intent historyIntent = new Intent();
            historyIntent.setClass(this, WebViewActivity.class);
            historyIntent.putExtra("web_view_url", ErrorCodes.getRechargeHistoryUrl());
            startActivity(historyIntent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaymentItemsEvent(PaymentItemResult itemResult) {
        // The lists are only ever appended to, so a second successful reply adds its items after
        // the first batch; positions stay aligned because both lists receive the same items.
        if ("success".equals(itemResult.status)) {
            if (itemResult.items != null && itemResult.items.length > 0) {
                addProductIds(itemResult.items, productIds);
                addProductNames(itemResult.items, productNames);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEvent(PostResult payResult) {
        // State 2 only shows the pending hint and neither consumes nor verifies. Any other state
        // (default 1) consumes the purchase unless it is an auto-renewing subscription, then
        // verifies the order.
        if (ErrorCodes.PAYMENT_REQUEST == payResult.code) {
            if (payResult.isSuccess()) {
                Bundle bundle = payResult.extras;
                if (bundle != null) {
                    boolean isAutoRenewingSubs = bundle.getBoolean("is_auto_subs", false);
                    String payOriginJson = payResult.extras.getString("pay_origin_json", "");
                    int purchaseState = payResult.extras.getInt("state", 1);
                    if (purchaseState == 2) { //PENDING
                        ToastUtils.showShort(getString(R.string.payment_gp_pay_google_pending_hint));
                    } else {
                        if (!isAutoRenewingSubs) {
                            handlePurchase(payResult);
                        }

                        verifyOrder(payOriginJson);
                    }
                }
            } else {
                // An error reply with code -2002 is handled like success: the purchase is consumed
                // and verified. Any other failure schedules queryPurchasesAsync on handler after
                // 60000 ms (one minute).
                if ("error".equals(payResult.status) && payResult.errorCode == -2002) {
                    handlePurchase(payResult);
                    Bundle bundle = payResult.extras;
                    if (bundle != null) {
                        verifyOrder(bundle.getString("pay_origin_json", ""));

                    }
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            payHelper.queryPurchasesAsync();
                        }
                    }, 60000);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestError(RequestError requestError) {
        // Only payment upload failures produce a toast; other request errors on this bus are
        // ignored.
        if (ErrorCodes.PAYMENT_REQUEST == requestError.code) {
            showToast(getApplicationContext(), R.string.billing_upload_fail);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {
        // When the billing connection drops, the page is replaced by the fixed payment portal
        // page, normalized through HttpRequest like the start URL.
        if (webView != null) {
            HttpRequest r = HttpRequest.create("https://www.pay-portal.example/website/payment/index");
            webView.loadUrl(r.getUriStr());
        }
    }
}
