package com.sysato.comic.apps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.book.fiction.R;
import com.bravovio.web.HttpRequest;
import com.bravovio.webview.QxWebView;
import com.bravovio.webview.WebViewCallbacks;
import com.sysato.comic.activity.DarkTitleBarActivity;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.UserSession;

/**
 * Shows a web page (extra "web_view_url") in a QxWebView, whose "kankan" JS bridge reports to the
 * WebViewCallbacks below: the toolbar follows the page title and the bridge's show/hide title
 * calls, a loading view covers the page until it has loaded, a retry view replaces it when it
 * failed, the bridge's login request opens LoginActivity, and its close call ends the screen.
 * Links of other schemes in the page go to MelsaNo (QxWebView's client). Opened for http links
 * and truecolor.manga://open/&lt;url&gt; (UrlActionHandler), the feedback page, the terms and the
 * other pages of the app's web site.
 */
public class WebViewActivity extends DarkTitleBarActivity {

    private QxWebView webView;
    private View loadingView;
    private View errorView;
    private String webViewUrl;

    private final WebViewCallbacks qxWebClient = new WebViewCallbacks() {
        @Override
        public void onPause() {
            // a page started loading
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }

        @Override
        public void setTextZoom(int progress) {
        }

        @Override
        public void stopLoading() {
            // the page has loaded
            loadingView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResume() {
            // the page failed
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void loadUrl(String title) {
            // the page title
            if (!TextUtils.isEmpty(title) && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }

        @Override
        public void clearCache() {
            // the page asks to show the title bar
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        }

        @Override
        public void reloadPage() {
            // the page asks to hide the title bar
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        @Override
        public void setScrollPosition(int requestCode) {
            // the page asks for a login; the answer comes back to handleActivityResult
            Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
            startActivityForResult(intent, requestCode);
        }

        @Override
        public String getPageUrl() {
            return UserSession.getInstance().accessToken;
        }

        @Override
        public String getUserAgent() {
            return PrefsHelper.getUserInfoJson(getApplicationContext());
        }

        @Override
        public boolean shouldOverrideUrl(String url) {
            return false;
        }

        @Override
        public void setCookie(String name, String value, boolean sessionOnly) {
        }

        @Override
        public void destroyPage() {
            exitWithTransition();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Intent intent = getIntent();
        String url = intent != null ? intent.getStringExtra("web_view_url") : null;
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // The URL as the web layer would send it (with its host setting applied).
        webViewUrl = HttpRequest.create(url).getUriStr();

        loadingView = findViewById(R.id.web_loading_view);
        errorView = findViewById(R.id.web_loading_error_view);
        webView = (QxWebView) findViewById(R.id.web_view);
        webView.setQxWebClient(qxWebClient);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                webView.loadUrl(webViewUrl);
            }
        });
        loadingView.setVisibility(View.VISIBLE);
        webView.loadUrl(webViewUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webView != null) {
            webView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back goes back in the page's history first; the page's close call ends the screen.
        if (webView != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            webView.handleBackPressed();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pauseWebView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeWebView();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroyWebView();
            webView = null;
        }
        super.onDestroy();
    }
}
