/*
 * Parses a purchase JSON string and drops it if its order id is already in PurchaseHistoryManager.
 * Otherwise it looks up the SKU details for the purchase's first SKU through BillingManager. The
 * callback then logs the purchase, with price, currency and purchase and SKU fields, to Facebook's
 * AppEventsLogger and to LogDispatcher. The order id is saved only inside that callback and only
 * after logging, so a purchase whose SKU lookup returns no details is not recorded and will be
 * tried again on a later call. Stored history is also pruned, at most once a day.
 */
package com.sysato.comic.billing;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.appevents.AppEventsLogger;
import com.sysato.comic.db.Purchase.PurchaseHistoryManager;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.UserSession;

import app.billing.BillingManager;
import analytics.LogDispatcher;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONException;

/**
 * Reports one completed in-app purchase to Facebook app events and to StatsHelper. Each purchase
 * is keyed by purchase.getOrderId() in PurchaseHistoryManager so it is reported only once.
 */
public class PurchaseReporter {

    /**
     * Returns before any reporting is done, because the reports happen in the querySkuDetailsAsync
     * callback. A null or empty string, or one that is not valid purchase JSON, ends the call
     * silently.
     */
    public static void reportPurchase(final Context context, final String purchaseString, final BillingManager billingManager) {

        if (TextUtils.isEmpty(purchaseString)) {
            return;
        }

        final Purchase purchase;
        try {
            // The signature is passed as an empty string because it is only needed to build the
            // object.
            purchase = new Purchase(purchaseString, "");
        } catch (JSONException e) {
            return;
        }

        if (PurchaseHistoryManager.getInstance().isPurchased(purchase.getOrderId())) {
            return;
        }

        // Epoch seconds, the same unit as the stored prune time and the deleteBefore cutoff.
        long currentTime = System.currentTimeMillis() / 1000;

        // prune purchase records older than 30 days, at most once a day
        if (currentTime - PrefsHelper.getDeletePurchaseHistoryTime() > 24 * 60 * 60) {
            // The cutoff is 30 days in seconds: 30 × 24 × 3600 = 2,592,000 seconds before now.
            PurchaseHistoryManager.getInstance().deleteBefore(currentTime - 30 * 24 * 3600);
            PrefsHelper.setDeletePurchaseHistoryTime(currentTime);
        }

        // Only the first SKU is used, so a purchase holding several SKUs is reported as that one
        // product.
        final String sku = purchase.getSkus().get(0);
        List<String> skuList = new ArrayList<String> ();
        skuList.add(sku);
        billingManager.querySkuDetailsAsync(skuList, BillingClient.SkuType.INAPP, (List<SkuDetails> result) -> {
            if (result != null && result.size() > 0) {
            SkuDetails skuDetails = result.get(0);
            if (skuDetails != null) {
                String productId = sku;
                // Converts micros to currency units through a double, e.g. 4,990,000 micros
                // becomes 4.99; the BigDecimal keeps the double's exact binary expansion.
                BigDecimal bigDecimalPrice = new BigDecimal(skuDetails.getPriceAmountMicros() / 1000000.0);
                Bundle parameters = new Bundle(12);

                parameters.putCharSequence("fb_iap_product_id", productId);
                parameters.putCharSequence("fb_iap_purchase_time",   String.valueOf(purchase.getPurchaseTime()));
                parameters.putCharSequence("fb_iap_purchase_token", purchase.getPurchaseToken());
                parameters.putCharSequence("fb_iap_package_name", purchase.getPackageName());
                parameters.putCharSequence("fb_iap_subs_auto_renewing",  Boolean.toString(purchase.isAutoRenewing()));

                parameters.putCharSequence("fb_iap_product_type", skuDetails.getType());
                parameters.putCharSequence("fb_iap_product_title", skuDetails.getTitle());
                parameters.putCharSequence("fb_iap_product_description", skuDetails.getDescription());
                parameters.putCharSequence("fb_iap_subs_period", skuDetails.getSubscriptionPeriod());
                parameters.putCharSequence("fb_free_trial_period", skuDetails.getFreeTrialPeriod());
                parameters.putCharSequence("fb_intro_price_amount_micros", String.valueOf(skuDetails.getIntroductoryPriceAmountMicros()));
                parameters.putCharSequence("fb_intro_price_cycles", String.valueOf(skuDetails.getIntroductoryPriceCycles()));

                String currencyCode = skuDetails.getPriceCurrencyCode();

                AppEventsLogger logger = AppEventsLogger.newLogger(context);
                logger.logPurchase(bigDecimalPrice, Currency.getInstance(currencyCode), parameters);
                String productType;
                // Any SKU id containing "vip" is tagged "vip"; every other SKU is tagged "rice".
                if(sku.contains("vip")) {
                    productType = "vip";
                } else {
                    productType = "rice";
                }
                try {
                    // Rounds the price to two decimals by formatting with "#.00" and parsing back,
                    // e.g. 4.99 gives "4.99". DecimalFormat uses the default locale's decimal
                    // separator, so where that is a comma parseDouble throws. The catch then skips
                    // only the LogDispatcher report, and the order is still saved below.
                    double logPrice = Double.parseDouble(bigDecimalPrice.toString());
                    DecimalFormat df = new DecimalFormat("#.00");
                    LogDispatcher.reportPurchase(context, sku, productType, Double.parseDouble(df.format(logPrice)),currencyCode, UserSession.getInstance().userId);
                } catch (NumberFormatException e) {
                }

                // Recorded only after both loggers have run, which makes the isPurchased check
                // above stop repeat reports of this order.
                PurchaseHistoryManager.getInstance().savePurchase(purchase.getOrderId());
            }
        }});


    }
}
