/*
 * Wraps an Android WebView in a ViewGroup that adds a JavaScript bridge, interstitial ad overlays,
 * URL tracking parameters and a request log. URLs passed to loadUrl get device and app query
 * parameters appended when their host matches builtinDomains or qxDomains, and the pageTrusted
 * flag, recomputed on each page start, gates every bridge method exposed to page script as
 * "kankan". Bridge calls run on the WebView's script thread. They store their arguments in fields
 * such as callbackId or adKey, and the methods that touch views post Runnable tasks to a
 * main-looper Handler. Results go back to the page by loading "javascript:" URLs that call named
 * callback functions. DelegatingWebViewClient and DelegatingChromeClient forward most events to
 * clients the host sets, while also feeding qxWebClient and the request log that closeWindow
 * uploads.
 */
package com.bravovio.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdLogger;
import com.bravovio.ad.AdManager;
import com.bravovio.ad.AdStore;
import com.bravovio.ad.DeviceInfo;
import com.bravovio.ad.InterstitialAdView;
import com.bravovio.util.BodyEncoder;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.WebLoader;
import com.bravovio.webview.track.TrackingConfig;

import app.context.SdkApplication;
import app.context.SdkConfig;
import app.image.ImageLoader;
import app.melsano.MelsaNo;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one WebView child that fills the view, plus at most one pop ad view and one survey ad view
 * laid over it at the same size; showAd and showSurveyAd remove the previous ad view before adding
 * a new one.
 */
@SuppressLint("DefaultLocale") public class QxWebView extends ViewGroup {
  private static final String logTag = AdLogger.tagFor(QxWebView.class);

  /**
   * Together with qxDomains, these entries decide through hostMatchesDomain whether loadUrl
   * appends tracking parameters and whether onPageStarted keeps pageTrusted set. An entry without
   * a leading dot matches the host itself and any of its subdomains.
   */
  private static final String[] builtinDomains = {
      "1kxun.mobi", "1kxun.com", "wedolook.com", "manga.hk", "qxmall.hk", "qxmall.tw"
  };

  /**
   * Static, so shared by every instance: the ad keys for which AdStore.ensureStore has already run
   * in this process. It is created lazily and is used only by showAd and showSurveyAd, which run
   * from tasks on the main handler.
   */
  private static HashSet<String> trackedAdKeys = null;

  /**
   * Page start, finish and error events recorded while logRequests is set, bounded to 50 entries
   * by BoundedQueue; getRecordRequest serializes them in iteration order when closeWindow uploads
   * the log.
   */
  private BoundedQueue<TrackEvent> requestRecords = new BoundedQueue<TrackEvent>(50);

  /**
   * Optional outer listener; every ad callback in showAd and showSurveyAd is passed to it before
   * this view updates its own state.
   */
  private AdListener2 adListener;

  /**
   * Written by _initAd on the bridge thread and read by showAd on the main thread; adParams is a
   * JSON object string whose optional "orientation" field limits the ad to landscape or portrait.
   */
  private String adKey;
  private String adParams;
  /**
   * Survey slot counterparts of adKey and adParams, written by _initSurveyAd and read by
   * showSurveyAd.
   */
  private String surveyAdKey;
  private String surveyAdParams;
  /**
   * True only while a pop ad is showing; handleBack then closes the ad instead of navigating.
   * removeAdView clears it.
   */
  private boolean adPending;
  /**
   * adClicked becomes is_clicked in the callbackPopAdResult JSON, and adFinished lets onAdClosed
   * send that result and remove the view only once per showing.
   */
  private boolean adClicked;
  private boolean adFinished;
  /**
   * Same roles as adClicked and adFinished for the survey ad; the survey slot has no pending flag,
   * so back presses are not routed to it.
   */
  private boolean surveyAdClicked;
  private boolean surveyAdFinished;
  private InterstitialAdView popAdView;
  private InterstitialAdView popSurveyAdView;
  /**
   * HTML text from _showToast, read by showToast when the posted toastTask runs.
   */
  private String toastMessage;
  /**
   * Set by onReceivedTitle only for pages without a load error; used in the close confirmation
   * title when no closeConfirmMessage is set.
   */
  private String pageTitle;
  private String closeConfirmMessage;

  /**
   * Set for 200 ms after each goBack; a back press inside that window skips history and takes the
   * close path.
   */
  private boolean backPending;
  /**
   * Turned on or off by the page through the closeConfirm property, and cleared by every
   * shouldOverrideUrlLoading call, so following a link turns the prompt off.
   */
  private boolean closeConfirmEnabled;
  /**
   * Set by onReceivedError and cleared at the start of each loadUrl; while set, progress and title
   * updates do not reach qxWebClient and pageTitle keeps its earlier value.
   */
  private boolean pageError;
  /**
   * Switched on by _addWebviewRequestLog and off by closeWindow after the upload; page callbacks
   * add records only while it is true.
   */
  private boolean logRequests;
  /**
   * Written on the main thread by loadUrl and onPageStarted and read on the bridge thread, hence
   * volatile. Every bridge method returns early, or returns an empty value, while it is false.
   */
  private volatile boolean pageTrusted;
  /**
   * Host of the last URL given to loadUrl, or null for an empty URL; onPageStarted keeps
   * pageTrusted set for pages on this host even when it matches no domain list.
   */
  private volatile String loadedHost;

  /**
   * Last size taken from onMeasure, in pixels; onLayout sizes every child to it, and
   * _getWebviewProperty returns it to the page as width and height.
   */
  private int viewWidth;
  private int viewHeight;

  /**
   * Id from the page's most recent login, keyboard or ad call, echoed by every non-survey
   * javascript callback; -1 until the page sends one. A later call replaces it, and results still
   * pending then report the newer id.
   */
  private int callbackId = -1;
  /**
   * Survey counterpart of callbackId, set only by _initSurveyAd and _popSurveyAd.
   */
  private int surveyCallbackId = -1;

  /**
   * Pending file chooser callback for the single-Uri API; fileCallbacks holds the array form.
   * After startFileChooser at most one of the two is non-null, and handleActivityResult answers
   * and clears it.
   */
  private ValueCallback<Uri> fileCallback;
  private ValueCallback<Uri[]> fileCallbacks;

  private WebView webView;
  /**
   * Host-supplied clients. The WebView keeps the delegating clients installed, and these two only
   * receive what the delegates forward.
   */
  private WebChromeClient webChromeClient;
  private WebViewClient webViewClient;
  private WebViewCallbacks qxWebClient;
  /**
   * Extra domain list from setQxDomain, shared by all instances; null means only builtinDomains
   * count.
   */
  private static String[] qxDomains;

  /**
   * Read from the styled attribute, default true; picks CustomViewChromeClient over
   * DelegatingChromeClient in initWebView.
   */
  private boolean supportsCustomView;

  private Handler mainHandler;

  /**
   * supportsCustomView is read before initWebView because initWebView picks the chrome client from
   * it; mainHandler is created last, so nothing in initWebView may post to it.
   */
  public QxWebView(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, WebViewAttrs.WEBVIEW_ATTRS);
    this.supportsCustomView = a.getBoolean(WebViewAttrs.NONE, true);
    a.recycle();

    this.initWebView(context);

    this.mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Any callback left from an earlier chooser is answered with null before it is replaced, so each
   * callback handed out is answered exactly once. The pick comes back through handleActivityResult
   * with request code 51426, so the host activity must forward its results there. When the context
   * is not an Activity no chooser opens, and the new callback waits until the next call replaces
   * it.
   */
  @SuppressLint("NewApi")
  private void startFileChooser(ValueCallback<Uri> fileChooserCallback,
          ValueCallback<Uri[]> fileChooserCallbacks) {
    if (this.fileCallback != null) {
      this.fileCallback.onReceiveValue(null);
    }

    this.fileCallback = fileChooserCallback;

    if (this.fileCallbacks != null) {
      this.fileCallbacks.onReceiveValue(null);
    }

    this.fileCallbacks = fileChooserCallbacks;

    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("*/*");

    if (this.getContext() instanceof Activity) {
      String title = this.getContext().getString(StringRes2.choose_file);
      ((Activity) this.getContext())
              .startActivityForResult(Intent.createChooser(i, title), 51426);
    }
  }

  private static String stripTrackingParams(String url) {
    Uri uri = Uri.parse(url);
    if (!uri.isHierarchical()) return url;
    // The base has its query and fragment cleared, so the kept parameters can be appended again
    // one at a time.
    String base = uri.buildUpon().clearQuery().fragment(null).build().toString();
    LinkedHashSet<String> names = new LinkedHashSet<String>(uri.getQueryParameterNames());

    Uri.Builder builder = Uri.parse(base).buildUpon();
    names.remove("_");
    names.remove("_udid");
    names.remove("_channel");
    names.remove("_model");
    names.remove("_brand");
    names.remove("_ov");
    names.remove("_v");
    names.remove("_package");
    names.remove("_locale");
    names.remove("_carrier");
    names.remove("_resolution");
    names.remove("_aid");
    names.remove("_android_id");
    names.remove("_token");

    for (String name : names) {
      builder.appendQueryParameter(name, uri.getQueryParameter(name));
    }

    return builder.toString();
  }

  /**
   * Runs r on the main looper. Bridge methods use it because views and the WebView may only be
   * touched from the UI thread.
   */
  private void postToMain(Runnable r) {
    this.mainHandler.post(r);
  }

  /**
   * Creates the single WebView child, fills the view with it, and installs the kankan bridge and
   * both delegating clients. The delegates read webViewClient and webChromeClient at each event,
   * so later calls to setWebViewClient or setWebChromeClient take effect without reinstalling
   * anything.
   */
  @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "ObsoleteSdkInt"})
  private void initWebView(Context context) {
    this.webView = new WebView(context);
    this.addView(this.webView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    WebSettings settings = this.webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    settings.setDatabaseEnabled(true);
    settings.setDomStorageEnabled(true);
    // The application cache lives in the app's cache directory with no size cap.
    settings.setAppCacheEnabled(true);
    settings.setAppCachePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
    settings.setAppCacheMaxSize(Long.MAX_VALUE);
    settings.setAllowFileAccess(true);

    this.webView.setDrawingCacheEnabled(true);
    // setLayerType here is this class's override, which forwards to the WebView. The WebView gets
    // a hardware layer from SDK 19, a software layer on SDK 11 to 18, and nothing below 11.
    if (Build.VERSION.SDK_INT >= 19) {
      this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } else if (Build.VERSION.SDK_INT >= 11) {
      this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // The bridge object stays reachable from whatever page the WebView shows, so each
    // KankanJsInterface method checks pageTrusted before acting.
    this.webView.addJavascriptInterface(new KankanJsInterface(), "kankan");
    this.webView.setWebViewClient(new DelegatingWebViewClient());
    this.webView.setWebChromeClient(
            this.supportsCustomView ? new CustomViewChromeClient() : new DelegatingChromeClient());
  }

  /**
   * Closes and detaches the pop ad view if there is one. adPending is always cleared, so
   * handleBack returns to normal navigation even when no view was present.
   */
  private void removeAdView() {
    if (this.popAdView != null) {
      this.popAdView.closeAd();
      this.removeView(this.popAdView);
      this.popAdView = null;
    }

    this.adPending = false;
  }

  /**
   * Survey counterpart of removeAdView; there is no pending flag to clear.
   */
  private void removeSurveyAdView() {
    if (this.popSurveyAdView != null) {
      this.popSurveyAdView.closeAd();
      this.removeView(this.popSurveyAdView);
      this.popSurveyAdView = null;
    }
  }

  /**
   * Static and process-wide: clears every cookie in the shared CookieManager, not only this
   * view's. From Lollipop on, the store is flushed first and the removals run asynchronously with
   * no callback. Older releases wrap the removals in a CookieSyncManager sync session created on
   * the application context.
   */
  public static void clearCookies() {
    CookieManager cm = CookieManager.getInstance();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      cm.flush();
      cm.removeAllCookies(null);
      cm.removeSessionCookies(null);
    } else {
      CookieSyncManager csm = CookieSyncManager.createInstance(SdkApplication.getInstance());
      csm.startSync();
      cm.removeAllCookie();
      cm.removeSessionCookie();
      csm.stopSync();
    }
  }

  /**
   * Turns cookie acceptance on, writes the current cookie string for url back to the same URL, and
   * asks CookieSyncManager to sync before each load. createInstance must come before getInstance,
   * which throws when no instance exists. Any exception is swallowed, so loading always goes
   * ahead.
   */
  private void syncCookies(Context context, String url) {
    try {
      CookieSyncManager.createInstance(context);

      CookieManager cm = CookieManager.getInstance();
      cm.setAcceptCookie(true);

      String cookie = cm.getCookie(url);
      if (cookie != null) {
        cm.setCookie(url, cookie);
      }

      CookieSyncManager.getInstance().sync();
    } catch (Exception ignored) {
    }
  }

  /**
   * Adds name=val only when the URL has no parameter with that name and val is non-empty, so
   * values the URL already carries win and null inputs are simply left out.
   */
  private static void appendQueryParamIfAbsent(Uri.Builder builder, Set<String> names, String name, String val) {
    if (!names.contains(name)) {
      if (!TextUtils.isEmpty(val)) {
        builder.appendQueryParameter(name, val);
      }
    }
  }

  private static String appendTrackingParams(String url) {
    Uri uri = Uri.parse(url);
    boolean secure = "https".equalsIgnoreCase(uri.getScheme());
    // names is taken from the original URI before any append, so one parameter added here never
    // hides a later one.
    final Set<String> names = uri.getQueryParameterNames();
    Uri.Builder builder = uri.buildUpon();

    appendQueryParamIfAbsent(builder, names, "_", Long.toString(System.currentTimeMillis()));
    appendQueryParamIfAbsent(builder, names, "_udid", secure ? SdkConfig.udid : null);
    appendQueryParamIfAbsent(builder, names, "_channel", SdkConfig.channel);
    appendQueryParamIfAbsent(builder, names, "_model", Build.MODEL);
    appendQueryParamIfAbsent(builder, names, "_brand", Build.MANUFACTURER);
    appendQueryParamIfAbsent(builder, names, "_ov", SdkConfig.osVersion);
    appendQueryParamIfAbsent(builder, names, "_v", SdkConfig.appVersion);
    appendQueryParamIfAbsent(builder, names, "_package", SdkConfig.packageName);
    // Country then language: Locale.US gives "US_en", and a locale with no country gives "_en".
    appendQueryParamIfAbsent(builder, names, "_locale", Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage());
    appendQueryParamIfAbsent(builder, names, "_carrier", SdkConfig.carrier);
    appendQueryParamIfAbsent(builder, names, "_resolution", SdkConfig.resolution);
    appendQueryParamIfAbsent(builder, names, "_aid", secure ? SdkConfig.aid : null);
    appendQueryParamIfAbsent(builder, names, "_android_id", secure ? SdkConfig.androidId : null);
    appendQueryParamIfAbsent(builder, names, "_token", secure ? SdkConfig.accessToken : null);

    return builder.toString();
  }

  /**
   * Returns true when url has a non-empty host that matches an entry of builtinDomains or
   * qxDomains. A null or empty url, or one without a host such as a javascript: or data: URL,
   * gives false.
   */
  private static boolean isTrustedUrl(String url) {
    if (TextUtils.isEmpty(url)) return false;
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    if (TextUtils.isEmpty(host)) return false;

    for (String domain : builtinDomains) {
      if (hostMatchesDomain(host, domain)) {
        return true;
      }
    }

    if (qxDomains != null) {
      for (String domain : qxDomains) {
        if (hostMatchesDomain(host, domain)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Case-insensitive suffix match on whole labels. A domain with a leading dot matches only
   * subdomains: ".b.com" accepts "a.b.com" but not "b.com". Without the dot both "b.com" and
   * "a.b.com" match, while "xb.com" does not, because the suffix must begin with a dot. Empty
   * entries never match.
   */
  private static boolean hostMatchesDomain(String host, String domain) {
    if (TextUtils.isEmpty(domain)) return false;
    String h = host.toLowerCase(Locale.US);
    String d = domain.toLowerCase(Locale.US);
    if (d.startsWith(".")) {
      return h.endsWith(d);
    }
    return h.equals(d) || h.endsWith("." + d);
  }

  /**
   * Sets pageTrusted for any URL the host code loads directly, whatever its domain, and records
   * that URL's host. onPageStarted recomputes the flag later and keeps it for pages on loadedHost.
   */
  private void trustLoadedPage(String url) {
    this.loadedHost = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
    this.pageTrusted = true;
  }

  /**
   * Replaces the static list for all instances. The array is kept by reference, so later changes
   * to its elements are seen by isTrustedUrl.
   */
  public static void setQxDomain(String[] domains) {
    qxDomains = domains;
  }

  public void loadUrl(String url, Map<String, String> headers) {
    // Order matters here: pageError is cleared, and the trust state and host are taken from the
    // caller's URL before tracking parameters are appended. Cookies are then synced for the final
    // URL that is loaded.
    this.pageError = false;
    this.trustLoadedPage(url);

    if (isTrustedUrl(url)) {
      url = appendTrackingParams(url);
    }

    this.syncCookies(this.getContext(), url);
    this.webView.loadUrl(url, headers);
  }

  public void loadUrl(String url) {
    // Same steps as the overload with headers, without extra request headers.
    this.pageError = false;
    this.trustLoadedPage(url);

    if (isTrustedUrl(url)) {
      url = appendTrackingParams(url);
    }

    this.syncCookies(this.getContext(), url);
    this.webView.loadUrl(url);
  }

  /**
   * Walks the view tree depth-first and centers every TextView horizontally, leaving other leaves
   * alone. A null view matches neither instanceof test and is ignored.
   */
  private static void setTextViewCenter(View view) {
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      int childCount = viewGroup.getChildCount();

      for (int index = 0; index < childCount; ++index) {
        setTextViewCenter(viewGroup.getChildAt(index));
      }
    } else if (view instanceof TextView) {
      ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL);
    }
  }

  /**
   * The host activity must pass its onActivityResult calls here. Returns true for 51425 and 51426,
   * the two request codes this view uses, and false for any other code so the caller can handle
   * it.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 51425) {    // result of the login view
      if (resultCode == Activity.RESULT_OK) {
        String partnerId = "";
        String token = "";

        // On success the page's callbackLoginCompletedResult gets callbackId, the value of
        // qxWebClient.getPageUrl and the URI-encoded getUserAgent value; both stay empty strings
        // when no qxWebClient is set.
        if (this.qxWebClient != null) {
          partnerId = this.qxWebClient.getPageUrl();
        }

        if (this.qxWebClient != null) {
          token = this.qxWebClient.getUserAgent();
        }

        this.webView.loadUrl(
                String.format("javascript: callbackLoginCompletedResult(%d, '%s', '%s');", this.callbackId, partnerId, Uri.encode(token)));
      } else {
        this.webView.loadUrl(
                String.format("javascript: callbackLoginCompletedResult(%d, null, null);", this.callbackId));
      }

      return true;
    }

    if (requestCode == 51426) {    // result of the file chooser
      if (resultCode == Activity.RESULT_OK) {
        // With RESULT_OK but no data intent, neither callback is answered, and it waits until
        // startFileChooser replaces it.
        if (intent != null) {
          if (this.fileCallback != null) {
            this.fileCallback.onReceiveValue(intent.getData());
            this.fileCallback = null;
          } else if (this.fileCallbacks != null) {
            Uri[] results = null;

            // Uri.parse rejects a null data string, so results stays null and the array callback
            // receives null, as it would on cancel.
            try {
              results = new Uri[] {Uri.parse(intent.getDataString())};
            } catch (Exception ignored) {
            }

            this.fileCallbacks.onReceiveValue(results);
            this.fileCallbacks = null;
          }
        }
      } else {
        // On cancel or failure, whichever callback is pending gets null and is released.
        if (this.fileCallback != null) {
          this.fileCallback.onReceiveValue(null);
          this.fileCallback = null;
        } else if (this.fileCallbacks != null) {
          this.fileCallbacks.onReceiveValue(null);
          this.fileCallbacks = null;
        }
      }

      return true;
    }

    return false;
  }

  @SuppressLint({"NewApi", "ObsoleteSdkInt"})
  public void pauseWebView() {
    // Forwards the host's lifecycle to WebView.onPause, on FROYO and later only; resumeWebView is
    // its counterpart.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      this.webView.onPause();
    }
  }

  @SuppressLint({"NewApi", "ObsoleteSdkInt"})
  public void resumeWebView() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      this.webView.onResume();
    }
  }

  /**
   * A new task is built for each call, so two quick calls from the bridge each deliver their own
   * code and message to qxWebClient.onError on the main thread.
   */
  private void getCompletedStatus(final int resultCode, final String resultMessage) {
    CompletedStatusTask task = new CompletedStatusTask();
    task.update(resultCode, resultMessage);
    QxWebView.this.postToMain(task);
  }

  /**
   * Reads toastMessage when it runs, so if _showToast fires twice before the first posted task
   * runs, both runs show the newer text.
   */
  private void showToast() {
    Toast t = Toast.makeText(this.getContext(), Html.fromHtml(this.toastMessage), Toast.LENGTH_SHORT);
    setTextViewCenter(t.getView());
    t.show();
  }

  /**
   * Logs the seven payment fields through AdLogger.debug, then passes them unchanged to
   * qxWebClient.reportShare; without a qxWebClient only the log happens.
   */
  private void setWeixinPay(final String appId, final String partnerId, final String prepayId, final String packageValue, final String nonceStr, final String timestamp, final String wxSign) {
    AdLogger.debug(logTag, "_weixinPay: appid = " + appId + " | partnerid = " + partnerId
            + " | _package = " + packageValue + " | noncestr = " + nonceStr + " | timestamp = " + timestamp + " | wxSign = " + wxSign);

    if (this.qxWebClient != null) {
      this.qxWebClient.reportShare(appId, partnerId, prepayId, packageValue, nonceStr, timestamp, wxSign);
    }
  }

  /**
   * Runs from popAdTask after _popAd stores the callback id. When showIfReady succeeds the
   * per-showing flags are reset. Otherwise adFinished is set first, so a later onAdClosed sends
   * nothing, then the view is removed and the page gets {"status":-1} through callbackPopAdResult.
   */
  private void showPopAd() {
    if (this.popAdView != null && this.popAdView.showIfReady()) {
      this.adPending = true;
      this.adFinished = false;
      this.adClicked = false;
    } else {
      this.adFinished = true;
      this.removeAdView();
      final String script = String.format("javascript: callbackPopAdResult(%d, '%s');", this.callbackId, "{\"status\":-1}");
      this.webView.loadUrl(script);
    }
  }

  /**
   * Survey counterpart of showPopAd. adPending is not set here, so back presses do not close a
   * survey ad.
   */
  private void showPopSurveyAd() {
    if (this.popSurveyAdView != null && this.popSurveyAdView.showIfReady()) {
      this.surveyAdFinished = false;
      this.surveyAdClicked = false;
    } else {
      this.surveyAdFinished = true;
      this.removeSurveyAdView();
      final String script = String.format("javascript: callbackPopSurveyAdResult(%d, '%s');", this.surveyCallbackId, "{\"status\":-1}");
      this.webView.loadUrl(script);
    }
  }

  /**
   * Inserts submitResult verbatim inside single quotes in callbackSubmitResult, so the caller must
   * pass text that fits a single-quoted JavaScript string.
   */
  public void submitResult(String submitResult) {
    final String script = String.format("javascript: callbackSubmitResult(%d, '%s');", this.callbackId, submitResult);
    this.webView.loadUrl(script);
  }

  public WebSettings getSettings() {
    return this.webView.getSettings();
  }

  @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
  public void addJsInterface(Object object, String name) {
    this.webView.addJavascriptInterface(object, name);
  }

  /**
   * Clears backPending; handleBack posts it 200 ms after each goBack.
   */
  private Runnable resetBackTask = new Runnable() {
    @Override
    public void run() {
      QxWebView.this.backPending = false;
    }
  };

  public void handleBackPressed() {
    this.handleBack(true);
  }

  /**
   * Checks in order. An open pop ad is closed. Otherwise, with history available and no back step
   * in the last 200 ms, the WebView goes back. Otherwise the window closes, asking first through a
   * dialog when closeConfirm is on and a message or page title exists. Example: two presses 100 ms
   * apart on a page with history go back once, and the second press takes the close path.
   */
  protected void handleBack(boolean supportBack) {
    if (this.adPending && this.popAdView != null) {
      this.popAdView.closeAd();
    } else if (this.backPending || !supportBack || !this.webView.canGoBack()) {
      if (this.closeConfirmEnabled && (!TextUtils.isEmpty(this.closeConfirmMessage) || !TextUtils.isEmpty(this.pageTitle))) {
        // qxWebClient.shouldOverrideUrl receives closeConfirmMessage; when it returns true, no
        // dialog appears and the window stays open.
        if (this.qxWebClient == null || !this.qxWebClient.shouldOverrideUrl(this.closeConfirmMessage)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

          if (TextUtils.isEmpty(this.closeConfirmMessage)) {
            // Without a custom message, the title is the close_confirm string formatted with
            // pageTitle.
            builder.setTitle(this.getContext().getString(StringRes2.close_confirm, this.pageTitle));
          } else {
            builder.setTitle(this.closeConfirmMessage);
          }

          builder.setPositiveButton(StringRes2.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              QxWebView.this.closeWindow();
            }
          });
          builder.setNegativeButton(StringRes2.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
          builder.create().show();
        }
      } else {
        this.closeWindow();
      }
    } else {
      // backPending is set before the reset is posted, so a quick second press falls through to
      // closing.
      this.backPending = true;
      this.mainHandler.postDelayed(this.resetBackTask, 200);
      this.webView.goBack();
    }
  }

  /**
   * Uploads the request log if logging was on and clears logRequests, so a second close does not
   * upload again, then calls qxWebClient.destroyPage. The WebView itself is left alone;
   * destroyWebView releases it.
   */
  public void closeWindow() {
    if (this.logRequests) {
      this.uploadRequestLog();
      this.logRequests = false;
    }

    if (this.qxWebClient != null) {
      this.qxWebClient.destroyPage();
    }
  }

  /**
   * Common envelope for uploaded logs: current time in milliseconds, device JSON from DeviceInfo
   * and the given type name.
   */
  private JSONObject buildLogPayload(String typeName) throws JSONException {
    JSONObject payload = new JSONObject();
    payload.put("timestamp", System.currentTimeMillis());
    payload.put("devices_info", DeviceInfo.getJson(this.getContext()));
    payload.put("type", typeName);
    return payload;
  }

  private JSONArray getRecordRequest() throws JSONException {
    JSONArray recordRequest = new JSONArray();

    for (TrackEvent record : this.requestRecords) {
      JSONObject request = new JSONObject();
      request.put("url", record.getUrl());
      request.put("action", record.getAction());
      request.put("timestamp", record.getTimestamp());
      recordRequest.put(request);
    }

    return recordRequest;
  }

  /**
   * webview_record holds the records as a JSON string, not as a nested array. If the envelope
   * cannot be built the result is an empty string; a failure while adding the records still
   * returns the envelope without them.
   */
  private String getUploadData() {
    JSONObject payload = null;

    try {
      payload = this.buildLogPayload("webview_request_log");
      payload.put("webview_record", this.getRecordRequest().toString());
    } catch (JSONException ignored) {
    }

    return payload != null ? payload.toString() : "";
  }

  /**
   * Sends the encoded payload to TrackingConfig's upload URL through WebLoader.postQuietly,
   * passing null and 0 for the remaining arguments; nothing here reads a result.
   */
  private void uploadRequestLog() {
    HttpRequest request = HttpRequest.create(TrackingConfig.UploadUrls.uploadUrl());
    request.setBody(BodyEncoder.encode(this.getUploadData()));
    WebLoader.postQuietly(request, null, null, 0, null);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Ignores the given bounds and places every child at 0,0 with the size stored by onMeasure, so
    // the ad overlays cover the WebView exactly.
    this.webView.layout(0, 0, this.viewWidth, this.viewHeight);

    if (this.popAdView != null) {
      this.popAdView.layout(0, 0, this.viewWidth, this.viewHeight);
    }

    if (this.popSurveyAdView != null) {
      this.popSurveyAdView.layout(0, 0, this.viewWidth, this.viewHeight);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Uses the size part of both specs whatever their mode, so this view always claims the full
    // offered space and measures every child to exactly that size.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    if (this.viewWidth != width || this.viewHeight != height) {
      this.viewWidth = width;
      this.viewHeight = height;
    }

    this.webView.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

    if (this.popAdView != null) {
      this.popAdView.measure(
              MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    if (this.popSurveyAdView != null) {
      this.popSurveyAdView.measure(
              MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    this.setMeasuredDimension(width, height);
  }

  public void destroyWebView() {
    // Must be the last call on this view: most methods use webView without a null check, while the
    // ad result tasks test it before loading scripts.
    this.webView.destroy();
    this.webView = null;
  }

  // scroll bar and layer settings are forwarded to the inner WebView
  @Override
  public void setHorizontalScrollBarEnabled(boolean enabled) {
    this.webView.setHorizontalScrollBarEnabled(enabled);
  }

  @Override
  @SuppressLint("ObsoleteSdkInt")
  public void setLayerType(int layerType, Paint paint) {
    // Overrides the ViewGroup method so layer settings reach the WebView rather than this
    // container, and initWebView relies on that; below SDK 11 the call does nothing.
    if (Build.VERSION.SDK_INT >= 11) {
      this.webView.setLayerType(layerType, paint);
    }
  }

  @Override
  public void setVerticalScrollBarEnabled(boolean enabled) {
    this.webView.setVerticalScrollBarEnabled(enabled);
  }

  /**
   * Methods run on the WebView's script thread. Those that touch views or the window post tasks
   * through postToMain, while those that only forward to qxWebClient call it directly on that
   * thread.
   */
  private class KankanJsInterface {
    @JavascriptInterface
    public void _startStatisticsDuration(String durationKey, String package_name) {
      if (!QxWebView.this.pageTrusted) return;
      if (QxWebView.this.qxWebClient != null) {
        // Passes both arguments to qxWebClient.onJsAlert when a client is set.
        QxWebView.this.qxWebClient.onJsAlert(durationKey, package_name);
      }
    }

    @JavascriptInterface
    public void _setCollection(int callbackId, int collectionType, String id, String linkUrl, String title, int read) {
      if (!QxWebView.this.pageTrusted) return;
      if (QxWebView.this.qxWebClient != null) {
        // The page's collection and history calls pass their arguments unchanged to
        // qxWebClient.reportDownload and reportResult.
        QxWebView.this.qxWebClient.reportDownload(callbackId, collectionType, id, linkUrl, title, read);
      }
    }

    @JavascriptInterface
    public void _setHistory(int callbackId, int historyType, String id, String linkUrl, String title, String url, int read) {
      if (!QxWebView.this.pageTrusted) return;
      if (QxWebView.this.qxWebClient != null) {
        QxWebView.this.qxWebClient.reportResult(callbackId, historyType, id, linkUrl, title, url, read);
      }
    }

    @JavascriptInterface
    public void _shareToFacebook(String urlString, String linkUri, String title, String descrition) {
      if (!QxWebView.this.pageTrusted) return;
      if (QxWebView.this.qxWebClient != null) {
        QxWebView.this.qxWebClient.showDialog(urlString, linkUri, title, descrition);
      }
    }

    @JavascriptInterface
    public void _popupKeyboard(int callBackId, String title, String cTitle, boolean enable) {
      if (!QxWebView.this.pageTrusted) return;
      // The id is stored before forwarding to qxWebClient.setCookie, so later callbacks that read
      // callbackId use it.
      QxWebView.this.callbackId = callBackId;

      if (QxWebView.this.qxWebClient != null) {
        QxWebView.this.qxWebClient.setCookie(title, cTitle, enable);
      }
    }

    @JavascriptInterface
    public void _popupLoginView(int callbackId) {
      if (!QxWebView.this.pageTrusted) return;
      // Stores the id, and loginTask then decides on the main thread whether to answer at once or
      // hand off to qxWebClient.
      QxWebView.this.callbackId = callbackId;
      QxWebView.this.postToMain(QxWebView.this.loginTask);
    }

    @JavascriptInterface
    public void _weixinPay(String appId, String partnerId, String prepayId, String packageValue, String nonceStr, String timestamp, String wxSign) {
      if (!QxWebView.this.pageTrusted) return;
      setWeixinPay(appId, partnerId, prepayId, packageValue, nonceStr, timestamp, wxSign);
    }

    @JavascriptInterface
    public String _getWebviewProperty(String propertyName) {
      if (!QxWebView.this.pageTrusted) return "";
      // Answers with strings: width and height are the last measured pixel size, dpi is the
      // display density factor ("2.0" on a density-2 screen), token is qxWebClient.getPageUrl, and
      // version is SdkConfig.appVersion. Unknown names get an empty string.
      if ("width".equals(propertyName)) {
        return String.valueOf(QxWebView.this.viewWidth);
      } else if ("height".equals(propertyName)) {
        return String.valueOf(QxWebView.this.viewHeight);
      } else if ("dpi".equals(propertyName)) {
        return String.valueOf(QxWebView.this.getResources().getDisplayMetrics().density);
      } else if ("token".equals(propertyName)) {
        return QxWebView.this.qxWebClient != null ? QxWebView.this.qxWebClient.getPageUrl() : "";
      } else if ("version".equals(propertyName)) {
        return SdkConfig.appVersion;
      } else {
        return "";
      }
    }

    @JavascriptInterface
    public void _setWebviewProperty(String propertyName, String value) {
      if (!QxWebView.this.pageTrusted) return;
      // Only the exact string "true" turns showTitle or fullScreen on, and any other value, "TRUE"
      // included, turns them off. orientation accepts only portrait or landscape and ignores
      // anything else. closeConfirm goes through Boolean.parseBoolean, which ignores case, and
      // closeConfirmMessage is stored as given.
      if ("showTitle".equals(propertyName)) {
        if ("true".equals(value)) {
          QxWebView.this.postToMain(QxWebView.this.showTitleTask);
        } else {
          QxWebView.this.postToMain(QxWebView.this.hideTitleTask);
        }
      } else if ("fullScreen".equals(propertyName)) {
        if ("true".equals(value)) {
          QxWebView.this.postToMain(QxWebView.this.fullScreenTask);
        } else {
          QxWebView.this.postToMain(QxWebView.this.exitFullScreenTask);
        }
      } else if ("orientation".equals(propertyName)) {
        if ("portrait".equals(value)) {
          QxWebView.this.postToMain(QxWebView.this.portraitTask);
        } else if ("landscape".equals(value)) {
          QxWebView.this.postToMain(QxWebView.this.landscapeTask);
        }
      } else if ("closeConfirm".equals(propertyName)) {
        QxWebView.this.closeConfirmEnabled = Boolean.parseBoolean(value);
      } else if ("closeConfirmMessage".equals(propertyName)) {
        QxWebView.this.closeConfirmMessage = value;
      }
    }

    @JavascriptInterface
    public void _showToast(String title) {
      if (!QxWebView.this.pageTrusted) return;
      // The text goes through a field rather than the task, and showToast renders it as HTML.
      QxWebView.this.toastMessage = title;
      QxWebView.this.postToMain(QxWebView.this.toastTask);
    }

    @JavascriptInterface
    public void _getCompletedStatus(int resultCode, String resultMessage) {
      if (!QxWebView.this.pageTrusted) return;
      QxWebView.this.getCompletedStatus(resultCode, resultMessage);
    }

    @JavascriptInterface
    public void _unlockStatus(boolean needEnable) {
      if (!QxWebView.this.pageTrusted) return;
      // setDebugEnabled and destroyPage both run directly on the bridge thread, in that order.
      if (QxWebView.this.qxWebClient != null) {
        QxWebView.this.qxWebClient.setDebugEnabled(needEnable);
        QxWebView.this.qxWebClient.destroyPage();
      }
    }

    @JavascriptInterface
    public void _showRightNavBtn(String navBtnTitle, String title) {
      if (!QxWebView.this.pageTrusted) return;
      if (QxWebView.this.qxWebClient != null) {
        QxWebView.this.qxWebClient.onLoadResource(navBtnTitle, title);
      }
    }

    @JavascriptInterface
    public void _addShortcutIntent(final String title, String bitmapUrl, String shareUrl) {
      if (!QxWebView.this.pageTrusted) return;
      if (!ShortcutHelper.hasShortcut(QxWebView.this.getContext(), title)) {
        final String launchUrl = "truecolor-kankan://view?intent=" + Uri.encode(shareUrl);

        ImageLoader.loadAsync(bitmapUrl, new ImageLoader.ImageCallback() {
          @Override
          public void onLoaded(String url, Bitmap bitmap) {
            ShortcutHelper.addShortcut(QxWebView.this.getContext(), title, bitmap, launchUrl);
          }
        });
      }
    }

    @JavascriptInterface
    public void _addShortcut(final String title, String bitmapUrl, String shareUrl) {
      if (!QxWebView.this.pageTrusted) return;
      if (!ShortcutHelper.hasShortcut(QxWebView.this.getContext(), title)) {
        final String launchUrl = "truecolor-kankan://view?action=" + Uri.encode(shareUrl);

        ImageLoader.loadAsync(bitmapUrl, new ImageLoader.ImageCallback() {
          @Override
          public void onLoaded(String url, Bitmap bitmap) {
            ShortcutHelper.addShortcut(QxWebView.this.getContext(), title, bitmap, launchUrl);
          }
        });
      }
    }

    @JavascriptInterface
    public void _initAd(int id, String key, String params) {
      if (!QxWebView.this.pageTrusted) return;
      // All three fields are written on the bridge thread and read by showAd when initAdTask runs.
      // If _initAd fires twice before the task runs, both runs load the newer key.
      QxWebView.this.callbackId = id;
      QxWebView.this.adKey = key;
      QxWebView.this.adParams = params;
      QxWebView.this.postToMain(QxWebView.this.initAdTask);
    }

    @JavascriptInterface
    public void _popAd(int id) {
      if (!QxWebView.this.pageTrusted) return;
      // Only the id is stored here; showPopAd shows the view that the last initAdTask prepared, or
      // reports status -1.
      QxWebView.this.callbackId = id;
      QxWebView.this.postToMain(QxWebView.this.popAdTask);
    }

    @JavascriptInterface
    public void _initSurveyAd(int id, String key, String params) {
      if (!QxWebView.this.pageTrusted) return;
      AdLogger.debug(logTag, "_initSurveyAd: mSurveyAdKey = " + key);
      // Survey counterpart of _initAd, read by showSurveyAd through initSurveyAdTask.
      QxWebView.this.surveyCallbackId = id;
      QxWebView.this.surveyAdKey = key;
      QxWebView.this.surveyAdParams = params;
      QxWebView.this.postToMain(QxWebView.this.initSurveyAdTask);
    }

    @JavascriptInterface
    public void _popSurveyAd(int id) {
      if (!QxWebView.this.pageTrusted) return;
      AdLogger.debug(logTag, "_popSurveyAd: ");
      QxWebView.this.surveyCallbackId = id;
      QxWebView.this.postToMain(QxWebView.this.popSurveyAdTask);
    }

    @JavascriptInterface
    public void _jumpToAppStoreForPraise(int id) {
      if (!QxWebView.this.pageTrusted) return;
      AdLogger.debug(logTag, "_jumpToAppStoreForPraise callbackId = " + id);

      if (QxWebView.this.qxWebClient != null) {
        // Passes the id to qxWebClient.onProgressChanged when a client is set.
        QxWebView.this.qxWebClient.onProgressChanged(id);
      }
    }

    @JavascriptInterface
    public String _getPackageInfos(String _packages) {
      // Takes a JSON array of package names and returns a JSON array with one packageInfoJson
      // object for each non-empty entry, in input order. Example: ["a.b","","c.d"] yields two
      // objects. Input that is not a JSON array gives "[]".
      if (!QxWebView.this.pageTrusted) return "[]";
      try {
        PackageManager pm = QxWebView.this.getContext().getPackageManager();
        JSONArray infos = new JSONArray(_packages);
        int size = infos.length();
        StringBuilder jsonBuilder = new StringBuilder("[");
        // first keeps the comma separator off the first element, so skipped empty names leave no
        // stray commas.
        boolean first = true;

        for (int index = 0; index < size; ++index) {
          String packageName = infos.optString(index);
          if (!TextUtils.isEmpty(packageName)) {
            if (first) {
              first = false;
            } else {
              jsonBuilder.append(',');
            }
            jsonBuilder.append(packageInfoJson(pm, packageName));
          }
        }

        jsonBuilder.append(']');
        return jsonBuilder.toString();
      } catch (JSONException e) {
        return "[]";
      }
    }

    @JavascriptInterface
    public String _getPackageInfo(String packageName) {
      // Returns one object in the same form as an element of _getPackageInfos; a page without
      // pageTrusted gets an empty string rather than "[]".
      if (!QxWebView.this.pageTrusted) return "";
      PackageManager pm = QxWebView.this.getContext().getPackageManager();
      return packageInfoJson(pm, packageName);
    }

    @JavascriptInterface
    public void _addWebviewRequestLog() {
      if (!QxWebView.this.pageTrusted) return;
      // Only switches logging on. Records collect from the next page event onward, and closeWindow
      // uploads them.
      QxWebView.this.logRequests = true;
    }

    @JavascriptInterface
    public void _closeWindow() {
      if (!QxWebView.this.pageTrusted) return;
      // Posted because closeWindow may upload and end the page, which must happen on the main
      // thread.
      QxWebView.this.postToMain(new Runnable() {
        @Override
        public void run() {
          QxWebView.this.closeWindow();
        }
      });
    }

    @JavascriptInterface
    public void _shareContent(String shareContent) {
      if (!QxWebView.this.pageTrusted) return;
      // Opens a chooser titled with the share string to send shareContent as plain text.
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, shareContent);
      intent.setType("text/plain");
      QxWebView.this.getContext().startActivity(
              Intent.createChooser(intent, QxWebView.this.getResources().getText(StringRes2.share)));
    }
  }

  @SuppressLint({"DefaultLocale", "ObsoleteSdkInt"})
  private static String packageInfoJson(PackageManager packageManager, String packageName) {
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      if (packageInfo != null) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ?
                String.format("{\"package_name\":\"%s\",\"status\":1,\"version_name\":\"%s\",\"version_code\":%d,\"first_install\":%d,\"last_update\":%d}",
                        packageInfo.packageName, packageInfo.versionName, packageInfo.versionCode, packageInfo.firstInstallTime, packageInfo.lastUpdateTime) :
                String.format("{\"package_name\":\"%s\",\"status\":1,\"version_name\":\"%s\",\"version_code\":%d}",
                        packageInfo.packageName, packageInfo.versionName, packageInfo.versionCode);
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    }

    return String.format("{\"package_name\":\"%s\",\"status\":-1}", packageName);
  }

  /**
   * Forwards each WebViewClient event to the host's webViewClient when one is set and otherwise to
   * the default behavior. It adds its own work for page start, finish, errors, SSL errors and link
   * loading.
   */
  private class DelegatingWebViewClient extends WebViewClient {
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      if (QxWebView.this.webViewClient != null) {
        QxWebView.this.webViewClient.doUpdateVisitedHistory(view, url, isReload);
      } else {
        super.doUpdateVisitedHistory(view, url, isReload);
      }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
      if (QxWebView.this.webViewClient != null) {
        QxWebView.this.webViewClient.onFormResubmission(view, dontResend, resend);
      } else {
        super.onFormResubmission(view, dontResend, resend);
      }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      if (QxWebView.this.webViewClient != null) {
        QxWebView.this.webViewClient.onLoadResource(view, url);
      } else {
        super.onLoadResource(view, url);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Records the finish with the tracking parameters stripped; without a host client nothing
      // else happens, since the default does nothing.
      if (QxWebView.this.logRequests) {
        QxWebView.this.requestRecords.add(
                new TrackEvent(QxWebView.stripTrackingParams(url), "onPageFinished", System.currentTimeMillis()));
      }

      if (QxWebView.this.webViewClient != null) {
        QxWebView.this.webViewClient.onPageFinished(view, url);
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Recomputed on every page start: the page keeps bridge access only if its host matches a
      // domain list or equals loadedHost. Example: after loadUrl on one host, a link to a host
      // matching neither turns the flag off until a later page qualifies.
      QxWebView.this.pageTrusted = QxWebView.isTrustedUrl(url)
              || TextUtils.equals(Uri.parse(url).getHost(), QxWebView.this.loadedHost);
      if (QxWebView.this.logRequests) {
        QxWebView.this.requestRecords.add(
                new TrackEvent(QxWebView.stripTrackingParams(url), "onPageStarted", System.currentTimeMillis()));
      }

      if (QxWebView.this.qxWebClient != null) {
        // Calls qxWebClient.onPause and resets setTextZoom to 0, the same method that
        // onProgressChanged later feeds with the load progress.
        QxWebView.this.qxWebClient.onPause();
        QxWebView.this.qxWebClient.setTextZoom(0);
      }
      if (QxWebView.this.webViewClient != null) {
        QxWebView.this.webViewClient.onPageStarted(view, url, favicon);
      }
    }

    @Override
    @SuppressLint("NewApi")
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
      // The callback exists only from SDK 21, so below it nothing is done.
      if (Build.VERSION.SDK_INT >= 21) {
        if (QxWebView.this.webViewClient != null) {
          QxWebView.this.webViewClient.onReceivedClientCertRequest(view, request);
        } else {
          super.onReceivedClientCertRequest(view, request);
        }
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      if (QxWebView.this.logRequests) {
        QxWebView.this.requestRecords.add(
                new TrackEvent(QxWebView.stripTrackingParams(failingUrl),
                        "onReceivedError errorCode = " + errorCode + " description = " + description, System.currentTimeMillis()));
      }

      // pageError stops progress and title forwarding to qxWebClient until the next loadUrl;
      // qxWebClient.onResume is called for each error.
      QxWebView.this.pageError = true;
      if (QxWebView.this.qxWebClient != null) {
        QxWebView.this.qxWebClient.onResume();
      }
      if (QxWebView.this.webViewClient != null) {
        QxWebView.this.webViewClient.onReceivedError(view, errorCode, description, failingUrl);
      }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      if (QxWebView.this.webViewClient != null) {
        QxWebView.this.webViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
      } else {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
      }
    }

    @Override
    @SuppressLint("NewApi")
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
      if (Build.VERSION.SDK_INT >= 12) {
        if (QxWebView.this.webViewClient != null) {
          QxWebView.this.webViewClient.onReceivedLoginRequest(view, realm, account, args);
        } else {
          super.onReceivedLoginRequest(view, realm, account, args);
        }
      }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
      // Checked in order. A host webViewClient takes the error entirely. Otherwise
      // qxWebClient.onSslError may claim it by returning true. Otherwise a dialog lets the user
      // proceed or cancel, and cancel also steps back in history when it can.
      if (QxWebView.this.webViewClient != null) {
        QxWebView.this.webViewClient.onReceivedSslError(view, handler, error);
      } else if (QxWebView.this.qxWebClient != null && QxWebView.this.qxWebClient.onSslError(handler)) {
        return;
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(QxWebView.this.getContext());
        builder.setTitle(StringRes2.ssl_error);
        builder.setPositiveButton(StringRes2.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            handler.proceed();
          }
        });
        builder.setNegativeButton(StringRes2.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            handler.cancel();

            if (QxWebView.this.webView.canGoBack()) {
              QxWebView.this.webView.goBack();
            }
          }
        });
        builder.show();
      }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
      if (QxWebView.this.webViewClient != null) {
        QxWebView.this.webViewClient.onScaleChanged(view, oldScale, newScale);
      } else {
        super.onScaleChanged(view, oldScale, newScale);
      }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
      if (QxWebView.this.webViewClient != null) {
        QxWebView.this.webViewClient.onUnhandledKeyEvent(view, event);
      } else {
        super.onUnhandledKeyEvent(view, event);
      }
    }

    @Override
    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      if (Build.VERSION.SDK_INT >= 11) {
        return QxWebView.this.webViewClient != null ?
                QxWebView.this.webViewClient.shouldInterceptRequest(view, url) :
                super.shouldInterceptRequest(view, url);
      } else {
        return null;
      }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
      if (QxWebView.this.webViewClient != null) {
        return QxWebView.this.webViewClient.shouldOverrideKeyEvent(view, event);
      } else {
        return super.shouldOverrideKeyEvent(view, event);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Every link navigation clears closeConfirmEnabled before any other check, whatever happens
      // to the URL.
      QxWebView.this.closeConfirmEnabled = false;

      // Store links and market-scheme URLs open in the app store and never load in the WebView.
      if (AppStoreUtils.isStoreUrl(url) || AppStoreUtils.isMarketScheme(url)) {
        AppStoreUtils.openInAppStore(QxWebView.this.getContext(), url);
        return true;
      }

      // Anything starting with "http", which also covers https, loads in the WebView without
      // asking the host webViewClient. Other schemes go to the host client first and, if it
      // declines or is absent, to MelsaNo.openString. Either way they never load here; "tel:123"
      // returns true.
      if (url.startsWith("http") || url.startsWith("https")) {
        super.shouldOverrideUrlLoading(view, url);
        return false;
      } else {
        if (QxWebView.this.webViewClient != null && QxWebView.this.webViewClient.shouldOverrideUrlLoading(view, url)) {
          return true;
        }

        MelsaNo.openString(QxWebView.this.getContext(), url);
        return true;
      }
    }
    @Override
    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // The request-based overload exists from SDK 21; the string overload covers SDK 11 and
      // later.
      if (Build.VERSION.SDK_INT >= 21) {
        return QxWebView.this.webViewClient != null ?
                QxWebView.this.webViewClient.shouldInterceptRequest(view, request) :
                super.shouldInterceptRequest(view, request);
      } else {
        return null;
      }
    }
  }
  /** {@link WebView#setWebChromeClient(WebChromeClient)} */
  public void setWebChromeClient(WebChromeClient client) {
    // Stores the client for the delegates to forward to. The WebView keeps DelegatingChromeClient,
    // so file choosing, progress and title handling here still run first.
    this.webChromeClient = client;
  }
  /** {@link WebView#setWebViewClient(WebViewClient)} */
  public void setWebViewClient(WebViewClient client) {
    // Stored rather than installed: DelegatingWebViewClient keeps receiving events and forwards
    // most of them, but http link loading, pageTrusted and request logging stay with this class.
    this.webViewClient = client;
  }

  /**
   * Installed when supportsCustomView is true, and adds forwarding for onHideCustomView and the
   * orientation-aware onShowCustomView. DelegatingChromeClient alone forwards only the
   * two-argument onShowCustomView.
   */
  private class CustomViewChromeClient extends DelegatingChromeClient {
    /** {@link WebChromeClient#onHideCustomView()} */
    @Override
    public void onHideCustomView() {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onHideCustomView();
      } else {
        super.onHideCustomView();
      }
    }

    /** {@link WebChromeClient#onShowCustomView(View, int, CustomViewCallback)} */
    @SuppressLint("NewApi")
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
      // Below SDK 14 the call is dropped entirely, with no default handling.
      if (Build.VERSION.SDK_INT >= 14) {
        if (QxWebView.this.webChromeClient != null) {
          QxWebView.this.webChromeClient.onShowCustomView(view, requestedOrientation, callback);
        } else {
          super.onShowCustomView(view, requestedOrientation, callback);
        }
      }
    }
  }

  public void setAdListener(AdListener2 listener) {
    this.adListener = listener;
  }

  /**
   * Carries one code and message pair to the main thread; update must run before the task is
   * posted.
   */
  private class CompletedStatusTask implements Runnable {
    private int resultCode;
    private String resultMessage;

    private void update(int resultCode, String resultMessage) {
      this.resultCode = resultCode;
      this.resultMessage = resultMessage;
    }

    @Override
    public void run() {
      if (QxWebView.this.qxWebClient != null) {
        QxWebView.this.qxWebClient.onError(this.resultCode, this.resultMessage);
      }
    }
  }

  public void setQxWebClient(WebViewCallbacks qxClient) {
    // May be null, since every call site checks it first; clearing it just turns those calls off.
    this.qxWebClient = qxClient;
  }

  /**
   * When qxWebClient.getPageUrl yields a non-empty value, the page gets
   * callbackLoginCompletedResult at once with it and the encoded getUserAgent value. Otherwise
   * qxWebClient.setScrollPosition is called with 0x0000C8E1, which equals 51425, the code
   * handleActivityResult handles as the login result.
   */
  private Runnable loginTask = new Runnable() {
    @Override
    public void run() {
      String qxPartnerId = "";
      if (QxWebView.this.qxWebClient != null) {
        qxPartnerId = QxWebView.this.qxWebClient.getPageUrl();
      }

      String qxToken = "";
      if (!TextUtils.isEmpty(qxPartnerId)) {
        if (QxWebView.this.qxWebClient != null) {
          qxToken = QxWebView.this.qxWebClient.getUserAgent();
        }

        QxWebView.this.webView.loadUrl(
                String.format("javascript: callbackLoginCompletedResult(%d, '%s', '%s');", QxWebView.this.callbackId, qxPartnerId, Uri.encode(qxToken)));
      } else {
        if (QxWebView.this.qxWebClient != null) {
          QxWebView.this.qxWebClient.setScrollPosition(0x0000C8E1);
        }
      }
    }
  };

  /**
   * Runs qxWebClient.clearCache on the main thread when the page sets showTitle to "true";
   * hideTitleTask runs reloadPage for any other value.
   */
  private Runnable showTitleTask = new Runnable() {
    @Override
    public void run() {
      if (QxWebView.this.qxWebClient != null) {
        QxWebView.this.qxWebClient.clearCache();
      }
    }
  };

  private Runnable hideTitleTask = new Runnable() {
    @Override
    public void run() {
      if (QxWebView.this.qxWebClient != null) {
        QxWebView.this.qxWebClient.reloadPage();
      }
    }
  };

  private Runnable fullScreenTask = new Runnable() {
    @Override
    public void run() {
      // The context must be an Activity: the casts below are unchecked and throw
      // ClassCastException for a plain Context.
      if (QxWebView.this.getContext() == null) {
        return;
      }

      WindowManager.LayoutParams attrs = ((Activity) QxWebView.this.getContext()).getWindow().getAttributes();
      // FLAG_FULLSCREEN is added through the layout attributes and FLAG_LAYOUT_NO_LIMITS through
      // addFlags; exitFullScreenTask removes both.
      attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
      ((Activity) QxWebView.this.getContext()).getWindow().setAttributes(attrs);
      ((Activity) QxWebView.this.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
  };

  private Runnable exitFullScreenTask = new Runnable() {
    @Override
    public void run() {
      if (QxWebView.this.getContext() == null) {
        return;
      }

      WindowManager.LayoutParams attrs = ((Activity)QxWebView.this.getContext()).getWindow().getAttributes();
      attrs.flags &= (~ WindowManager.LayoutParams.FLAG_FULLSCREEN);
      ((Activity)QxWebView.this.getContext()).getWindow().setAttributes(attrs);
      ((Activity)QxWebView.this.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
  };

  private Runnable portraitTask = new Runnable() {
    @Override
    public void run() {
      // Locks the hosting Activity to portrait; landscapeTask does the same for landscape.
      if (QxWebView.this.getContext() != null) {
        ((Activity)QxWebView.this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    }
  };

  private Runnable landscapeTask = new Runnable() {
    @Override
    public void run() {
      if (QxWebView.this.getContext() != null) {
        ((Activity)QxWebView.this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
    }
  };

  private Runnable initAdTask = new Runnable() {
    @Override
    public void run() {
      // Thin main-thread wrappers: each of these tasks calls one method of this view, so the
      // bridge never touches views itself.
      QxWebView.this.showAd();
    }
  };

  private Runnable initSurveyAdTask = new Runnable() {
    @Override
    public void run() {
      QxWebView.this.showSurveyAd();
    }
  };

  private Runnable toastTask = new Runnable() {
    @Override
    public void run() {
      QxWebView.this.showToast();
    }
  };

  private Runnable popSurveyAdTask = new Runnable() {
    @Override
    public void run() {
      QxWebView.this.showPopSurveyAd();
    }
  };

  private Runnable popAdTask = new Runnable() {
    @Override
    public void run() {
      QxWebView.this.showPopAd();
    }
  };

  private Runnable removeSurveyAdTask = new Runnable() {
    @Override
    public void run() {
      // Posted from onAdClosed so removal happens on the main thread after the ad reports its
      // close.
      QxWebView.this.removeSurveyAdView();
    }
  };

  private Runnable removeAdTask = new Runnable() {
    @Override
    public void run() {
      QxWebView.this.removeAdView();
    }
  };

  /**
   * Runs on the main thread from initAdTask. The first time a key appears in this process,
   * AdStore.ensureStore runs for it. Any earlier pop ad is then closed and replaced by a new
   * InterstitialAdView that loads without showing itself, so the page decides when to show it
   * through _popAd.
   */
  private void showAd() {
    if (QxWebView.trackedAdKeys == null || !QxWebView.trackedAdKeys.contains(this.adKey)) {
      AdStore.ensureStore(this.getContext(), this.adKey);
      if (QxWebView.trackedAdKeys == null) {
        QxWebView.trackedAdKeys = new HashSet<String>();
      }
      QxWebView.trackedAdKeys.add(this.adKey);
    }

    // removeAdView also clears adPending, so a replaced ad no longer captures back presses.
    this.removeAdView();

    InterstitialAdView adView = new InterstitialAdView(this.getContext());
    adView.setRequirePreCinema(true);
    adView.setAutoShow(false);
    adView.setAdKey(this.adKey);

    String orientation = null;

    // Any value besides landscape or portrait, missing params or unparsable JSON leaves the view's
    // orientation defaults as they are.
    if (this.adParams != null) {
      try {
        orientation = new JSONObject(this.adParams).optString("orientation");
      } catch (JSONException ignored) {
      }
    }

    if ("landscape".equals(orientation)) {
      adView.setAllowLandscape(true);
      adView.setAllowPortrait(false);
    } else if ("portrait".equals(orientation)) {
      adView.setAllowLandscape(false);
      adView.setAllowPortrait(true);
    }

    // Added after the WebView, so it draws on top; it sits in the hierarchy before load so
    // onMeasure and onLayout size it with the rest.
    this.addView(adView);

    adView.setListener(new AdListener2() {
      @Override
      public void onAdReceived(final int vendor) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdReceived(vendor);
        }

        QxWebView.this.postToMain(new Runnable() {
          @Override
          public void run() {
            if (QxWebView.this.webView != null) {
              QxWebView.this.webView.loadUrl(String.format("javascript: callbackInitAdResult(%d, 1);", QxWebView.this.callbackId));
            }
          }
        });
      }

      @Override
      public void onAdFailed(final int vendor, final int error) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdFailed(vendor, error);
        }
      }

      @Override
      public void onAdDisplayed(final int vendor) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdDisplayed(vendor);
        }
      }

      @Override
      public void onAdClicked(final int vendor) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdClicked(vendor);
        }

        QxWebView.this.adClicked = true;
      }

      @Override
      public void onAdClosed(final int vendor, final boolean enabled) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdClosed(vendor, enabled);
        }

        // adFinished makes this run once per showing: removal is scheduled, then the page gets
        // status 1 when enabled is true and 2 otherwise, is_clicked 1 if onAdClicked fired, and
        // the vendor key. Example: closed after a click with enabled false gives
        // {"status":2,"is_clicked":1,"vendor":...}.
        if (!QxWebView.this.adFinished) {
          QxWebView.this.adFinished = true;
          QxWebView.this.mainHandler.post(QxWebView.this.removeAdTask);

          if (QxWebView.this.webView != null) {
            QxWebView.this.postToMain(new Runnable() {
              @Override
              public void run() {
                String result = String.format("{\"status\":%d,\"is_clicked\":%d,\"vendor\":\"%s\"}",
                        enabled ? 1 : 2, QxWebView.this.adClicked ? 1 : 0, AdManager.vendorKeyAt(vendor));
                if (QxWebView.this.webView != null) {
                  QxWebView.this.webView.loadUrl(String.format("javascript: callbackPopAdResult(%d, '%s');", QxWebView.this.callbackId, result));
                }
              }
            });
          }
        }
      }

      @Override
      public void onAdMessage(String message) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdMessage(message);
        }

        // Ad messages go to MelsaNo.openString, the same handler used for non-http links.
        MelsaNo.openString(QxWebView.this.getContext(), message);
      }
    });

    adView.load();

    // Assigned last; showPopAd, handleBack and the layout methods find the view through this
    // field.
    this.popAdView = adView;
  }

  /**
   * Same steps as showAd for the survey slot, using surveyAdKey, surveyAdParams and
   * surveyCallbackId, and reporting through callbackInitSurveyAdResult and
   * callbackPopSurveyAdResult. The two slots share trackedAdKeys and adListener but keep separate
   * views, so both can exist at once.
   */
  private void showSurveyAd() {
    if (QxWebView.trackedAdKeys == null || !QxWebView.trackedAdKeys.contains(this.surveyAdKey)) {
      AdStore.ensureStore(this.getContext(), this.surveyAdKey);

      if (QxWebView.trackedAdKeys == null) {
        QxWebView.trackedAdKeys = new HashSet<String>();
      }

      QxWebView.trackedAdKeys.add(this.surveyAdKey);
    }

    this.removeSurveyAdView();

    InterstitialAdView adView = new InterstitialAdView(this.getContext());
    adView.setRequirePreCinema(true);
    adView.setAutoShow(false);
    adView.setAdKey(this.surveyAdKey);

    String orientation = null;

    if (this.surveyAdParams != null) {
      try {
        orientation = new JSONObject(this.surveyAdParams).optString("orientation");
      } catch (JSONException ignored) {
      }
    }

    if ("landscape".equals(orientation)) {
      adView.setAllowLandscape(true);
      adView.setAllowPortrait(false);
    } else if ("portrait".equals(orientation)) {
      adView.setAllowLandscape(false);
      adView.setAllowPortrait(true);
    }

    this.addView(adView);

    adView.setListener(new AdListener2() {
      @Override
      public void onAdReceived(final int vendor) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdReceived(vendor);
        }

        QxWebView.this.postToMain(new Runnable() {
          @Override
          public void run() {
            if (QxWebView.this.webView != null) {
              QxWebView.this.webView.loadUrl(String.format("javascript: callbackInitSurveyAdResult(%d, 1);", QxWebView.this.surveyCallbackId));
            }
          }
        });
      }

      @Override
      public void onAdFailed(final int vendor, final int error) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdFailed(vendor, error);
        }
      }

      @Override
      public void onAdDisplayed(final int vendor) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdDisplayed(vendor);
        }
      }

      @Override
      public void onAdClicked(final int vendor) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdClicked(vendor);
        }

        QxWebView.this.surveyAdClicked = true;
      }

      @Override
      public void onAdClosed(final int vendor, final boolean enabled) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdClosed(vendor, enabled);
        }

        // surveyAdFinished plays the role adFinished has for the pop ad: one result and one
        // removal per showing.
        if (!QxWebView.this.surveyAdFinished) {
          QxWebView.this.surveyAdFinished = true;
          QxWebView.this.mainHandler.post(QxWebView.this.removeSurveyAdTask);

          if (QxWebView.this.webView != null) {
            QxWebView.this.postToMain(new Runnable() {
              @Override
              public void run() {
                String result = String.format("{\"status\":%d,\"is_clicked\":%d,\"vendor\":\"%s\"}",
                        enabled ? 1 : 2, QxWebView.this.surveyAdClicked ? 1 : 0, AdManager.vendorKeyAt(vendor));
                if (QxWebView.this.webView != null) {
                  QxWebView.this.webView.loadUrl(String.format("javascript: callbackPopSurveyAdResult(%d, '%s');", QxWebView.this.surveyCallbackId, result));
                }
              }
            });
          }
        }
      }

      @Override
      public void onAdMessage(String message) {
        if (QxWebView.this.adListener != null) {
          QxWebView.this.adListener.onAdMessage(message);
        }

        MelsaNo.openString(QxWebView.this.getContext(), message);
      }
    });

    adView.load();

    this.popSurveyAdView = adView;
  }

  /** {@link WebChromeClient} */
  private class DelegatingChromeClient extends WebChromeClient {

    /** {@link WebChromeClient#getDefaultVideoPoster()} */
    @Override
    public Bitmap getDefaultVideoPoster() {
      if (QxWebView.this.webChromeClient != null) {
        return QxWebView.this.webChromeClient.getDefaultVideoPoster();
      }
      return super.getDefaultVideoPoster();
    }
    /** {@link WebChromeClient#getVideoLoadingProgressView()} */
    @Override
    public View getVideoLoadingProgressView() {
      if (QxWebView.this.webChromeClient != null) {
        return QxWebView.this.webChromeClient.getVideoLoadingProgressView();
      }
      return super.getVideoLoadingProgressView();
    }
    /** {@link WebChromeClient#getVisitedHistory(ValueCallback)} */
    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.getVisitedHistory(callback);
      } else {
        super.getVisitedHistory(callback);
      }
    }
    /** {@link WebChromeClient#onCloseWindow(WebView)} */
    @Override
    public void onCloseWindow(WebView window) {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onCloseWindow(window);
      } else {
        super.onCloseWindow(window);
      }
    }
    /** {@link WebChromeClient#onConsoleMessage(String, int, String)} */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String url) {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onConsoleMessage(message, lineNumber, url);
      } else {
        super.onConsoleMessage(message, lineNumber, url);
      }
    }
    /** {@link WebChromeClient#onCreateWindow(WebView, boolean, boolean, Message)} */
    @Override
    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
      if (QxWebView.this.webChromeClient != null) {
        return QxWebView.this.webChromeClient.onCreateWindow(view, dialog, userGesture, resultMsg);
      }
      return super.onCreateWindow(view, dialog, userGesture, resultMsg);
    }
    /** {@link WebChromeClient#onExceededDatabaseQuota(String, String, long, long, long, WebStorage.QuotaUpdater)} */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
      } else {
        super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
      }
    }
    /** {@link WebChromeClient#onGeolocationPermissionsHidePrompt()} */
    @Override
    public void onGeolocationPermissionsHidePrompt() {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onGeolocationPermissionsHidePrompt();
      } else {
        super.onGeolocationPermissionsHidePrompt();
      }
    }
    /** {@link WebChromeClient#onJsAlert(WebView, String, String, JsResult)} */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      if (QxWebView.this.webChromeClient != null) {
        return QxWebView.this.webChromeClient.onJsAlert(view, url, message, result);
      }
      return super.onJsAlert(view, url, message, result);
    }
    /** {@link WebChromeClient#onJsBeforeUnload(WebView, String, String, JsResult)} */
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
      if (QxWebView.this.webChromeClient != null) {
        return QxWebView.this.webChromeClient.onJsBeforeUnload(view, url, message, result);
      }
      return super.onJsBeforeUnload(view, url, message, result);
    }
    /** {@link WebChromeClient#onJsConfirm(WebView, String, String, JsResult)} */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      if (QxWebView.this.webChromeClient != null) {
        return QxWebView.this.webChromeClient.onJsConfirm(view, url, message, result);
      }
      return super.onJsConfirm(view, url, message, result);
    }
    /** {@link WebChromeClient#onJsPrompt(WebView, String, String, String, JsPromptResult)} */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
      if (QxWebView.this.webChromeClient != null) {
        return QxWebView.this.webChromeClient.onJsPrompt(view, url, message, defaultValue, result);
      }
      return super.onJsPrompt(view, url, message, defaultValue, result);
    }
    /** {@link WebChromeClient#onJsTimeout()} */
    @Override
    public boolean onJsTimeout() {
      if (QxWebView.this.webChromeClient != null) {
        return QxWebView.this.webChromeClient.onJsTimeout();
      }
      return super.onJsTimeout();
    }
    /** {@link WebChromeClient#onPermissionRequest(PermissionRequest)} */
    @Override
    @SuppressLint("NewApi")
    public void onPermissionRequest(PermissionRequest request) {
      // Permission requests exist from LOLLIPOP; below it nothing is done.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (QxWebView.this.webChromeClient != null) {
          QxWebView.this.webChromeClient.onPermissionRequest(request);
        } else {
          super.onPermissionRequest(request);
        }
      }
    }
    /** {@link WebChromeClient#onPermissionRequestCanceled(PermissionRequest)} */
    @Override
    @SuppressLint("NewApi")
    public void onPermissionRequestCanceled(PermissionRequest request) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (QxWebView.this.webChromeClient != null) {
          QxWebView.this.webChromeClient.onPermissionRequestCanceled(request);
        } else {
          super.onPermissionRequestCanceled(request);
        }
      }
    }
    /** {@link WebChromeClient#onProgressChanged(WebView, int)} */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      // Before forwarding, feeds qxWebClient: progress under 100 goes to setTextZoom and 100 calls
      // stopLoading, and nothing is sent while pageError is set. Example: progress 40, 80, 100
      // gives setTextZoom(40), setTextZoom(80), then stopLoading().
      if (QxWebView.this.qxWebClient != null) {
        if (!QxWebView.this.pageError) {
          if (newProgress >= 100) {
            QxWebView.this.qxWebClient.stopLoading();
          } else {
            QxWebView.this.qxWebClient.setTextZoom(newProgress);
          }
        }
      }

      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onProgressChanged(view, newProgress);
      } else {
        super.onProgressChanged(view, newProgress);
      }
    }
    /** {@link WebChromeClient#onReachedMaxAppCacheSize(long, long, WebStorage.QuotaUpdater)} */
    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
      } else {
        super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
      }
    }
    /** {@link WebChromeClient#onReceivedIcon(WebView, Bitmap)} */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onReceivedIcon(view, icon);
      } else {
        super.onReceivedIcon(view, icon);
      }
    }
    /** {@link WebChromeClient#onReceivedTitle(WebView, String)} */
    @Override
    public void onReceivedTitle(WebView view, String title) {
      // Only titles of pages without a load error update pageTitle and reach qxWebClient.loadUrl;
      // titles of error pages still go to the host client.
      if (!QxWebView.this.pageError) {
        QxWebView.this.pageTitle = title;

        if (QxWebView.this.qxWebClient != null) {
          QxWebView.this.qxWebClient.loadUrl(title);
        }
      }

      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onReceivedTitle(view, title);
      } else {
        super.onReceivedTitle(view, title);
      }
    }
    /** {@link WebChromeClient#onReceivedTouchIconUrl(WebView, String, boolean)} */
    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
      } else {
        super.onReceivedTouchIconUrl(view, url, precomposed);
      }
    }
    /** {@link WebChromeClient#onRequestFocus(WebView)} */
    @Override
    public void onRequestFocus(WebView view) {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onRequestFocus(view);
      } else {
        super.onRequestFocus(view);
      }
    }
    /** {@link WebChromeClient#onShowCustomView(View, CustomViewCallback)} */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      if (QxWebView.this.webChromeClient != null) {
        QxWebView.this.webChromeClient.onShowCustomView(view, callback);
      } else {
        super.onShowCustomView(view, callback);
      }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbacks, FileChooserParams fileChooserParams) {
      // The path from Lollipop on always claims the request and does not read fileChooserParams;
      // handleActivityResult answers the array callback later.
      QxWebView.this.startFileChooser(null, filePathCallbacks);
      return true;
    }

    /**
     * These are not overrides of the public API: older WebView versions call them by name for
     * single-file uploads. All three end in startFileChooser with the single-Uri callback,
     * dropping the accept and capture hints.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
      this.openFileChooser(uploadMsg, null);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
      this.openFileChooser(uploadMsg, acceptType, null);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String fileType) {
      QxWebView.this.startFileChooser(uploadMsg, null);
    }

    /** {@link WebChromeClient#onConsoleMessage(ConsoleMessage)} */
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
      if (QxWebView.this.webChromeClient != null) {
        return QxWebView.this.webChromeClient.onConsoleMessage(message);
      } else {
        return super.onConsoleMessage(message);
      }
    }
  }
}
