/*
 * A banner view that hosts one WebView and stays hidden until the loaded page signals it is ready.
 * The constructor configures the WebView, requests a banner for the key, video and position, and
 * loads the returned page URL. The page talks back by navigating to custom-scheme URLs. The
 * WebViewClient intercepts these to show the view, open links in another app, or pass messages and
 * failures to the AdListener2 given through setAdListener.
 */
package com.bravovio.ad.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravovio.ad.AdListener2;
import com.bravovio.ad.modules.ApiBannerResult;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

@SuppressLint("ViewConstructor")
public class AdBannerView extends ViewGroup {

    /**
     * The smaller of the screen's pixel width and height, used in onMeasure to cap the banner
     * width.
     */
    private int minScreenSize;
    private boolean readyShown;
    private WebView webView;
    private AdListener2 adListener;
    
    public AdBannerView(Context context, String key, int videoId, String position) {
        super(context);
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        minScreenSize = Math.min(dm.widthPixels, dm.heightPixels);
        readyShown = false;
        
        setVisibility(View.GONE);
        webView = new WebView(context);
        
        AdQxunUtils.configureWebView(context, webView);
        
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    if (url.equals("tcad://ready-to-show")) {
                        setVisibility(View.VISIBLE);
                        
                        // Visibility is set on every ready signal, but onAdDisplayed fires only on
                        // the first one for this view.
                        if (!readyShown) {
                            readyShown = true;

                            if (adListener != null) {
                                adListener.onAdDisplayed(0);
                            }
                        }
                        
                        // Returning true keeps the WebView from trying to load the custom-scheme
                        // URL itself.
                        return true;
                    }
                    
                    if (url.startsWith("tcad://clicked/")) {
                        // 15 is the length of the clicked prefix tested above, so message is
                        // everything after it.
                        String message = url.substring(15);
                        
                        if (message.startsWith("outhttp")) {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            // Dropping the three-character "out" marker leaves the http or https
                            // URL, which another app opens in a new task. A failure to start the
                            // activity is ignored.
                            intent.setData(Uri.parse(message.substring(3)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            
                            try {
                                getContext().startActivity(intent);
                            } catch (Exception e) {
                            }
                        } else if (adListener != null) {
                            adListener.onAdMessage(message);
                        }
                        
                        return true;
                    }
                    
                    if (url.startsWith("tcad://no-ad-to-show")) {
                        if (adListener != null) {
                            adListener.onAdFailed(0, 0);
                        }
                        
                        return true;
                    }
                }
                
                // Any other URL, including ordinary web links, is left for the WebView to load.
                return false;
            }
        });
        
        this.addView(webView);

        AdQxunUtils.requestBanner(context, key, videoId, position, new ResultListener() {
            
            @Override
            public void onResult(ResponseData responseData) {
                if (responseData != null) {
                    Object result = responseData.data;
                    if (result instanceof ApiBannerResult) {
                        ApiBannerResult r = (ApiBannerResult) result;
                        // Only a "success" status with a non-empty url loads the page and reports
                        // onAdReceived. Every other outcome, a null response included, reports
                        // onAdFailed(0, 0).
                        if ("success".equals(r.status) && !TextUtils.isEmpty(r.url)) {
                            webView.loadUrl(r.url);
                            
                            // adListener is read when the response arrives, so a listener set
                            // after construction but before the response still gets the call.
                            if (adListener != null) {
                                adListener.onAdReceived(0);
                            }
                            return;
                        }
                    }
                }
                
                if (adListener != null) {
                    adListener.onAdFailed(0, 0);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The WebView fills this view's whole area from its own top-left corner.
        webView.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // On a 1080x1920 screen a 1200 px width becomes 1080, and the height is 1080 × 0.15625 =
        // 168.75, truncated to 168.
        if (width > minScreenSize) width = minScreenSize;
        // 640x100 banner aspect ratio
        int height = (int) (width * 0.15625F); 
        
        webView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        
        // The parent's height spec is ignored: the measured height always follows the capped
        // width.
        this.setMeasuredDimension(width, height);
    }
    
    public void setAdListener(AdListener2 listener) {
        adListener = listener;
    }

}
