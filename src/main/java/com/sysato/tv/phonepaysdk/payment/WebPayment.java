/*
 * Runs one purchase. start stores the activity, product id, extra data and token, and then
 * loadProductList fetches the product list and, after that succeeds, the third-party VIP record.
 * dispatchPayment then either turns the items into PaymentProduct objects for showProducts (mode
 * 1) or opens a WebView checkout page (mode 2). Page script reports the order id and completion
 * status through JsOperation, and shares orderId with retryPay. A back press or confirm re-queries
 * that order, or fails if none was reported, and failed requests or a missing product end in
 * notifyPaymentFailed.
 */
package com.sysato.tv.phonepaysdk.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.phonepaysdk.api.ApiRequests;
import com.sysato.tv.phonepaysdk.config.PaymentConfig;
import com.sysato.tv.phonepaysdk.model.ApiPaymentProducts;
import com.sysato.tv.phonepaysdk.model.ApiPaymentProducts.ProductItem;
import com.sysato.tv.phonepaysdk.model.ApiThirdPartyVip;
import com.sysato.tv.phonepaysdk.model.PaymentProduct;
import com.sysato.tv.phonepaysdk.util.ResourceHelper;
import com.bravovio.web.RequestListener;
import com.bravovio.web.RequestResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class WebPayment extends BasePayment {
	private static final String TAG = "WebPayment";
	/**
	 * Set only after a successful list load; dispatchPayment and openWebPayment return early while
	 * it is null.
	 */
	private ApiPaymentProducts products;
	/**
	 * Null or empty means no VIP expiry, and buildPayUrl then charges the regular amount for
	 * products whose needVip is not "0".
	 */
	private String vipExpireTime;
	/**
	 * Nulled once openWebPayment has built its URL; while it is empty, buildPayUrl takes its
	 * second template.
	 */
	private String accessToken;
	private PaymentLayout layout;
	/**
	 * Set by onReceivedError and reset before each load; while it is true, page titles are not
	 * copied to the title bar.
	 */
	private boolean loadError;
	/**
	 * Used for the window flags, the content view, JsOperation and the SSL dialogs.
	 */
	private Activity activity;

	private int productId;
	private String extraData;

	/**
	 * Written by page script via _getOrderId. While it is empty, retryPay and status 0 report
	 * failure or an error instead of querying.
	 */
	private String orderId;
	/**
	 * Private and never assigned in this class, so queryOrder receives 0 here.
	 */
	private int payChannel;

	/**
	 * Package-private, so only code in the payment package can create instances.
	 */
	WebPayment() {
	}

	/**
	 * The request listeners and openWebPayment read these fields, so they must be stored before
	 * the load starts.
	 */
	@Override
	protected void start(Activity activity, int productId, String extraData,
			String accessToken) {
		this.activity = activity;
		this.productId = productId;
		this.extraData = extraData;
		this.accessToken = accessToken;
		loadProductList();
	}

	/**
	 * Returns true at once; the outcome comes later, through retryPay's failure notice or its
	 * order query.
	 */
	@Override
	public boolean confirm() {
		retryPay();
		return true;
	}

	/**
	 * Chains two requests. The VIP lookup starts only after a successful product list, and each
	 * failure path reaches notifyPaymentFailed exactly once.
	 */
	private void loadProductList() {
		ApiRequests.loadProducts(accessToken, new RequestListener() {
			@Override
			public void onRequestFinished(RequestResponse result) {
				if (result != null && result.data instanceof ApiPaymentProducts) {
					ApiPaymentProducts productList = (ApiPaymentProducts) result.data;
					if ("success".equals(productList.status)
							&& productList.products != null
							&& productList.products.length > 0) {
						products = productList;
						// 用户信息
						ApiRequests.loadThirdPartyVip(PaymentConfig.accessToken, new RequestListener() {
							@Override
							public void onRequestFinished(RequestResponse result) {
								if (result != null && result.data != null
										&& result.data instanceof ApiThirdPartyVip) {
									ApiThirdPartyVip vip = (ApiThirdPartyVip) result.data;
									// A non-null vip record is enough to continue; an empty
									// vipExpireTime only changes pricing later.
									if (vip.vip != null) {
										vipExpireTime = vip.vip.vipExpireTime;
										dispatchPayment();
										return;
									}
								}

								notifyPaymentFailed();
							}
						});

						// Returns so the failure call below does not also fire while the VIP
						// request is pending.
						return;
					}
				}

				notifyPaymentFailed();
			}
		});
	}

	/**
	 * With no order id from the page there is nothing to query, so the payment fails; otherwise
	 * the order status is fetched again.
	 */
	private void retryPay() {
		if (TextUtils.isEmpty(orderId)) {
			notifyPaymentFailed();
		}
		else {
			queryOrder(orderId, payChannel);
		}
	}

	/**
	 * Reads the inherited paymentMode. Values other than 1 or 2 fall through without any call.
	 */
	private void dispatchPayment() {
		if (products == null) {
			return;
		}

		// 1: native product list, 2: web page payment
		int payMode = paymentMode;
		if (payMode == 1) {
			ArrayList<PaymentProduct> ppList = new ArrayList<PaymentProduct>();
			PaymentProduct sp;
			// Copies each item. PaymentProduct defaults are replaced only by non-empty source
			// strings, and a non-empty productName replaces displayName as the name.
			for (ProductItem item : products.products) {
				sp = new PaymentProduct();
				sp.productId = item.productId;
				sp.name = item.displayName;
				sp.qxcoin = item.qxcoin;
				sp.activityQxcoin = item.activityQxcoin;

				// Unlike the checks below, a null price passes this test because "" + null yields
				// "null"; only an empty string skips the copy.
				Object price = item.price;
				if (!TextUtils.isEmpty("" + price)) {
					sp.price = item.price;
				}

				if (!TextUtils.isEmpty(item.activityPrice)) {
					sp.activityPrice = item.activityPrice;
				}
				if (!TextUtils.isEmpty(item.currency)) {
					sp.currency = item.currency;
				}
				if (!TextUtils.isEmpty(item.supportCard)) {
					sp.supportCard = item.supportCard;
				}
				if (!TextUtils.isEmpty(item.productName)) {
					sp.name = item.productName;
				}
				ppList.add(sp);
			}
			if (ppList.isEmpty()) {
				notifyPaymentFailed();
			}
			else {
				showProducts(ppList.toArray(new PaymentProduct[ppList.size()]));
			}
		}
		else if (payMode == 2) {
			openWebPayment();
		}
	}

	/**
	 * Takes the first item whose id equals productId, replaces the activity's content with a title
	 * bar above a WebView, and loads the checkout URL. No match, or any exception during setup,
	 * ends in notifyPaymentFailed.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
	private void openWebPayment() {
		if (products == null) {
			return;
		}

		ProductItem match = null;
		for (ProductItem item : products.products) {
			if (productId == item.productId) {
				match = item;
				break;
			}
		}
		if (match == null) {
			notifyPaymentFailed();
			return;
		}

		try {
			// setFlags(value, mask) with mask FLAG_FULLSCREEN and its complement as the value
			// clears only the fullscreen bit and leaves all other window flags as they were.
			activity.getWindow().setFlags(
					~WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			layout = new PaymentLayout(activity);
			layout.webView.setDrawingCacheEnabled(true);
			layout.webView.setWebViewClient(webViewClient);
			layout.webView.setWebChromeClient(webChromeClient);
			layout.webView.getSettings().setJavaScriptEnabled(true);
			// Page script calls the JsOperation methods through the object named kankan.
			layout.webView.addJavascriptInterface(new JsOperation(activity),
					"kankan");
			// The back button re-queries the recorded order rather than closing the page, or fails
			// when no order id was reported.
			layout.backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					retryPay();
				}
			});
			activity.setContentView(layout);
			onPaymentPageShown();

			// Reset before loading so that an error from an earlier page does not hide this page's
			// titles.
			loadError = false;
			// Must run before the token is nulled, because buildPayUrl picks its template by
			// whether accessToken is empty.
			String url = buildPayUrl(match);
			accessToken = null;// 释放content_token
			Log.e(WebPayment.class.getSimpleName(), "payItem: productId=" + match.productId);
			layout.webView.loadUrl(url);
		}
		catch (Exception e) {
			e.printStackTrace();
			notifyPaymentFailed();
		}
	}

	/**
	 * Picks a coin cost and then fills one of two query templates. Example: with needVip "1", an
	 * empty vipExpireTime and qxcoin 300, cost is "300"; with a non-empty expiry it becomes
	 * activityQxcoin instead. needVip "0" always takes activityQxcoin.
	 */
	private String buildPayUrl(ProductItem item) {
		// 选择价格
		String cost;
		if (!item.needVip.equals("0")) {
			if (!TextUtils.isEmpty(vipExpireTime)) {
				cost = item.activityQxcoin + "";
			}
			else {
				cost = item.qxcoin + "";
			}
		}
		else {
			cost = item.activityQxcoin + "";
		}

		String format;
		// With the token from start, the Webpay template sends the game center key and product id.
		// Without it, the Platform template sends the global token, the callback url and a money
		// amount.
		if (!TextUtils.isEmpty(accessToken)) {
			String appKey = PaymentConfig.appKey;
			String cAppKey = PaymentConfig.gameCenterAppKey;
			String productId = item.productId + "";
			// Null when the JSON lacks product_name, and encodeUrl then turns it into an empty
			// parameter.
			String productName = item.productName;
			String cost2 = cost + "";
			String appName = PaymentConfig.appName;
			String referrer = PaymentConfig.referrer;
			String searchKey = PaymentConfig.searchCode;
			format = "https://pay.example/Webpay/payment/index?"
					+ "access_token=%s&"
					+ "app_key=%s&"
					+ "game_center_app_key=%s&"
					+ "game_center_product_id=%s&"
					+ "product_name=%s&"
					+ "cost=%s&"
					+ "request_from=%s&"
					+ "extra_data=%s&"
					+ "game_name=%s&"
					+ "from=%s&"
					+ "referrer=%s&"
					+ "search_code=%s";

			// Arguments must follow the placeholder order exactly; request_from and from are fixed
			// values.
			format = String.format(format, encodeUrl(accessToken),
					encodeUrl(appKey), encodeUrl(cAppKey),
					encodeUrl(productId), encodeUrl(productName),
					encodeUrl(cost2), encodeUrl("game_sdk"),
					encodeUrl(extraData), encodeUrl(appName),
					encodeUrl("remote_control"), encodeUrl(referrer),
					encodeUrl(searchKey));
		}
		else {
			String appKey = PaymentConfig.appKey;
			String appName = PaymentConfig.appName;
			String contentToken = PaymentConfig.accessToken;
			String redirectUrl = PaymentConfig.callbackUrl;
			String cost2 = "";
			// Same VIP rule as the coin cost, but it chooses between the price and activityPrice
			// strings for the amount parameter.
			if (!item.needVip.equals("0")) {
				if (!TextUtils.isEmpty(vipExpireTime)) {
					cost2 = item.activityPrice + "";
				}
				else {
					cost2 = item.price + "";
				}
			}
			else {
				cost2 = item.activityPrice + "";
			}
			String currency = item.currency;
			String cardMode = item.supportCard;
			String referrer = PaymentConfig.referrer;
			String searchKey = PaymentConfig.searchCode;

			format = "https://pay.example/Platform/payment/index?"
					+ "app_key=%s&"
					+ "access_token=%s&"
					+ "app_name=%s&"
					+ "product_name=%s&"
					+ "cost=%s&"
					+ "request_from=%s&"
					+ "callback_url=%s&"
					+ "amount=%s&"
					+ "currency=%s&"
					+ "card_mode=%s&"
					+ "extra_data=%s&"
					+ "from=%s&"
					+ "referrer=%s&" + "search_code=%s";

			// Here cost carries the coin value chosen above and amount carries the money price;
			// product_name takes displayName, not productName.
			format = String.format(format, encodeUrl(appKey),
					encodeUrl(contentToken), encodeUrl(appName),
					encodeUrl(item.displayName), encodeUrl(cost + ""),
					encodeUrl("sysato"), encodeUrl(redirectUrl),
					encodeUrl(cost2), encodeUrl(currency), encodeUrl(cardMode),
					encodeUrl(extraData), encodeUrl("remote_control"),
					encodeUrl(referrer), encodeUrl(searchKey));
		}

		return format;
	}

	/**
	 * Null and empty input both yield an empty string. Other input is form-encoded as UTF-8, so a
	 * space becomes + and & becomes %26.
	 */
	private static String encodeUrl(String str) {
		if (!TextUtils.isEmpty(str)) {
			try {
				return URLEncoder.encode(str, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				return str;
			}
		}
		return "";
	}

	/**
	 * Keeps default URL handling, records load errors and asks the user about SSL errors; page
	 * start and finish do nothing.
	 */
	protected WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			loadError = true;
		}

		// Shows one dialog per SSL error: the positive button calls proceed, and the negative
		// button or Back calls cancel.
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler h,
				SslError error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(ResourceHelper.getString(activity, "ssl_error_msg"));
			builder.setPositiveButton(
					ResourceHelper.getString(activity, "positive"),
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							h.proceed();
						}
					});
			builder.setNegativeButton(
					ResourceHelper.getString(activity, "negative"),
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							h.cancel();
						}
					});
			// Back is handled only on key-up. It cancels the handler before dismissing and
			// consumes the event.
			builder.setOnKeyListener(new AlertDialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP
							&& keyCode == KeyEvent.KEYCODE_BACK) {
						h.cancel();
						dialog.dismiss();
						return true;
					}
					return false;
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
	};

	protected WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		// Copies titles to the bar only while no load error has been recorded and the layout
		// exists.
		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (!loadError && layout != null) {
				layout.titleView.setText(title);
			}
		}
	};

	/**
	 * Its methods are called from page script on a WebView background thread, not the main thread,
	 * and they read and write the orderId that retryPay also uses.
	 */
	class JsOperation {
		Activity activity;

		public JsOperation(Activity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void _getOrderId(String orderId) {
			WebPayment.this.orderId = orderId;
		}

		/**
		 * Status -1 reports an error with the pay type and 1 reports success. For 0, a known order
		 * id is re-queried and an error is reported otherwise. Any other value is ignored.
		 */
		@JavascriptInterface
		public void _getCompletedStatus(int status, String payType) {
			if (status == -1) {
				notifyPaymentError(payType);
			}
			else if (status == 1) {
				notifyPaymentSuccess();
			}
			else if (status == 0) {
				// 当前没有返回任何订单号, 支付失败
				if (TextUtils.isEmpty(orderId)) {
					notifyPaymentError(payType);
				}
				else {
					queryOrder(orderId, payChannel);
				}
			}
		}
	}

	/**
	 * A ViewGroup with a fixed-height title bar above a WebView that fills the rest of the space;
	 * pixel sizes are computed from dp once, in the constructor.
	 */
	private static class PaymentLayout extends ViewGroup {
		private int titleBarHeight;
		private int iconSize;
		private int iconMargin;
		private int viewWidth;
		private int viewHeight;
		public View titleBar;
		public TextView titleView;
		public ImageView backButton;
		private int titleWidth;
		private int titleHeight;
		public WebView webView;

		/**
		 * Example: at density 2.0, 46 dp gives a 92 px bar, 16 dp a 32 px icon and 12 dp a 24 px
		 * margin, with fractions truncated by the int cast.
		 */
		public PaymentLayout(Context context) {
			super(context);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			titleBarHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 46, dm);
			iconSize = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 16, dm);
			iconMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 12, dm);

			titleBar = new View(context);
			titleBar.setBackgroundColor(0xFF2775EA);
			addView(titleBar);

			titleView = new TextView(context);
			titleView.setTextColor(0xFFFFFFFF);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			// Keeps the title to one line of at most 10 ems and ellipsizes it at the end.
			titleView.setSingleLine(true);
			titleView.setMaxEms(10);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			addView(titleView);

			backButton = new ImageView(context);
			backButton.setImageDrawable(ResourceHelper.getStateDrawable(context,
					"web_back_normal", "web_back_pressed"));
			addView(backButton);

			webView = new WebView(context);
			addView(webView);
		}

		/**
		 * Takes the full size the parent offers and measures only the title text, capped at that
		 * width and at the bar height; the other children get their bounds directly in onLayout.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			titleView.measure(MeasureSpec.makeMeasureSpec(w,
					MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
					titleBarHeight, MeasureSpec.AT_MOST));
			titleWidth = titleView.getMeasuredWidth();
			titleHeight = titleView.getMeasuredHeight();
			viewWidth = w;
			viewHeight = h;
			setMeasuredDimension(w, h);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			titleBar.layout(0, 0, viewWidth, titleBarHeight);
			titleView.layout((viewWidth - titleWidth) / 2, (titleBarHeight - titleHeight) / 2,
                (viewWidth + titleWidth) / 2, (titleBarHeight + titleHeight) / 2);
			backButton.layout(iconMargin, (titleBarHeight - iconSize) / 2,
					iconMargin + iconSize, (titleBarHeight + iconSize) / 2);
			webView.layout(0, titleBarHeight, viewWidth, viewHeight);
		}
	}
}
