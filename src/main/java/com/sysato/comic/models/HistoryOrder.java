package com.sysato.comic.models;

/**
 * A Google Play order as it is uploaded for verification: the order id, the purchase time (text,
 * milliseconds) and the receipt and signature, each encrypted with that time
 * (AppUtils.toHistoryOrder). HttpApi.postGooglePurchase, postSubscribePurchase and
 * loadPurchaseResult send it.
 */
public class HistoryOrder {
    public String orderId;
    public String purchaseTime;
    public String encryptedReceipt;
    public String encryptedSignature;
}
