/*
 * Connects a Play Billing client and reports purchases, consumption and connection state to one
 * BillingListener. The constructor connects at once, and a successful setup reports onConnected
 * and then queries owned purchases. Each public request passes through executeWhenReady, which
 * runs the work now when the client is connected and ready, or reconnects and runs it after setup
 * succeeds. Purchasing chains a product-details query into launching the flow with the first
 * result.
 */
package app.billing;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager  implements PurchasesUpdatedListener{

    private boolean connected;

    /**
     * Null after endConnection succeeds; from then on executeWhenReady drops every later request
     * instead of reconnecting.
     */
    private BillingClient client;

    /**
     * May be null; each callback checks it, so results are dropped when there is no listener.
     */
    private BillingListener listener;

    public BillingManager(Application application, BillingListener billingListener) {
        BillingClient.Builder builder = BillingClient.newBuilder(application);
        builder.setListener(this);
        builder.enablePendingPurchases();
        client = builder.build();

        listener = billingListener;

        startConnection(this::onBillingReady);
    }

    public void consumePurchase(String purchaseToken) {
        executeWhenReady(() -> consume(purchaseToken));
    }

    /**
     * Work runs directly only when the connected flag and client.isReady() both hold. Otherwise a
     * new connection is started and the work runs in its setup callback, so the work is lost if
     * setup does not return OK.
     */
    private void executeWhenReady(Runnable runnable) {
        if (client == null) return;
        if (connected && client.isReady()) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    private void consume(String purchaseToken) {
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchaseToken);
        ConsumeParams params = builder.build();
        client.consumeAsync(params, (billingResult, s) -> {
            onConsumeResponse(billingResult, s);
        });
    }

    private void startConnection(Runnable runnable) {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // A non-OK result neither sets the flag nor runs the pending work, and no listener
                // is told.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (runnable != null) runnable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; reconnecting waits for the next executeWhenReady call.
                connected = false;
            }
        });
    }

    public void endConnection() {
        // A client that is not ready is kept, so later requests can still reconnect it.
        if (client != null && client.isReady()) {
            client.endConnection();
            client = null;
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

        // Purchases from the flow arrive here with the flag false, unlike query results. An OK
        // result with a null or empty list reports nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list != null && !list.isEmpty() && listener != null) {
                listener.onPurchasesUpdated(list, false);
            }
        } else if (BillingClient.BillingResponseCode.ITEM_UNAVAILABLE == billingResult.getResponseCode()) {

            // Only ITEM_UNAVAILABLE is forwarded, as onDisconnected; any other error code, a user
            // cancel included, produces no callback.
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    /**
     * If the details query fails or finds nothing, no flow starts and nobody is told.
     */
    public void purchaseItem(Activity activity, String skuType, String skuId) {
        List<String> list = new ArrayList<>();
        list.add(skuId);
        querySkuDetailsAsync(list, skuType, skuDetails -> {
            startPurchase(activity, skuDetails);
        });
    }

    private void startPurchase(Activity activity, List<SkuDetails> list) {
        if (list != null && !list.isEmpty()) {
            executeWhenReady(() -> launchBillingFlow(list, activity));
        }
    }

    private void onBillingReady() {

        if (listener != null) {
            listener.onConnected();
        }

        queryPurchasesAsync();
    }

    public void queryPurchasesAsync() {
        executeWhenReady(this::queryPurchases);
    }

    /**
     * Only success is reported, so the code passed on is always OK; a failed consume gives the
     * listener nothing.
     */
    private void onConsumeResponse(BillingResult billingResult, String outToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (listener != null) {
                listener.onPurchaseSuccess(outToken, billingResult.getResponseCode());
            }
        }
    }

    private void launchBillingFlow(List<SkuDetails> details, Activity activity) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(details.get(0));
        BillingFlowParams params = builder.build();
        client.launchBillingFlow(activity, params);
    }

    /**
     * The synchronous queries finish before the listener is called. Subscriptions are read only if
     * the feature is supported, and they come first in the list, followed by in-app purchases. For
     * example, two subscriptions and one in-app purchase give a three-item list sent with the flag
     * true, and an empty total sends nothing.
     */
    private void queryPurchases() {
        List<Purchase> list = new ArrayList<>();
        Purchase.PurchasesResult purchaseResult = client.queryPurchases(BillingClient.SkuType.INAPP);

        BillingResult subsResponseCode = client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (subsResponseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Purchase.PurchasesResult subsResult = client.queryPurchases(BillingClient.SkuType.SUBS);
            if (subsResult.getPurchasesList() != null && !subsResult.getPurchasesList().isEmpty()) {
                list.addAll(subsResult.getPurchasesList());
            }
        }

        if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchases = purchaseResult.getPurchasesList();
            if (purchases != null && !purchases.isEmpty()) {
                list.addAll(purchases);
            }
        }

        if (!list.isEmpty() && listener != null) {
            listener.onPurchasesUpdated(list, true);
        }
    }

    public void querySkuDetailsAsync(List<String> list, String skuType, SkuDetailsCallback callback) {
        executeWhenReady(() -> querySkuDetails(skuType, list, callback));
    }

    /**
     * The response's list parameter shadows the ids list. The callback gets details only for an OK
     * result with at least one entry.
     */
    private void querySkuDetails(String skuType, List<String> list, SkuDetailsCallback callback) {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setType(skuType);
        builder.setSkusList(list);
        SkuDetailsParams skuDetailsParams = builder.build();
        client.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                    if (list != null && !list.isEmpty() && callback != null){
                        callback.onSkuDetailsResponse(list);
                    }
                }
            }

        });
    }

    public interface SkuDetailsCallback {
        void onSkuDetailsResponse(List<SkuDetails> skuDetails);
    }

    /**
     * The boolean is true for queryPurchases results and false for purchases delivered by the
     * purchase flow.
     */
    public interface BillingListener {
        void onPurchasesUpdated(List<Purchase> purchases, boolean queryPurchases);
        void onPurchaseSuccess(String token, int errorCode);
        void onConnected();
        void onDisconnected();
    }
}
