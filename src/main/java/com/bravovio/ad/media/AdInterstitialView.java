/*
 * Shows an interstitial ad that fetches its own data when constructed. The constructor builds a
 * hidden image view and a hidden close button, then requests the ad. On a valid response it stores
 * the result, starts the image load and reports onAdReceived. The image handler sets the loaded
 * flag once a bitmap arrives, and show() does nothing until then. show() makes the views visible
 * and sends the show reports, and close() hides them again. onMeasure sizes the image from the API
 * dimensions, or from the bitmap, scaled down to fit the container, and onLayout centres it with
 * the close button on its top-right corner.
 */
package com.bravovio.ad.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.image.DiskBitmapFetcher;
import app.image.ImageLoader;

import com.bravovio.ad.AdDrawables;
import com.bravovio.ad.AdInterstitialResources;
import com.bravovio.ad.AdListener2;
import com.bravovio.ad.AdTracker;
import com.bravovio.ad.modules.ApiInterstitialResult;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.io.IOException;

/**
 * 插屏广告视图，可以根据API返回调整到合适的尺寸，
 * 最大为容器尺寸。
 *
 */
@SuppressLint("ViewConstructor")
public class AdInterstitialView extends ViewGroup {

    // 容器视图
    private pl.droidsonroids.gif.GifImageView gifView;
    // 关闭按钮
    private ImageView closeButton;
    // 图片
    private Bitmap image;
    // API数据
    private ApiInterstitialResult result;
    // 是否关闭按钮可用
    private boolean closeButtonEnabled = true;
    // 广告是否加载完成
    private boolean loaded;
    // 广告监听
    private AdListener2 listener;
    /**
     * Slot id, kept only to pass to reportInterstitialShow each time show() runs.
     */
    private String slotId;

    /**
     * The listener is null until setAdListener is called, so any callback fired before that is
     * dropped.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public AdInterstitialView(Context context, String adUnitId, int type, String slotId) {
        super(context);
        this.slotId = slotId;
        loaded = false;

        gifView = new pl.droidsonroids.gif.GifImageView(context);
        // Both children start invisible and become visible only through show().
        gifView.setVisibility(INVISIBLE);
        gifView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clicks before a result has arrived, or on a result with no clickUrl, do nothing
                // at all, not even tracking.
                if (result != null && result.clickUrl != null) {
                    if (result.clickUrl.startsWith("outhttp")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(result.clickUrl.substring(3)));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A failure to start the activity, for example when no app can handle the
                        // URI, is swallowed, and the click is still reported and tracked below.
                        try {
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            // 忽略
                        }
                    } else {
                        if (listener != null) {
                            // Any clickUrl without the "outhttp" prefix is handed to the listener
                            // as a message rather than opened here.
                            listener.onAdMessage(result.clickUrl);
                        }
                    }
                    // Both branches report onAdClicked(0) and then send click tracking. The view
                    // itself is not hidden here.
                    if (listener != null) {
                        listener.onAdClicked(0);
                    }
                    AdTracker.sendOtherUrls(result.clickTrackUrls);
                }
            }

        });

        // gifView is added before closeButton, so the button is drawn on top of the image where
        // they overlap.
        addView(gifView);

        closeButton = new ImageView(context);
        // The button drawable has a pressed state at about half opacity (alpha 127), built by
        // createButtonDrawable.
        closeButton.setImageDrawable(createButtonDrawable(context, AdDrawables.closeIcon));
        closeButton.setVisibility(INVISIBLE);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }

        });
        addView(closeButton);

        // The request starts as soon as the view is constructed. No load call is needed.
        AdQxunUtils.requestInterstitial(context, adUnitId, type, slotId, new ResultListener() {

            @Override
            public void onResult(ResponseData response) {
                if (response != null && response.data instanceof ApiInterstitialResult) {
                    ApiInterstitialResult result = (ApiInterstitialResult) response.data;
                    // A null response, a payload of another type, a status other than "success" or
                    // an empty imageUrl all lead to onAdFailed(0, 0).
                    if ("success".equals(result.status) && !TextUtils.isEmpty(result.imageUrl)) {
                        AdInterstitialView.this.result = result;

                        // The result must be stored before this call, because loadImage returns at
                        // once when result is null.
                        loadImage();
                        if (listener != null) {
                            // Reported right after the image load is started, so isLoaded() may
                            // still be false when the listener hears of it.
                            listener.onAdReceived(0);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onAdFailed(0, 0);
                }
            }

        });

        setBackgroundResource(AdInterstitialResources.background);

    }

    // 以alpha透明度创建可用的状态样式
    private static Drawable withAlpha(Resources resources, Drawable drawable, int alpha) {
        // Only BitmapDrawable is supported. For anything else this returns null, and the pressed
        // state then has no drawable.
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            return null;
        }

        // Clamps alpha to 0..255, so 300 becomes 255 and -5 becomes 0.
        alpha = alpha >= 0 ? alpha : 0;
        alpha = alpha <= 255 ? alpha : 255;
        Paint paint = new Paint();
        paint.setAlpha(alpha);

        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        // Draws a same-size ARGB_8888 copy through the alpha paint, so the source bitmap is left
        // as it is.
        Bitmap target = Bitmap.createBitmap(
                source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(source, 0, 0, paint);

        return new BitmapDrawable(resources, target);
    }

    private int getImageHeight() {
        // Returns 0 until a bitmap has loaded. This is what onMeasure falls back to when the API
        // gives no size.
        return image != null ? image.getHeight() : 0;
    }

    private int getImageWidth() {
        return image != null ? image.getWidth() : 0;
    }

    // 创建所需的关闭按钮
    private static StateListDrawable createButtonDrawable(Context context, int resid) {
        Resources resources = context.getResources();
        StateListDrawable selector = new StateListDrawable();
        Drawable normalDrawable = resources.getDrawable(resid);
        Drawable pressedDrawable = withAlpha(resources, normalDrawable, 127);

        selector.addState(
                new int[] { android.R.attr.state_pressed },
                pressedDrawable
        );
        // StateListDrawable uses the first entry that matches, and the empty state set matches
        // everything, so it must come after the pressed entry.
        selector.addState(new int[0], normalDrawable);

        return selector;
    }

    // 加载广告图片
    private void loadImage() {
        // Nothing is loaded until a successful response has set result.
        if (result == null) return;
        ImageLoader.displayWithHandler(result.imageUrl,
                new ImageLoader.DisplayHandler(){
            @Override
            public void showPlaceholder(Object o, int errorCode) {
                if (listener != null) {
                    listener.onAdFailed(0, 0);
                }
            }

            @Override
            public void showBitmap(Object o, final Bitmap bitmap) {
                // A null bitmap is ignored and loaded stays false, so show() remains a no-op.
                if (bitmap != null) {
                    image = bitmap;

                    // The target object is gifView, the view passed to displayWithHandler below.
                    ImageView imageView = (pl.droidsonroids.gif.GifImageView) o;
                    // The static bitmap is set first, so it remains shown if the GIF cannot be
                    // opened.
                    imageView.setImageBitmap(bitmap);

                    // 加载gif资源
                    try {
                        // Tries to decode the disk-cached file for the same URL as an animated
                        // GIF. A non-GIF or a missing file throws IOException and keeps the static
                        // bitmap.
                        imageView.setImageDrawable(new GifDrawable(
                                new File(DiskBitmapFetcher.getCompleteFilePath(result.imageUrl))));
                    } catch (IOException e) {
                        // 忽略，保留静态图片
                    }
                    loaded = true;
                }
            }
        }, gifView, -1);
    }

    // 关闭插屏
    public void close() {
        // The views are hidden, not removed. The listener gets onAdClosed(0, true).
        gifView.setVisibility(INVISIBLE);
        closeButton.setVisibility(INVISIBLE);
        if (listener != null) {
            listener.onAdClosed(0, true);
        }
    }

    /**
     * 广告是否加载完成
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * 展示广告
     */
    public void show() {
        // Before the bitmap arrives, this neither shows anything nor fires callbacks or reports.
        if (!loaded) return;
        gifView.setVisibility(VISIBLE);
        // The flag is read here, so setCloseBtnEnable only takes effect if called before show().
        if (closeButtonEnabled) {
            closeButton.setVisibility(VISIBLE);
        }

        // notify the listeners
        if (listener != null) {
            listener.onAdDisplayed(0);
        }

        // Reports are sent on every call, so calling show() twice sends the show tracking twice.
        if (result != null) {
            AdQxunUtils.reportInterstitialShow(getContext(), result.reportData, slotId);
            AdTracker.sendOtherUrls(result.showTrackUrls);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centres the image, e.g. a 1080x1920 parent and a 720x1080 image give the bounds (180,
        // 420, 900, 1500).
        int parentWidth = right - left;
        int parentHeight = bottom - top;

        int width = gifView.getMeasuredWidth();
        int height = gifView.getMeasuredHeight();
        gifView.layout(
                (parentWidth - width) / 2,
                (parentHeight - height) / 2,
                (parentWidth + width) / 2,
                (parentHeight + height) / 2
        );

        // These now hold the image's right edge and top edge. The button sits inside the image's
        // top-right corner, e.g. a 60x60 button gives (840, 420, 900, 480).
        width = (parentWidth + width) / 2;
        height = (parentHeight - height) / 2;
        int buttonWidth = closeButton.getMeasuredWidth();
        int buttonHeight = closeButton.getMeasuredHeight();
        closeButton.layout(
                width - buttonWidth,
                height,
                width,
                height + buttonHeight
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are used and the spec modes are ignored, so the view assumes it is given
        // definite bounds.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;
        // API sizes and bitmap sizes are both treated as dp and multiplied by density to get
        // pixels.
        float density = getResources().getDisplayMetrics().density;
        // The API size wins whenever both its dimensions are positive. Otherwise the loaded
        // bitmap's size is used, which is 0x0 before loading.
        if (result != null && result.width > 0 && result.height > 0) {
            width = (int) (result.width * density);
            height = (int) (result.height * density);
        } else {
            width = (int) (getImageWidth() * density);
            height = (int) (getImageHeight() * density);
        }

        // Cross-multiplication compares aspect ratios: with a parent of 1080x1920 and an image of
        // 1500x1000, 1080*1000 < 1920*1500, so the width limits the size and the height becomes
        // 1080*1000/1500 = 720.
        if (width > parentWidth || height > parentHeight) {
            // 等比例缩小图片以适应容器尺寸
            if (parentWidth * height > parentHeight * width) {
                width = parentHeight * width / height;
                height = parentHeight;
            } else {
                height = parentWidth * height / width;
                width = parentWidth;
            }
        }

        // 测量容器
        gifView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        // The close button is measured at its natural size.
        closeButton.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // The view itself always fills the whole space it is given, whatever the image size.
        setMeasuredDimension(parentWidth, parentHeight);
    }

    /**
     * 设置插屏监听
     * @param listener 广告监听
     */
    public void setAdListener(AdListener2 listener) {
        // Only one listener is kept. A new call replaces the previous one.
        this.listener = listener;
    }

    /**
     * 是否显示关闭按钮
     * @param enable 是否允许关闭按钮显示
     */
    public void setCloseBtnEnable(boolean enable) {
        // Has no effect on a button that is already visible.
        this.closeButtonEnabled = enable;
    }

}
